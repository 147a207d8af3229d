package org.zalmerel.modem.ext.atari;

import org.zalmerel.modem.TapeBlockKind;

/**
 * Reads Turbo 2000 blocks from pulses. With no stop pulse, a block ends after its length: 19
 * bytes for a header, and for a data block the length the last valid header declared plus flag
 * and checksum.
 */
public final class Turbo2000TapeDecoder extends AtariTurboTapeBlockDecoder<Turbo2000TapeBlock> {

	private int _declaredLength = -1;

	public Turbo2000TapeDecoder( AtariTurboTapeMetrics aMetrics ) {
		super( aMetrics );
	}

	@Override
	int toBlockLength( int aFirstByte ) {
		if ( aFirstByte == Turbo2000TapeBlock.HEADER_FLAG ) {
			return Turbo2000TapeBlock.HEADER_LENGTH;
		}
		return aFirstByte == Turbo2000TapeBlock.DATA_FLAG && _declaredLength >= 0 ? _declaredLength + 2 : -1;
	}

	@Override
	Turbo2000TapeBlock toBlock( byte[] aBytes, boolean isComplete ) {
		final Turbo2000TapeBlock theBlock = new Turbo2000TapeBlock( aBytes, isComplete );
		// Any block but a valid header uses up the declared length.
		_declaredLength = theBlock.isValid() && theBlock.getKind() == TapeBlockKind.HEADER ? theBlock.getDeclaredPayloadLength() : -1;
		return theBlock;
	}
}
