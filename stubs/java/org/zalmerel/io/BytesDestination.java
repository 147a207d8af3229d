// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;

/**
 * A source of bytes read one at a time.
 */
public interface BytesDestination {

	/**
	 * The number of bytes that can be received now without blocking.
	 */
	int available() throws IOException;

	byte receiveByte() throws IOException;
}
