// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;

import org.zalmerel.component.Closable;

/**
 * A {@link BytesDestination} that also hands out bytes in chunks.
 */
public interface BytesReceiver extends BytesDestination, Closable {

	/**
	 * Receives at most the given number of bytes, as many as are available now.
	 */
	byte[] receiveBytes( int aLength ) throws IOException;
}
