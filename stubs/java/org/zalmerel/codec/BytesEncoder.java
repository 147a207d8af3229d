// Stand-in for the maker's codec library: only the members this project calls.
package org.zalmerel.codec;

import java.io.IOException;

import org.zalmerel.io.BytesSource;

/**
 * An {@link Encoder} of bytes, all of whose transmissions go through
 * {@link #transmitBytes(byte[], int, int)}.
 */
public interface BytesEncoder extends Encoder<Byte>, BytesSource {

	@Override
	default void transmit( Byte aByte ) throws IOException {
		transmitBytes( new byte[] { aByte }, 0, 1 );
	}

	@Override
	default void transmit( Byte[] aBytes, int aOffset, int aLength ) throws IOException {
		final byte[] theBytes = new byte[aLength];
		for ( int i = 0; i < aLength; i++ ) {
			theBytes[i] = aBytes[aOffset + i];
		}
		transmitBytes( theBytes, 0, aLength );
	}
}
