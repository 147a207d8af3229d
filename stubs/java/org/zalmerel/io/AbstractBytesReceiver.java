// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;
import java.util.Arrays;

/**
 * A {@link BytesReceiver} fed by pushing bytes into its queue.
 */
public abstract class AbstractBytesReceiver extends AbstractDatagramsReceiver<Byte> implements BytesReceiver {

	protected AbstractBytesReceiver( int aCapacity ) {
		super( aCapacity );
	}

	@Override
	public byte receiveByte() throws IOException {
		return receive();
	}

	@Override
	public byte[] receiveBytes( int aLength ) throws IOException {
		final byte[] theBytes = new byte[Math.max( 0, Math.min( aLength, _datagramQueue.size() ) )];
		int theCount = 0;
		Byte eByte;
		while ( theCount < theBytes.length && ( eByte = _datagramQueue.poll() ) != null ) {
			theBytes[theCount++] = eByte;
		}
		return theCount == theBytes.length ? theBytes : Arrays.copyOf( theBytes, theCount );
	}

	public byte[] receiveAllBytes() throws IOException {
		return receiveBytes( _datagramQueue.size() );
	}
}
