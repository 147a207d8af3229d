/*
 * Classifies one decoded C64 fastloader block as header, data or end, fixes its status once at
 * construction and hands out copies of the bytes. The kind is worked out before validate runs,
 * because validation branches on it. getPayload is allowed only for valid header or data blocks.
 */
package org.zalmerel.modem.ext.c64;

import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalInt;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeBlockStatus;

/**
 * Immutable proprietary fastloader block with a validation status instead of
 * default ROM checksum validity.
 */
public final class C64FastloadTapeBlock implements C64TapeBlock {

	/** Length of a Turbo Tape 64 header block. */
	public static final int TURBO_HEADER_LENGTH = 193;

	private final C64TapeMode _tapeMode;
	private final byte[] _bytes;
	private final TapeBlockKind _kind;
	private final TapeBlockStatus _status;

	/**
	 * isComplete is false when the decoder emits a block that was cut short, which makes the
	 * status INCOMPLETE whatever the content.
	 */
	C64FastloadTapeBlock(C64TapeMode aTapeMode, byte[] aBytes, boolean isComplete) {
		_tapeMode = Objects.requireNonNull(aTapeMode, "The tape mode must not be null.");
		_bytes = Objects.requireNonNull(aBytes, "The block bytes must not be null.").clone();
		_kind = toKind();
		_status = validate(isComplete);
	}

	@Override
	public C64TapeMode getTapeMode() {
		return _tapeMode;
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

	public OptionalInt getPage() {
		// Only Novaload blocks carry a page number, which is their first byte taken unsigned.
		return (_tapeMode == C64TapeMode.NOVALOAD_SPECIAL && _bytes.length != 0) ? OptionalInt.of(_bytes[0] & 0xff) : OptionalInt.empty();
	}

	/**
	 * Returns the header bytes, or the data bytes without the leading marker
	 * byte and the trailing checksum.
	 */
	public byte[] getPayload() {
		if (!isValid()) {
			throw new IllegalStateException("Payload is unavailable for a fastloader block with status <" + _status + ">.");
		}
		if (_kind == TapeBlockKind.END) {
			throw new IllegalStateException("A Novaload end block has no payload.");
		}
		if (_kind == TapeBlockKind.HEADER) {
			return _bytes.clone();
		}
		// Data blocks drop their first byte, the Turbo type byte or the Novaload page, and the
		// trailing checksum. A 258-byte Novaload block therefore yields 256 bytes.
		return Arrays.copyOfRange(_bytes, 1, _bytes.length - 1);
	}

	private TapeBlockKind toKind() {
		if (_tapeMode == C64TapeMode.NOVALOAD_SPECIAL) {
			// A lone zero byte is the Novaload end block; every other Novaload block is data.
			return _bytes.length == 1 && _bytes[0] == 0 ? TapeBlockKind.END : TapeBlockKind.DATA;
		}
		// A Turbo header is recognised by a length of 193 together with one of three first-byte
		// values. Anything else, including a 193-byte block with another first byte, is data.
		if (_bytes.length == TURBO_HEADER_LENGTH && (((_bytes[0] & 0xff) == 0x01) || ((_bytes[0] & 0xff) == 0x02) || ((_bytes[0] & 0xff) == 0x61))) {
			return TapeBlockKind.HEADER;
		}
		return TapeBlockKind.DATA;
	}

	private TapeBlockStatus validate(boolean isComplete) {
		if (!isComplete) {
			return TapeBlockStatus.INCOMPLETE;
		}
		if (_kind == TapeBlockKind.END) {
			return TapeBlockStatus.VALID;
		}
		if (_kind == TapeBlockKind.HEADER) {
			return TapeBlockStatus.VALID;
		}
		// Structure checks come before the checksum. A Novaload data block must be exactly page,
		// 256 bytes and checksum. A Turbo data block needs a zero first byte and at least two
		// bytes. Headers and end blocks are accepted without a checksum.
		if ((_tapeMode == C64TapeMode.NOVALOAD_SPECIAL && _kind == TapeBlockKind.DATA && _bytes.length != 258) || (_tapeMode == C64TapeMode.TURBO_TAPE_64 && _kind == TapeBlockKind.DATA && (_bytes.length < 2 || _bytes[0] != 0))) {
			return TapeBlockStatus.INVALID_STRUCTURE;
		}
		return isChecksumValid(_tapeMode, _bytes) ? TapeBlockStatus.VALID : TapeBlockStatus.CHECKSUM_MISMATCH;
	}

	private static boolean isChecksumValid(C64TapeMode aMode, byte[] aBytes) {
		int theChecksum = 0;
		// The last byte is the checksum over all bytes before it: Turbo Tape 64 XORs them, and
		// Novaload adds them modulo 256. Example: Novaload bytes 0x01, 0xff, 0x05 sum to 0x105,
		// kept as 0x05, so a final byte of 0x05 matches.
		for (int i = 0; i < aBytes.length - 1; i++) {
			final byte eByte = aBytes[i];
			theChecksum = aMode == C64TapeMode.TURBO_TAPE_64 ? theChecksum ^ (eByte & 0xff) : (theChecksum + (eByte & 0xff)) & 0xff;
		}
		return theChecksum == (aBytes[aBytes.length - 1] & 0xff);
	}
}
