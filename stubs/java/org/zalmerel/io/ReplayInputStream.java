// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * An input stream that replays what was read since mark(int) on reset(), for any read limit.
 */
public class ReplayInputStream extends BufferedInputStream {

	public ReplayInputStream( InputStream aInputStream ) {
		super( aInputStream );
	}
}
