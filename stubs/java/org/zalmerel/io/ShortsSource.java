// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;

/**
 * A sink of PCM samples, all of whose transmissions go through
 * {@link #transmitShorts(short[], int, int)}.
 */
public interface ShortsSource {

	void transmitShorts( short[] aShorts, int aOffset, int aLength ) throws IOException;

	default void transmitShort( short aShort ) throws IOException {
		transmitShorts( new short[] { aShort }, 0, 1 );
	}

	default void transmitShorts( short[] aShorts ) throws IOException {
		transmitShorts( aShorts, 0, aShorts.length );
	}
}
