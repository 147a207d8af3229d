package org.zalmerel.modem.ext.c64;

import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.modem.TapeBlockStatus;

/**
 * One C64 ROM tape block including the trailing XOR checksum byte.
 */
public final class C64RomTapeBlock implements C64TapeBlock {

	// /////////////////////////////////////////////////////////////////////////
	// CONSTANTS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Parser guard for the largest structurally possible ROM block (a
	 * 65536-byte data block plus the checksum).
	 */
	public static final int MAXIMUM_LENGTH = 65537;

	// /////////////////////////////////////////////////////////////////////////
	// VARIABLES:
	// /////////////////////////////////////////////////////////////////////////

	private final C64RomTapeBlockCopy _copy;
	private final C64TapeMode _tapeMode;
	private final byte[] _bytes;
	private final C64RomTapeConfiguration _configuration;
	private final TapeBlockStatus _status;

	// /////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a ROM tape block.
	 *
	 * @param aCopy the block copy
	 * @param aBytes the payload and checksum bytes
	 * @param aMetrics the metrics used while decoding
	 * @param isComplete whether the block was completely received
	 * @param isParityValid whether every byte had valid bit parity
	 */
	public C64RomTapeBlock( C64RomTapeBlockCopy aCopy, byte[] aBytes, C64RomTapeMetrics aMetrics, boolean isComplete, boolean isParityValid ) {
		// The public constructor always tags blocks as ROM_PAL; other modes go through the
		// package-private constructor.
		this( C64TapeMode.ROM_PAL, aCopy, aBytes, aMetrics, isComplete, isParityValid );
	}

	C64RomTapeBlock( C64TapeMode aTapeMode, C64RomTapeBlockCopy aCopy, byte[] aBytes, C64RomTapeMetrics aMetrics, boolean isComplete, boolean isParityValid ) {
		_tapeMode = Objects.requireNonNull( aTapeMode, "The tape mode must not be null." );
		_copy = Objects.requireNonNull( aCopy, "The block copy must not be null." );
		Objects.requireNonNull( aBytes, "The block bytes must not be null." );
		// Checked before cloning so an oversized buffer is rejected without being copied.
		if ( aBytes.length > MAXIMUM_LENGTH ) {
			throw new IllegalArgumentException( "The C64 tape block exceeds the maximum length." );
		}
		_bytes = aBytes.clone();
		_configuration = new C64RomTapeConfiguration( aMetrics );
		_status = validate( isComplete, isParityValid );
	}

	// /////////////////////////////////////////////////////////////////////////
	// METHODS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Returns whether this block is the original or the repeated copy.
	 *
	 * @return the block copy
	 */
	public C64RomTapeBlockCopy getCopy() {
		return _copy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TapeBlockStatus getStatus() {
		return _status;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public C64TapeMode getTapeMode() {
		return _tapeMode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getBytes() {
		return _bytes.clone();
	}

	/**
	 * Returns the decoded payload without the checksum byte. Payload is
	 * available only for a block with complete structure and valid XOR
	 * checksum.
	 *
	 * @return a defensive payload copy
	 */
	public byte[] getPayload() {
		if ( !isValid() ) {
			throw new IllegalStateException( "Payload is unavailable for a C64 tape block with status <" + _status + ">." );
		}
		// Drops the trailing checksum byte; the validity check above runs first.
		return Arrays.copyOf( _bytes, _bytes.length - 1 );
	}

	/**
	 * Returns the ROM tape metrics that provide this block's pulse
	 * configuration.
	 *
	 * @return the tape configuration
	 */
	public C64RomTapeConfiguration getConfiguration() {
		return _configuration;
	}

	// /////////////////////////////////////////////////////////////////////////
	// HELPER METHODS:
	// /////////////////////////////////////////////////////////////////////////

	private TapeBlockStatus validate( boolean isComplete, boolean isParityValid ) {
		// Order decides the reported status: incomplete wins over parity, parity over structure,
		// structure over checksum.
		if ( !isComplete ) {
			return TapeBlockStatus.INCOMPLETE;
		}
		if ( !isParityValid ) {
			return TapeBlockStatus.PARITY_MISMATCH;
		}
		// An empty block has no checksum byte, so it is treated as malformed rather than
		// checksummed.
		if ( _bytes.length == 0 ) {
			return TapeBlockStatus.INVALID_STRUCTURE;
		}
		int theChecksum = 0;
		// The checksum byte is included in the XOR, so a correct block folds to 0, e.g. 0x12 ^
		// 0x34 ^ 0x26 = 0.
		for ( byte eByte : _bytes ) {
			theChecksum ^= ( eByte & 255 );
		}
		return theChecksum == 0 ? TapeBlockStatus.VALID : TapeBlockStatus.CHECKSUM_MISMATCH;
	}

}
