// Stand-in for the maker's codec library: only the members this project calls.
package org.zalmerel.codec;

import java.io.IOException;

/**
 * A {@link Decoder} of bytes.
 */
public interface BytesDecoder extends Decoder<Byte> {

	byte receiveByte() throws IOException;

	/**
	 * Receives at most the given number of bytes.
	 */
	byte[] receiveBytes( int aLength ) throws IOException;

	/**
	 * Receives all bytes decoded so far, an empty array when there are none.
	 */
	byte[] receiveAllBytes() throws IOException;
}
