package org.zalmerel.modem.ext.atari;

import java.util.Objects;

/**
 * One segment of an Atari executable: bytes loaded from a start address on.
 */
public final class AtariExecutableSegment {

	private final int _startAddress;
	private final byte[] _payload;

	/**
	 * The segment must not wrap past 0xFFFF; 0xFF00 with 256 bytes is the largest at that start.
	 */
	public AtariExecutableSegment( int aStartAddress, byte[] aPayload ) {
		Objects.requireNonNull( aPayload, "The Atari executable segment payload must not be null." );
		if ( aStartAddress < 0 || aStartAddress > 0xFFFF || aPayload.length == 0 || (long) aStartAddress + aPayload.length > 0x10000L ) {
			throw new IllegalArgumentException( "An Atari executable segment must hold bytes within the 16-bit address space." );
		}
		_startAddress = aStartAddress;
		_payload = aPayload.clone();
	}

	public int getStartAddress() {
		return _startAddress;
	}

	public int getLength() {
		return _payload.length;
	}

	/**
	 * Returns a copy, so the stored bytes cannot be changed through it.
	 */
	public byte[] getPayload() {
		return _payload.clone();
	}
}
