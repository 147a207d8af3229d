package org.zalmerel.modem.ext.c64;

import java.util.Objects;

/**
 * Host-format C64 program composed of a little-endian load address followed by
 * the binary payload. This is independent of any tape signal format.
 */
public final class C64Program {

	// /////////////////////////////////////////////////////////////////////////
	// VARIABLES:
	// /////////////////////////////////////////////////////////////////////////

	private final int _loadAddress;
	private final byte[] _payload;

	// /////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a C64 program image.
	 *
	 * @param aLoadAddress the load address
	 * @param aPayload the binary payload
	 */
	public C64Program( int aLoadAddress, byte[] aPayload ) {
		Objects.requireNonNull( aPayload, "The C64 program payload must not be null." );
		// Checked in long so the sum cannot overflow. The end may equal 65536, letting the last
		// byte sit at 0xFFFF, e.g. 0xFF00 with 256 bytes.
		if ( aLoadAddress < 0 || aLoadAddress > 65535 || aPayload.length == 0 || (long) aLoadAddress + aPayload.length > 65536L ) {
			throw new IllegalArgumentException( "The C64 program must fit a non-wrapping 16-bit address range." );
		}
		_loadAddress = aLoadAddress;
		_payload = aPayload.clone();
	}

	// /////////////////////////////////////////////////////////////////////////
	// METHODS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the load address.
	 *
	 * @return the load address
	 */
	public int getLoadAddress() {
		return _loadAddress;
	}

	/**
	 * Returns the binary payload.
	 *
	 * @return a defensive payload copy
	 */
	public byte[] getPayload() {
		return _payload.clone();
	}

	/**
	 * Serializes the load address and payload in raw host format.
	 *
	 * @return the raw program image
	 */
	public byte[] toBytes() {
		byte[] theBytes = new byte[_payload.length + 2];
		// Little-endian load address, e.g. 0x0801 is written as 0x01 then 0x08.
		theBytes[0] = (byte) _loadAddress;
		theBytes[1] = (byte) ( _loadAddress >> 8 );
		System.arraycopy( _payload, 0, theBytes, 2, _payload.length );
		return theBytes;
	}

	/**
	 * Parses a raw host-format C64 program image.
	 *
	 * @param aBytes the load address and payload
	 *
	 * @return the C64 program
	 */
	public static C64Program fromBytes( byte[] aBytes ) {
		Objects.requireNonNull( aBytes, "The C64 program bytes must not be null." );
		// At least three bytes are needed because the constructor rejects an empty payload behind
		// the two address bytes.
		if ( aBytes.length < 3 ) {
			throw new IllegalArgumentException( "A C64 program requires a load address and payload." );
		}
		// Each byte is masked before combining so sign extension cannot corrupt the address.
		int theAddress = ( aBytes[0] & 255 ) | ( ( aBytes[1] & 255 ) << 8 );
		byte[] thePayload = new byte[aBytes.length - 2];
		System.arraycopy( aBytes, 2, thePayload, 0, thePayload.length );
		return new C64Program( theAddress, thePayload );
	}
}
