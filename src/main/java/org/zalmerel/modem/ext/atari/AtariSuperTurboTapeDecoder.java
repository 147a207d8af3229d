package org.zalmerel.modem.ext.atari;

/**
 * Reads Super Turbo blocks from pulses; the stop pulse ends each block. It remembers the last
 * valid header: a block of the length the header gives for its next segment is that segment's
 * data block, and any other block is taken for a header.
 */
public final class AtariSuperTurboTapeDecoder extends AtariTurboTapeBlockDecoder<AtariSuperTurboTapeBlock> {

	private AtariSuperTurboTapeBlock _header;
	private int _segmentIndex;

	public AtariSuperTurboTapeDecoder( AtariTurboTapeMetrics aMetrics ) {
		super( aMetrics );
	}

	@Override
	int toBlockLength( int aFirstByte ) {
		return -1;
	}

	@Override
	AtariSuperTurboTapeBlock toBlock( byte[] aBytes, boolean isComplete ) {
		if ( _header != null && _segmentIndex < _header.getSegmentCount() && aBytes.length == _header.getSegmentLength( _segmentIndex ) ) {
			return new AtariSuperTurboTapeBlock( aBytes, isComplete, _header, _segmentIndex++ );
		}
		final AtariSuperTurboTapeBlock theBlock = new AtariSuperTurboTapeBlock( aBytes, isComplete );
		_header = theBlock.isValid() ? theBlock : null;
		_segmentIndex = 0;
		return theBlock;
	}
}
