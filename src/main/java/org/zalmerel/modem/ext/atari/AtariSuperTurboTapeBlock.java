package org.zalmerel.modem.ext.atari;

import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeBlockStatus;

/**
 * A Super Turbo block: the 256-byte header as AtariSuperTurboTapeEncoder lays it out, or the raw
 * bytes of one segment, checked against the XOR its header gives for it.
 */
public final class AtariSuperTurboTapeBlock implements AtariTapeBlock {

	public static final int HEADER_LENGTH = 256;

	private final byte[] _bytes;
	private final TapeBlockKind _kind;
	private final int _segmentIndex;
	private final TapeBlockStatus _status;

	/**
	 * A header block; valid with 256 bytes, one to 44 segments and a zero XOR over all bytes.
	 */
	AtariSuperTurboTapeBlock( byte[] aBytes, boolean isComplete ) {
		_bytes = Objects.requireNonNull( aBytes, "The Atari Super Turbo block bytes must not be null." ).clone();
		_kind = TapeBlockKind.HEADER;
		_segmentIndex = -1;
		if ( !isComplete ) {
			_status = TapeBlockStatus.INCOMPLETE;
		}
		else if ( _bytes.length != HEADER_LENGTH || getSegmentCount() < 1 || getSegmentCount() > 44 ) {
			_status = TapeBlockStatus.INVALID_STRUCTURE;
		}
		else {
			_status = Turbo2000TapeBlock.xor( _bytes ) == 0 ? TapeBlockStatus.VALID : TapeBlockStatus.CHECKSUM_MISMATCH;
		}
	}

	/**
	 * The data block of the given segment of a valid header.
	 */
	AtariSuperTurboTapeBlock( byte[] aBytes, boolean isComplete, AtariSuperTurboTapeBlock aHeader, int aSegmentIndex ) {
		_bytes = Objects.requireNonNull( aBytes, "The Atari Super Turbo block bytes must not be null." ).clone();
		_kind = TapeBlockKind.DATA;
		_segmentIndex = aSegmentIndex;
		if ( !isComplete ) {
			_status = TapeBlockStatus.INCOMPLETE;
		}
		else {
			_status = Turbo2000TapeBlock.xor( _bytes ) == ( aHeader._bytes[201 + aSegmentIndex] & 0xFF ) ? TapeBlockStatus.VALID : TapeBlockStatus.CHECKSUM_MISMATCH;
		}
	}

	@Override
	public AtariTapeMode getTapeMode() {
		return AtariTapeMode.ATARI_SUPER_TURBO;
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
		return _kind;
	}

	public int getSegmentCount() {
		return _bytes[0] & 0xFF;
	}

	public int getSegmentStartAddress( int aIndex ) {
		return AtariExecutable.toWord( _bytes, 2 + aIndex * 4 );
	}

	public int getSegmentLength( int aIndex ) {
		return AtariExecutable.toWord( _bytes, 4 + aIndex * 4 );
	}

	public byte[] getNameBytes() {
		return Arrays.copyOfRange( _bytes, 180, 180 + AtariSuperTurboTapeFile.NAME_LENGTH );
	}

	/**
	 * @return The segment a data block holds, -1 for a header.
	 */
	public int getSegmentIndex() {
		return _segmentIndex;
	}

	public byte[] getPayload() {
		return _bytes.clone();
	}
}
