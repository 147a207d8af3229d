package org.zalmerel.modem.ext.atari;

import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeBlockStatus;

/**
 * A Turbo 2000 block. The header is flag 00, file type, ten name bytes, load address, length and
 * run address (little-endian) and a checksum; the data block is flag FF, the payload and a
 * checksum. The checksum makes the XOR of the whole block zero.
 */
public final class Turbo2000TapeBlock implements AtariTapeBlock {

	public static final int HEADER_LENGTH = 19;
	public static final int HEADER_FLAG = 0x00;
	public static final int DATA_FLAG = 0xFF;

	private final byte[] _bytes;
	private final TapeBlockStatus _status;

	Turbo2000TapeBlock( byte[] aBytes, boolean isComplete ) {
		_bytes = Objects.requireNonNull( aBytes, "The Turbo 2000 block bytes must not be null." ).clone();
		_status = validate( isComplete );
	}

	@Override
	public AtariTapeMode getTapeMode() {
		return AtariTapeMode.TURBO_2000;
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
		return _bytes.length != 0 && _bytes[0] == HEADER_FLAG ? TapeBlockKind.HEADER : TapeBlockKind.DATA;
	}

	/**
	 * The bytes between the flag and the checksum.
	 */
	public byte[] getPayload() {
		return Arrays.copyOfRange( _bytes, 1, Math.max( 1, _bytes.length - 1 ) );
	}

	public int getFileType() {
		return _bytes[1] & 0xFF;
	}

	public byte[] getNameBytes() {
		return Arrays.copyOfRange( _bytes, 2, 2 + Turbo2000TapeFile.NAME_LENGTH );
	}

	public int getLoadAddress() {
		return AtariExecutable.toWord( _bytes, 12 );
	}

	public int getDeclaredPayloadLength() {
		return AtariExecutable.toWord( _bytes, 14 );
	}

	public int getRunAddress() {
		return AtariExecutable.toWord( _bytes, 16 );
	}

	static int xor( byte[] aBytes ) {
		int theChecksum = 0;
		for ( byte eByte : aBytes ) {
			theChecksum ^= eByte & 0xFF;
		}
		return theChecksum;
	}

	private TapeBlockStatus validate( boolean isComplete ) {
		if ( !isComplete ) {
			return TapeBlockStatus.INCOMPLETE;
		}
		// A data block needs at least one payload byte between flag and checksum.
		if ( getKind() == TapeBlockKind.HEADER ? _bytes.length != HEADER_LENGTH : _bytes.length < 3 || ( _bytes[0] & 0xFF ) != DATA_FLAG ) {
			return TapeBlockStatus.INVALID_STRUCTURE;
		}
		return xor( _bytes ) == 0 ? TapeBlockStatus.VALID : TapeBlockStatus.CHECKSUM_MISMATCH;
	}
}
