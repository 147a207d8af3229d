// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;
import java.util.Arrays;

/**
 * A {@link ShortsReceiver} fed by pushing samples into its queue.
 */
public abstract class AbstractShortsReceiver extends AbstractDatagramsReceiver<Short> implements ShortsReceiver {

	protected AbstractShortsReceiver( int aCapacity ) {
		super( aCapacity );
	}

	@Override
	public short receiveShort() throws IOException {
		return receive();
	}

	@Override
	public short[] receiveShorts( int aLength ) throws IOException {
		final short[] theShorts = new short[Math.max( 0, Math.min( aLength, _datagramQueue.size() ) )];
		int theCount = 0;
		Short eShort;
		while ( theCount < theShorts.length && ( eShort = _datagramQueue.poll() ) != null ) {
			theShorts[theCount++] = eShort;
		}
		return theCount == theShorts.length ? theShorts : Arrays.copyOf( theShorts, theCount );
	}

	protected void pushDatagrams( short[] aShorts ) throws IOException {
		for ( short eShort : aShorts ) {
			pushDatagram( eShort );
		}
	}
}
