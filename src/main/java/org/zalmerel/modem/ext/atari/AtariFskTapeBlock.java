package org.zalmerel.modem.ext.atari;

import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeBlockStatus;

/**
 * One record of the standard Atari cassette format: 55 55, a control byte, 128 data bytes and a
 * checksum.
 */
public final class AtariFskTapeBlock implements AtariTapeBlock {

	public static final int RECORD_LENGTH = 132;
	public static final int DATA_LENGTH = 128;
	/** A record of 128 data bytes. */
	public static final int FULL_RECORD = 0xFC;
	/** A record whose data byte 127 counts its valid data bytes. */
	public static final int PARTIAL_RECORD = 0xFA;
	/** The record ending the file. */
	public static final int END_OF_FILE = 0xFE;

	private final byte[] _bytes;
	private final TapeBlockStatus _status;

	/**
	 * Fewer than 132 bytes make an incomplete record.
	 */
	AtariFskTapeBlock( byte[] aBytes ) {
		_bytes = Objects.requireNonNull( aBytes, "The Atari FSK record bytes must not be null." ).clone();
		_status = validate();
	}

	@Override
	public AtariTapeMode getTapeMode() {
		return AtariTapeMode.ATARI_FSK;
	}

	@Override
	public byte[] getBytes() {
		return _bytes.clone();
	}

	@Override
	public TapeBlockStatus getStatus() {
		return _status;
	}

	public TapeBlockKind getKind() {
		return _bytes.length > 2 && ( _bytes[2] & 0xFF ) == END_OF_FILE ? TapeBlockKind.END : TapeBlockKind.DATA;
	}

	/**
	 * The valid data bytes: all 128 of a full record, the counted ones of a partial record, none
	 * of the end record.
	 */
	public byte[] getPayload() {
		if ( !isValid() ) {
			throw new IllegalStateException( "An Atari FSK record with status <" + _status + "> has no payload." );
		}
		final int theLength = switch ( _bytes[2] & 0xFF ) {
		case FULL_RECORD -> DATA_LENGTH;
		case PARTIAL_RECORD -> _bytes[3 + DATA_LENGTH - 1] & 0xFF;
		default -> 0;
		};
		return Arrays.copyOfRange( _bytes, 3, 3 + theLength );
	}

	/**
	 * Adds the bytes with end-around carry: a sum passing 0xFF wraps and adds one, so 0xFF plus
	 * 0x02 gives 0x02.
	 */
	static int toChecksum( byte[] aBytes, int aLength ) {
		int theChecksum = 0;
		for ( int i = 0; i < aLength; i++ ) {
			theChecksum += aBytes[i] & 0xFF;
			theChecksum = ( theChecksum & 0xFF ) + ( theChecksum >> 8 );
		}
		return theChecksum;
	}

	private TapeBlockStatus validate() {
		if ( _bytes.length != RECORD_LENGTH ) {
			return TapeBlockStatus.INCOMPLETE;
		}
		final int theControl = _bytes[2] & 0xFF;
		// A partial record counts at most 127 bytes, since its count takes the last data byte.
		if ( _bytes[0] != 0x55 || _bytes[1] != 0x55 || ( theControl != FULL_RECORD && theControl != PARTIAL_RECORD && theControl != END_OF_FILE ) || ( theControl == PARTIAL_RECORD && ( _bytes[3 + DATA_LENGTH - 1] & 0xFF ) > DATA_LENGTH - 1 ) ) {
			return TapeBlockStatus.INVALID_STRUCTURE;
		}
		return toChecksum( _bytes, RECORD_LENGTH - 1 ) == ( _bytes[RECORD_LENGTH - 1] & 0xFF ) ? TapeBlockStatus.VALID : TapeBlockStatus.CHECKSUM_MISMATCH;
	}
}
