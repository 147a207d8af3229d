package org.zalmerel.modem.ext.c64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeFile;

/**
 * A complete 16-bit C64 fastloader file.
 */
public final class C64FastloadTapeFile implements TapeFile<C64TapeMode> {

	// /////////////////////////////////////////////////////////////////////////
	// VARIABLES:
	// /////////////////////////////////////////////////////////////////////////

	private final C64TapeMode _tapeMode;
	private final int _loadAddress;
	private final byte[] _payload;
	private final byte[] _nameBytes;

	// /////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS:
	// /////////////////////////////////////////////////////////////////////////

	private C64FastloadTapeFile( C64TapeMode aTapeMode, int aLoadAddress, byte[] aNameBytes, byte[] aPayload ) {
		_tapeMode = Objects.requireNonNull( aTapeMode, "The tape mode must not be null." );
		_payload = Objects.requireNonNull( aPayload, "The payload must not be null." ).clone();
		_nameBytes = Objects.requireNonNull( aNameBytes, "The name must not be null." ).clone();
		_loadAddress = aLoadAddress;
		if ( _tapeMode != C64TapeMode.TURBO_TAPE_64 && _tapeMode != C64TapeMode.NOVALOAD_SPECIAL ) {
			throw new IllegalArgumentException( "A fastloader file requires a fastloader mode." );
		}

		// -----------------------------------------------------------------
		// VALIDATE:
		// -----------------------------------------------------------------
		long theEndAddress = (long) _loadAddress + _payload.length;
		// Rules: non-empty payload, exactly 16 name bytes, a 16-bit load address. Novaload also
		// needs a page-aligned start, whole 256-byte pages and an end of at most 65536. Turbo
		// needs an end of at most 65535, because the header stores the end address in two bytes.
		if ( _payload.length == 0 || _nameBytes.length != 16 || _loadAddress < 0 || _loadAddress > 65535 || ( _tapeMode == C64TapeMode.NOVALOAD_SPECIAL && ( _loadAddress & 255 ) != 0 ) || ( _tapeMode == C64TapeMode.NOVALOAD_SPECIAL && ( _payload.length % 256 ) != 0 ) || ( _tapeMode == C64TapeMode.NOVALOAD_SPECIAL && theEndAddress > 65536 ) || ( _tapeMode == C64TapeMode.TURBO_TAPE_64 && theEndAddress > 65535 ) ) {
			throw new IllegalArgumentException( "Invalid C64 fastloader file attributes." );
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// METHODS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public C64TapeMode getTapeMode() {
		return _tapeMode;
	}

	/**
	 * Returns the load address.
	 *
	 * @return the load address
	 */
	public int getLoadAddress() {
		return _loadAddress;
	}

	/**
	 * Returns the raw payload.
	 *
	 * @return a defensive payload copy
	 */
	public byte[] getPayload() {
		return _payload.clone();
	}

	/**
	 * Returns the raw 16-byte Turbo Tape name field.
	 *
	 * @return a defensive copy of the stored file-name bytes
	 */
	public byte[] getNameBytes() {
		return _nameBytes.clone();
	}

	/**
	 * Converts the file to a generic C64 program.
	 *
	 * @return the C64 program
	 */
	public C64Program toProgram() {
		return new C64Program( _loadAddress, _payload );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] toHostBytes() {
		return toProgram().toBytes();
	}

	/**
	 * Creates a builder for the supplied fastloader mode.
	 *
	 * @param aMode the fastloading format
	 *
	 * @return a new builder
	 */
	public static Builder builder( C64TapeMode aMode ) {
		return new Builder( aMode );
	}

	/**
	 * Converts complete blocks into a fastloader file.
	 *
	 * @param aBlocks the Novaload page blocks or the header/data block pair
	 *
	 * @return the fastloader file
	 */
	public static C64FastloadTapeFile fromBlocks( List<C64FastloadTapeBlock> aBlocks ) {
		Objects.requireNonNull( aBlocks, "The fastloader blocks must not be null." );
		if ( aBlocks.isEmpty() ) {
			throw new IllegalArgumentException( "A fastloader file requires at least one block." );
		}
		C64TapeMode theMode = Objects.requireNonNull( aBlocks.getFirst(), "A fastloader block must not be null." ).getTapeMode();

		// -----------------------------------------------------------------
		// TURBO TAPE:
		// -----------------------------------------------------------------
		if ( theMode == C64TapeMode.TURBO_TAPE_64 ) {
			if ( aBlocks.size() != 2 || aBlocks.get( 0 ).getKind() != TapeBlockKind.HEADER || aBlocks.get( 1 ).getKind() != TapeBlockKind.DATA || !aBlocks.get( 0 ).isValid() || !aBlocks.get( 1 ).isValid() ) {
				throw new IllegalArgumentException( "A Turbo Tape file requires one valid header and one valid data block." );
			}
			byte[] theHeader = aBlocks.get( 0 ).getPayload();
			byte[] thePayload = aBlocks.get( 1 ).getPayload();
			// Header offsets follow the encoder's layout: type byte at 0, start at 1, end at 3, a
			// zero byte at 5 and the 16 name bytes at 6 to 21.
			int theStart = C64RomTapeFile.toUnsignedShort( theHeader, 1 );
			int theEnd = C64RomTapeFile.toUnsignedShort( theHeader, 3 );
			// The header's end minus start must equal the data length, e.g. 0x0801 to 0x0901
			// requires 256 data bytes.
			if ( theEnd - theStart != thePayload.length ) {
				throw new IllegalArgumentException( "The Turbo Tape data length differs from its header address range." );
			}
			return builder( theMode ).withLoadAddress( theStart ).withNameBytes( Arrays.copyOfRange( theHeader, 6, 22 ) ).withPayload( thePayload ).build();
		}

		// -----------------------------------------------------------------
		// NOVALOAD:
		// -----------------------------------------------------------------
		ByteArrayOutputStream thePayload = new ByteArrayOutputStream();
		// -1 means no page block has been seen yet.
		int thePage = -1;
		int theStartPage = -1;
		for ( int i = 0; i < aBlocks.size(); i++ ) {
			C64FastloadTapeBlock eBlock = Objects.requireNonNull( aBlocks.get( i ), "A fastloader block must not be null." );
			if ( eBlock.getTapeMode() != theMode ) {
				throw new IllegalArgumentException( "A Novaload file requires blocks of one mode." );
			}
			if ( eBlock.getKind() == TapeBlockKind.END ) {
				// The end block must be valid and the last entry, so the break below never skips
				// later blocks.
				if ( !eBlock.isValid() || i != aBlocks.size() - 1 ) {
					throw new IllegalArgumentException( "A Novaload end block must terminate the file." );
				}
				break;
			}
			if ( eBlock.getKind() != TapeBlockKind.DATA || !eBlock.isValid() ) {
				throw new IllegalArgumentException( "A Novaload file requires valid page blocks of one mode." );
			}
			// A data block without a page number throws here instead of being skipped.
			int ePage = eBlock.getPage().orElseThrow();
			// Each page must follow the previous one directly, because the payload is concatenated
			// with no gaps.
			if ( thePage >= 0 && ePage != thePage + 1 ) {
				throw new IllegalArgumentException( "Novaload pages must be consecutive." );
			}
			if ( theStartPage < 0 ) {
				theStartPage = ePage;
			}
			thePage = ePage;
			thePayload.writeBytes( eBlock.getPayload() );
		}
		if ( theStartPage < 0 ) {
			throw new IllegalArgumentException( "A Novaload file requires at least one page block." );
		}
		// The start page becomes the load address, e.g. page 0x08 gives 0x0800; the name stays at
		// the builder's space-filled default.
		return builder( theMode ).withLoadAddress( theStartPage << 8 ).withPayload( thePayload.toByteArray() ).build();
	}

	// /////////////////////////////////////////////////////////////////////////
	// INNER CLASSES:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Builds a fastloader file.
	 */
	public static final class Builder {
		private final C64TapeMode _tapeMode;
		/**
		 * Defaults to 0 when no address is configured.
		 */
		private int _loadAddress;
		private byte[] _payload;
		/**
		 * The name defaults to 16 spaces (byte 32), so Novaload files, which carry no tape name,
		 * still pass the 16-byte rule.
		 */
		private byte[] _nameBytes = new byte[16];

		private Builder( C64TapeMode aMode ) {
			_tapeMode = aMode;
			Arrays.fill( _nameBytes, (byte) 32 );
		}

		/**
		 * Configures the load address.
		 *
		 * @param aLoadAddress the load address
		 *
		 * @return this builder
		 */
		public Builder withLoadAddress( int aLoadAddress ) {
			_loadAddress = aLoadAddress;
			return this;
		}

		/**
		 * Configures the raw payload.
		 *
		 * @param aPayload the payload
		 *
		 * @return this builder
		 */
		public Builder withPayload( byte[] aPayload ) {
			_payload = Objects.requireNonNull( aPayload, "The payload must not be null." ).clone();
			return this;
		}

		/**
		 * Configures a generic C64 program.
		 *
		 * @param aProgram the C64 program
		 *
		 * @return this builder
		 */
		public Builder withProgram( C64Program aProgram ) {
			C64Program theProgram = Objects.requireNonNull( aProgram, "The C64 program must not be null." );
			_loadAddress = theProgram.getLoadAddress();
			// getPayload already returns a copy, so no further clone is taken.
			_payload = theProgram.getPayload();
			return this;
		}

		/**
		 * Configures the Turbo Tape file-name field.
		 *
		 * @param aNameBytes the exactly 16 raw name bytes
		 *
		 * @return this builder
		 */
		public Builder withNameBytes( byte[] aNameBytes ) {
			_nameBytes = Objects.requireNonNull( aNameBytes, "The name must not be null." ).clone();
			return this;
		}

		/**
		 * Builds the immutable fastloader file.
		 *
		 * @return the fastloader file
		 */
		public C64FastloadTapeFile build() {
			// The payload is the only field without a default; all range rules are enforced by the
			// file constructor.
			return new C64FastloadTapeFile( _tapeMode, _loadAddress, _nameBytes, Objects.requireNonNull( _payload, "The payload must be configured." ) );
		}
	}
}
