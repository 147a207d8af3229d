// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.component.Closable;

/**
 * Adds chunked reception to a {@link ShortsDestination}.
 */
public class ShortsReceiverDecorator implements ShortsReceiver {

	private final ShortsDestination _destination;

	public ShortsReceiverDecorator( ShortsDestination aDestination ) {
		_destination = Objects.requireNonNull( aDestination, "The short destination must not be null." );
	}

	@Override
	public int available() throws IOException {
		return _destination.available();
	}

	@Override
	public short receiveShort() throws IOException {
		return _destination.receiveShort();
	}

	@Override
	public short[] receiveShorts( int aLength ) throws IOException {
		final short[] theShorts = new short[Math.max( 0, aLength )];
		int theCount = 0;
		while ( theCount < theShorts.length && _destination.available() > 0 ) {
			theShorts[theCount++] = _destination.receiveShort();
		}
		return Arrays.copyOf( theShorts, theCount );
	}

	@Override
	public void close() throws IOException {
		if ( _destination instanceof Closable theClosable ) {
			theClosable.close();
		}
	}
}
