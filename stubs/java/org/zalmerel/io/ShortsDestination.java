// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;

/**
 * A source of PCM samples read one at a time.
 */
public interface ShortsDestination {

	/**
	 * The number of samples that can be received now without blocking.
	 */
	int available() throws IOException;

	short receiveShort() throws IOException;
}
