// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;

import org.zalmerel.component.Closable;

/**
 * A {@link ShortsDestination} that also hands out samples in chunks.
 */
public interface ShortsReceiver extends ShortsDestination, Closable {

	/**
	 * Receives at most the given number of samples, as many as are available now.
	 */
	short[] receiveShorts( int aLength ) throws IOException;
}
