/*
 * Lists the two supported sample formats, each fixed with its bytes per sample and a silence
 * threshold given as a constant per format.
 */
package org.zalmerel.modem;

public enum ModulationFormat {
	BYTE( 1, 7 ),
	SHORT( 2, 2_000 );

	private final int _bytesPerSample;
	private final int _silenceThreshold;

	ModulationFormat( int aBytesPerSample, int aSilenceThreshold ) {
		_bytesPerSample = aBytesPerSample;
		_silenceThreshold = aSilenceThreshold;
	}

	public int getBytesPerSample() {
		return _bytesPerSample;
	}

	public int getSilenceThreshold() {
		return _silenceThreshold;
	}

}
