// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.component.Closable;

/**
 * Adds chunked reception to a {@link BytesDestination}.
 */
public class BytesReceiverDecorator implements BytesReceiver {

	private final BytesDestination _destination;

	public BytesReceiverDecorator( BytesDestination aDestination ) {
		_destination = Objects.requireNonNull( aDestination, "The byte destination must not be null." );
	}

	@Override
	public int available() throws IOException {
		return _destination.available();
	}

	@Override
	public byte receiveByte() throws IOException {
		return _destination.receiveByte();
	}

	@Override
	public byte[] receiveBytes( int aLength ) throws IOException {
		final byte[] theBytes = new byte[Math.max( 0, aLength )];
		int theCount = 0;
		while ( theCount < theBytes.length && _destination.available() > 0 ) {
			theBytes[theCount++] = _destination.receiveByte();
		}
		return Arrays.copyOf( theBytes, theCount );
	}

	@Override
	public void close() throws IOException {
		if ( _destination instanceof Closable theClosable ) {
			theClosable.close();
		}
	}
}
