// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;

/**
 * A sink of bytes, such as 8-bit PCM samples.
 */
public interface BytesSource {

	void transmitBytes( byte[] aBytes, int aOffset, int aLength ) throws IOException;
}
