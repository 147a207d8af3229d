package org.zalmerel.modem.ext.c64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.zalmerel.modem.TapeFile;

/**
 * A high-level standard Commodore 64 ROM BASIC or absolute tape file. This type
 * represents the standard ROM-loadable tape files. Use
 * {@link C64FastloadTapeFile} when a turbo loader is required.
 */
public final class C64RomTapeFile implements TapeFile<C64TapeMode> {

	/**
	 * Length of the file name field in the tape header.
	 */
	public static final int NAME_LENGTH = 16;

	/**
	 * Length of the standard Commodore 64 ROM tape header payload.
	 */
	public static final int HEADER_LENGTH = 192;

	private final C64TapeMode _tapeMode;
	private final C64RomTapeFileType _fileType;
	private final int _loadAddress;
	private final byte[] _nameBytes;
	private final byte[] _payload;

	/**
	 * Rules checked here: only the two ROM modes are accepted, the name is exactly 16 bytes, the
	 * payload is not empty, and the payload must end by 65535. A null argument throws
	 * NullPointerException and any other violation throws IllegalArgumentException.
	 */
	private C64RomTapeFile( C64TapeMode aTapeMode, C64RomTapeFileType aFileType, int aLoadAddress, byte[] aNameBytes, byte[] aPayload ) {
		_tapeMode = Objects.requireNonNull( aTapeMode, "The tape mode must not be null." );
		if ( _tapeMode != C64TapeMode.ROM_PAL && _tapeMode != C64TapeMode.ROM_NTSC ) {
			throw new IllegalArgumentException( "A ROM tape file requires a ROM tape mode." );
		}
		_fileType = Objects.requireNonNull( aFileType, "The C64 tape file type must not be null." );
		Objects.requireNonNull( aNameBytes, "The C64 tape name must not be null." );
		Objects.requireNonNull( aPayload, "The C64 tape payload must not be null." );
		// The end address is summed as a long so a huge payload length cannot wrap around. For
		// example, load address 2049 with 63486 bytes reaches 65535 and passes, while one more
		// byte is rejected.
		if ( aLoadAddress < 0 || aLoadAddress > 65535 || aNameBytes.length != NAME_LENGTH || aPayload.length == 0 || ( (long) aLoadAddress + aPayload.length ) > 65535 ) {
			throw new IllegalArgumentException( "Invalid C64 tape file attributes." );
		}
		_loadAddress = aLoadAddress;
		// Both arrays are cloned so later changes to the caller's arrays cannot alter this
		// immutable instance.
		_nameBytes = aNameBytes.clone();
		_payload = aPayload.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public C64TapeMode getTapeMode() {
		return _tapeMode;
	}

	/**
	 * Returns the Commodore 64 BASIC ROM tape file type.
	 *
	 * @return The file type.
	 */
	public C64RomTapeFileType getFileType() {
		return _fileType;
	}

	/**
	 * Returns the destination load address.
	 *
	 * @return The load address.
	 */
	public int getLoadAddress() {
		return _loadAddress;
	}

	/**
	 * Returns a defensive copy of the 16-byte file name.
	 *
	 * @return The name bytes.
	 */
	public byte[] getNameBytes() {
		return _nameBytes.clone();
	}

	/**
	 * Returns a defensive copy of the program payload without the load address.
	 *
	 * @return The payload.
	 */
	public byte[] getPayload() {
		return _payload.clone();
	}

	/**
	 * Converts this tape file to a program using its load address and payload.
	 *
	 * @return The program.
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
	 * Reconstructs a standard file from valid header and data blocks.
	 *
	 * @param aHeader The tape header block.
	 * @param aData The tape data block.
	 *
	 * @return The reconstructed tape file.
	 */
	public static C64RomTapeFile fromBlocks( C64RomTapeBlock aHeader, C64RomTapeBlock aData ) {
		Objects.requireNonNull( aHeader, "The C64 tape header must not be null." );
		Objects.requireNonNull( aData, "The C64 tape data block must not be null." );
		if ( !aHeader.isValid() || !aData.isValid() ) {
			throw new IllegalArgumentException( "A C64 tape file requires valid header and data blocks." );
		}
		if ( aHeader.getTapeMode() != aData.getTapeMode() ) {
			throw new IllegalArgumentException( "The C64 tape header and data use different ROM modes." );
		}
		byte[] theHeader = aHeader.getPayload();
		byte[] thePayload = aData.getPayload();
		if ( theHeader.length != HEADER_LENGTH ) {
			throw new IllegalArgumentException( "A C64 ROM tape header must contain 192 data bytes." );
		}
		// Header layout as read here: byte 0 is the file type, bytes 1-2 the start address, bytes
		// 3-4 the end address, and bytes 5-20 the 16-byte name.
		int theStart = toUnsignedShort( theHeader, 1 );
		int theEnd = toUnsignedShort( theHeader, 3 );
		// The end address is exclusive. For example, start 2049 and end 2149 require exactly 100
		// data bytes.
		if ( theEnd - theStart != thePayload.length ) {
			throw new IllegalArgumentException( "The C64 tape data length differs from its header address range." );
		}
		// An unknown file type or a failed build surfaces as IllegalArgumentException, which the
		// four-block variant catches to try the next pair.
		return builder().withTapeMode( aHeader.getTapeMode() ).withFileType( C64RomTapeFileType.fromValue( theHeader[0] & 0xFF ) ).withLoadAddress( theStart ).withNameBytes( Arrays.copyOfRange( theHeader, 5, 21 ) ).withPayload( thePayload ).build();
	}

	/**
	 * Reconstructs the standard file contained in four candidate tape blocks.
	 * The blocks must contain the primary and mandatory repeated copies of the
	 * header followed by the primary and mandatory repeated copies of the data.
	 *
	 * @param aBlocks The candidate blocks in tape order.
	 *
	 * @return The reconstructed tape file.
	 */
	public static C64RomTapeFile fromBlocks( Iterable<C64RomTapeBlock> aBlocks ) {
		Objects.requireNonNull( aBlocks, "The C64 tape blocks must not be null." );
		List<C64RomTapeBlock> theBlocks = new ArrayList<>();
		for ( C64RomTapeBlock eBlock : aBlocks ) {
			theBlocks.add( Objects.requireNonNull( eBlock, "A C64 tape block must not be null." ) );
		}
		// Exactly four blocks are required, ordered original, repeated, original, repeated. Any
		// other count or order is rejected before any decoding.
		if ( theBlocks.size() != 4 || theBlocks.get( 0 ).getCopy() != C64RomTapeBlockCopy.ORIGINAL || theBlocks.get( 1 ).getCopy() != C64RomTapeBlockCopy.REPEATED || theBlocks.get( 2 ).getCopy() != C64RomTapeBlockCopy.ORIGINAL || theBlocks.get( 3 ).getCopy() != C64RomTapeBlockCopy.REPEATED ) {
			throw new IllegalArgumentException( "A standard C64 tape file requires four ordered original/repeated block candidates." );
		}
		// Header copies are tried original first, each against both data copies, and the first
		// pair that reconstructs wins. Invalid blocks and wrong-length headers are skipped without
		// an attempt, so at most four pairs are tried.
		for ( int i = 0; i < 2; i++ ) {
			C64RomTapeBlock eHeader = theBlocks.get( i );
			if ( !eHeader.isValid() || eHeader.getPayload().length != HEADER_LENGTH ) {
				continue;
			}
			for ( int j = 2; j < 4; j++ ) {
				C64RomTapeBlock eData = theBlocks.get( j );
				if ( !eData.isValid() ) {
					continue;
				}
				try {
					return fromBlocks( eHeader, eData );
				}
				catch ( IllegalArgumentException eIgnore ) {
					// Try the next complete candidate block set.
				}
			}
		}
		// This is reached only when every header and data pairing failed or was skipped.
		throw new IllegalArgumentException( "No valid matching C64 tape header and data copies were found." );
	}

	/**
	 * Creates the build object for a standard Commodore 64 tape file.
	 *
	 * @return The builder.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * This reads a little-endian 16-bit value, and masking prevents sign extension. For example,
	 * bytes 0xFF, 0x9F give 0x9FFF = 40959. The bytes at aOffset and aOffset + 1 must exist.
	 */
	static int toUnsignedShort( byte[] aBytes, int aOffset ) {
		return ( aBytes[aOffset] & 0xFF ) | ( ( aBytes[aOffset + 1] & 0xFF ) << 8 );
	}

	/**
	 * The mutable build object which is used to create a valid immutable
	 * {@link C64RomTapeFile} description.
	 */
	public static final class Builder {

		/**
		 * Defaults are ABSOLUTE, ROM_PAL, load address 0 and a filled name. The payload has no
		 * default, so build fails until one is set.
		 */
		private C64RomTapeFileType _fileType = C64RomTapeFileType.ABSOLUTE;
		private C64TapeMode _tapeMode = C64TapeMode.ROM_PAL;
		private int _loadAddress;
		private byte[] _nameBytes = new byte[NAME_LENGTH];
		private byte[] _payload;

		private Builder() {
			// The name field is preset to 16 bytes of 0xA0 so a file built without a name still
			// meets the exact-length rule.
			Arrays.fill( _nameBytes, (byte) 0xA0 );
		}

		/**
		 * Sets the ROM timing mode.
		 *
		 * @param aTapeMode The ROM timing mode.
		 *
		 * @return This builder for fluent API calls.
		 */
		public Builder withTapeMode( C64TapeMode aTapeMode ) {
			// The setters do not validate. Null, out-of-range or wrong-length values are rejected
			// only when build runs the constructor.
			_tapeMode = aTapeMode;
			return this;
		}

		/**
		 * Sets the file type.
		 *
		 * @param aFileType The file type.
		 *
		 * @return This builder for fluent API calls.
		 */
		public Builder withFileType( C64RomTapeFileType aFileType ) {
			_fileType = aFileType;
			return this;
		}

		/**
		 * Sets the destination load address.
		 *
		 * @param aLoadAddress The load address.
		 *
		 * @return This builder for fluent API calls.
		 */
		public Builder withLoadAddress( int aLoadAddress ) {
			_loadAddress = aLoadAddress;
			return this;
		}

		/**
		 * Sets the exact 16-byte file name field.
		 *
		 * @param aNameBytes The name bytes.
		 *
		 * @return This builder for fluent API calls.
		 */
		public Builder withNameBytes( byte[] aNameBytes ) {
			_nameBytes = Objects.requireNonNull( aNameBytes, "The C64 tape name must not be null." ).clone();
			return this;
		}

		/**
		 * Sets the program payload without the initial load address.
		 *
		 * @param aPayload The payload bytes.
		 *
		 * @return This builder for fluent API calls.
		 */
		public Builder withPayload( byte[] aPayload ) {
			_payload = Objects.requireNonNull( aPayload, "The C64 tape payload must not be null." ).clone();
			return this;
		}

		/**
		 * Uses the load address and payload from an existing program.
		 *
		 * @param aProgram The program to store on tape.
		 *
		 * @return This builder for fluent API calls.
		 */
		public Builder withProgram( C64Program aProgram ) {
			C64Program theProgram = Objects.requireNonNull( aProgram, "The C64 program must not be null." );
			_loadAddress = theProgram.getLoadAddress();
			// This overwrites both the address and the payload. A later withLoadAddress or
			// withPayload call overwrites them again.
			_payload = theProgram.getPayload();
			return this;
		}

		/**
		 * Builds the configured immutable tape file.
		 *
		 * @return The immutable tape file.
		 */
		public C64RomTapeFile build() {
			// A missing payload throws NullPointerException here, and all other rules are checked
			// by the constructor.
			return new C64RomTapeFile( _tapeMode, _fileType, _loadAddress, _nameBytes, Objects.requireNonNull( _payload, "The C64 tape payload must be configured." ) );
		}
	}
}
