/*
 * Holds one Atari Turbo 2000 tape file, a payload with a ten-byte name, load and run addresses and
 * a file type, and turns it into an Atari executable for the host. Instances come only from the
 * Builder or from fromBlocks, which checks a header and data block pair and then feeds their
 * fields to the Builder. Every path ends in the private constructor, which validates the fields
 * and copies the arrays. toHostBytes goes through toExecutable, so only the two binary file types
 * can be written out.
 */
package org.zalmerel.modem.ext.atari;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeFile;

public final class Turbo2000TapeFile implements TapeFile<AtariTapeMode> {

	public static final int NAME_LENGTH = 10;
	public static final int NATIVE_BINARY_FILE_TYPE = 0x03;
	public static final int BINARY_TURBO_FILE_TYPE = 0x04;
	public static final int BASIC_FILE_TYPE = 0xff;

	private static final int RUN_ADDRESS_VECTOR = 0x02e0;

	private final byte[] _payload;
	private final byte[] _nameBytes;
	private final int _loadAddress;
	private final int _runAddress;
	private final int _fileType;

	private Turbo2000TapeFile(byte[] aPayload, byte[] aNameBytes, int aLoadAddress, int aRunAddress, int aFileType) {
		Objects.requireNonNull(aPayload, "The Turbo 2000 payload must not be null.");
		Objects.requireNonNull(aNameBytes, "The Turbo 2000 name bytes must not be null.");
		// Each field must fit its tape width: a payload of 1 to 0xffff bytes, a name of exactly
		// NAME_LENGTH bytes, 16-bit addresses and an 8-bit type.
		if (aPayload.length < 1 || aPayload.length > 0xffff || aNameBytes.length != NAME_LENGTH || aLoadAddress < 0 || aLoadAddress > 0xffff || aRunAddress < 0 || aRunAddress > 0xffff || aFileType < 0 || aFileType > 0xff) {
			throw new IllegalArgumentException("Invalid Turbo 2000 file attributes.");
		}
		// Only a native binary is placed at its load address, so its last byte must stay within
		// 0xffff; the sum is taken as long. Example: load 0xff00 with 0x100 bytes ends at 0xffff
		// and passes, while 0x101 bytes fail.
		if (aFileType == NATIVE_BINARY_FILE_TYPE && (((long) aLoadAddress + aPayload.length - 1L) > 0xffff)) {
			throw new IllegalArgumentException("The Turbo 2000 payload exceeds the 16-bit address space.");
		}
		// The arrays are cloned here and again in the getters, so callers cannot change the stored
		// bytes.
		_payload = aPayload.clone();
		_nameBytes = aNameBytes.clone();
		_loadAddress = aLoadAddress;
		_runAddress = aRunAddress;
		_fileType = aFileType;
	}

	@Override
	public AtariTapeMode getTapeMode() {
		return AtariTapeMode.TURBO_2000;
	}

	public byte[] getPayload() {
		return _payload.clone();
	}

	public byte[] getNameBytes() {
		return _nameBytes.clone();
	}

	public int getLoadAddress() {
		return _loadAddress;
	}

	public int getRunAddress() {
		return _runAddress;
	}

	public int getFileType() {
		return _fileType;
	}

	public AtariExecutable toExecutable() {
		// A turbo binary payload is parsed directly as an executable.
		if (_fileType == BINARY_TURBO_FILE_TYPE) {
			return AtariExecutable.fromBytes(_payload);
		}
		if (_fileType == NATIVE_BINARY_FILE_TYPE) {
			// A native binary becomes two segments: the payload at its load address, and the run
			// address written low byte first at RUN_ADDRESS_VECTOR. For example, run address
			// 0x2000 gives the bytes 0x00, 0x20.
			final AtariExecutableSegment thePayloadSegment = new AtariExecutableSegment(_loadAddress, _payload);
			final AtariExecutableSegment theRunSegment = new AtariExecutableSegment(RUN_ADDRESS_VECTOR, new byte[] {
				(byte) _runAddress, (byte) (_runAddress >> 8)
			});
			return new AtariExecutable(List.of(thePayloadSegment, theRunSegment));
		}
		// BASIC_FILE_TYPE and every other type land here, so toHostBytes throws for them as well.
		throw new IllegalStateException("Turbo 2000 file type <" + _fileType + "> has no defined Atari executable representation.");
	}

	@Override
	public byte[] toHostBytes() {
		return toExecutable().toBytes();
	}

	public static Turbo2000TapeFile fromBlocks(Turbo2000TapeBlock aHeader, Turbo2000TapeBlock aData) {
		Objects.requireNonNull(aHeader, "The Turbo 2000 header must not be null.");
		Objects.requireNonNull(aData, "The Turbo 2000 data block must not be null.");
		// Both blocks must have the expected kind and a valid status, and the data length must
		// equal the header's declared length. Only then do the fields go through the Builder and
		// the constructor's checks.
		if (aHeader.getKind() != TapeBlockKind.HEADER || !aHeader.isValid() || aData.getKind() != TapeBlockKind.DATA || !aData.isValid()) {
			throw new IllegalArgumentException("A Turbo 2000 file requires a valid header followed by a valid data block.");
		}
		final byte[] thePayload = aData.getPayload();
		if (thePayload.length != aHeader.getDeclaredPayloadLength()) {
			throw new IllegalArgumentException("The Turbo 2000 data length differs from its header.");
		}
		return builder().withPayload(thePayload).withNameBytes(aHeader.getNameBytes()).withLoadAddress(aHeader.getLoadAddress()).withRunAddress(aHeader.getRunAddress()).withFileType(aHeader.getFileType()).build();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private byte[] _payload;
		/**
		 * Defaults are a name of ten spaces, both addresses zero and the native binary type. The
		 * payload has no default, and build rejects its absence.
		 */
		private byte[] _nameBytes = new byte[NAME_LENGTH];
		private int _loadAddress;
		private int _runAddress;
		private int _fileType = NATIVE_BINARY_FILE_TYPE;

		private Builder() {
			Arrays.fill(_nameBytes, (byte) ' ');
		}

		public Builder withPayload(byte[] aPayload) {
			_payload = Objects.requireNonNull(aPayload, "The Turbo 2000 payload must not be null.").clone();
			return this;
		}

		/**
		 * Also switches the type to BINARY_TURBO_FILE_TYPE; a later withFileType call overrides
		 * this, so call order matters.
		 */
		public Builder withExecutable(AtariExecutable aExecutable) {
			_payload = Objects.requireNonNull(aExecutable, "The Atari executable must not be null.").toBytes();
			_fileType = BINARY_TURBO_FILE_TYPE;
			return this;
		}

		/**
		 * The length is not checked here; build fails unless it is NAME_LENGTH.
		 */
		public Builder withNameBytes(byte[] aNameBytes) {
			_nameBytes = Objects.requireNonNull(aNameBytes, "The Turbo 2000 name bytes must not be null.").clone();
			return this;
		}

		public Builder withLoadAddress(int aLoadAddress) {
			_loadAddress = aLoadAddress;
			return this;
		}

		public Builder withRunAddress(int aRunAddress) {
			_runAddress = aRunAddress;
			return this;
		}

		public Builder withFileType(int aFileType) {
			_fileType = aFileType;
			return this;
		}

		public Turbo2000TapeFile build() {
			return new Turbo2000TapeFile(Objects.requireNonNull(_payload, "The Turbo 2000 payload must be configured."), _nameBytes, _loadAddress, _runAddress, _fileType);
		}
	}
}
