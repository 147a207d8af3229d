package org.zalmerel.modem.ext.c64;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseEncoder;

/**
 * Renders fastloader files as PWM encoded PCM.
 */
public final class C64FastloadTapeEncoder implements AutoCloseable {

	// /////////////////////////////////////////////////////////////////////////
	// CONSTANTS:
	// /////////////////////////////////////////////////////////////////////////

	private static final int BUFFER_LENGTH = 4096;
	private static final int TURBO_PILOT_BYTES = 630;
	private static final int NOVA_PILOT_BITS = 1000;

	// /////////////////////////////////////////////////////////////////////////
	// VARIABLES:
	// /////////////////////////////////////////////////////////////////////////

	private final C64TapeMode _tapeMode;
	private final C64FastloadTapeConfiguration _metrics;
	private final PwmPulseEncoder _encoder;
	private final PwmPulse[] _buffer = new PwmPulse[BUFFER_LENGTH];
	private int _length;

	// /////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Creates an encoder.
	 *
	 * @param aTapeMode the fastloader mode to render
	 * @param aMetrics the explicit pulse metrics
	 * @param aSampleRate the PCM sample rate
	 * @param aChannelSelector the mono/stereo layout to render
	 * @param aShortsSource the PCM destination
	 */
	public C64FastloadTapeEncoder( C64TapeMode aTapeMode, C64FastloadTapeMetrics aMetrics, int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource ) {
		// The mode is checked before any pulse configuration is built, so a non-fastloader mode
		// fails without creating a PWM encoder.
		_tapeMode = Objects.requireNonNull( aTapeMode, "The tape mode must not be null." );
		if ( _tapeMode != C64TapeMode.TURBO_TAPE_64 && _tapeMode != C64TapeMode.NOVALOAD_SPECIAL ) {
			throw new IllegalArgumentException( "A fastloader encoder requires a fastloader tape mode." );
		}
		_metrics = new C64FastloadTapeConfiguration( aMetrics );
		// The PCM destination is null-checked only after the pulse configuration has been derived
		// from the metrics and sample rate.
		_encoder = new PwmPulseEncoder( _metrics.toPwmPulseConfiguration( aSampleRate, aChannelSelector ), Objects.requireNonNull( aShortsSource, "The PCM destination must not be null." ) );
	}

	// /////////////////////////////////////////////////////////////////////////
	// METHODS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Encodes a fastloader file as PCM.
	 *
	 * @param aFile the fastloader file
	 *
	 * @throws IOException if the PCM destination cannot be written
	 */
	public void encode( C64FastloadTapeFile aFile ) throws IOException {
		C64FastloadTapeFile theFile = Objects.requireNonNull( aFile, "The fastloader file must not be null." );
		// The file's block layout must match this encoder's mode, because the mode alone decides
		// between the Turbo and Novaload routines below.
		if ( theFile.getTapeMode() != _tapeMode ) {
			throw new IllegalArgumentException( "Tape file mode <" + theFile.getTapeMode() + "> differs from encoder mode <" + _tapeMode + ">." );
		}

		// -----------------------------------------------------------------
		// ENCODE:
		// -----------------------------------------------------------------
		_encoder.beginTransmission();
		if ( _tapeMode == C64TapeMode.TURBO_TAPE_64 ) {
			encodeTurbo( theFile );
		}
		else {
			encodeNova( theFile );
		}
		// Pulses still buffered must be transmitted before the transmission ends, or the tail of
		// the file would be lost.
		flush();
		_encoder.endTransmission();
	}

	/**
	 * Closes the underlying PWM encoder.
	 *
	 * @throws IOException if the PWM encoder cannot be closed
	 */
	@Override
	public void close() throws IOException {
		_encoder.close();
	}

	// /////////////////////////////////////////////////////////////////////////
	// HELPER METHODS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Encodes one Turbo Tape header/data block pair.
	 *
	 * @param aFile the fastloader file
	 *
	 * @throws IOException if rendering fails
	 */
	private void encodeTurbo( C64FastloadTapeFile aFile ) throws IOException {
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		// HEADER BLOCK:
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		encodeTurboLeader();
		// The first block byte is 1 for the header; the data block below starts with 0 instead.
		encodeByte( 1 );
		encodeByte( aFile.getLoadAddress() );
		// Only the low eight bits reach tape, so addresses go out little-endian, e.g. 0xC000
		// becomes 0x00 then 0xC0.
		encodeByte( aFile.getLoadAddress() >> 8 );
		// The file rejects a Turbo end address above 65535, so the two bytes below never wrap to
		// 0.
		int theEndAddress = aFile.getLoadAddress() + aFile.getPayload().length;
		encodeByte( theEndAddress );
		encodeByte( theEndAddress >> 8 );
		encodeByte( 0 );
		for ( byte eByte : aFile.getNameBytes() ) {
			encodeByte( eByte & 255 );
		}
		// Pads the header to 193 bytes: type, start, end, one zero byte, 16 name bytes and 171
		// spaces.
		for ( int i = 0; i < 171; i++ ) {
			encodeByte( 32 );
		}

		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		// DATA BLOCK:
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		encodeTurboLeader();
		encodeByte( 0 );
		int theChecksum = 0;
		for ( byte eByte : aFile.getPayload() ) {
			encodeByte( eByte & 255 );
			// XOR covers only payload bytes, not the leading block type byte.
			theChecksum ^= ( eByte & 255 );
		}
		encodeByte( theChecksum );
	}

	/**
	 * Pilot of 630 bytes of 2, then the countdown 9 down to 1 as sync before each block.
	 */
	private void encodeTurboLeader() throws IOException {
		for ( int i = 0; i < TURBO_PILOT_BYTES; i++ ) {
			encodeByte( 2 );
		}
		for ( int i = 9; i > 0; i-- ) {
			encodeByte( i );
		}
	}

	/**
	 * Encodes Novaload pages followed by the end marker.
	 *
	 * @param aFile the fastloader file
	 *
	 * @throws IOException if rendering fails
	 */
	private void encodeNova( C64FastloadTapeFile aFile ) throws IOException {
		// The pilot is raw zero pulses rather than bytes; the single one pulse after it ends the
		// pilot.
		for ( int i = 0; i < NOVA_PILOT_BITS; i++ ) {
			append( _metrics.getZeroPulse() );
		}
		append( _metrics.getOnePulse() );
		encodeByte( 0xaa );
		encodeByte( 0x55 );
		byte[] thePayload = aFile.getPayload();
		// Novaload files start on a page boundary and hold whole pages, so the high byte is the
		// first page and every slice below has exactly 256 bytes.
		int thePage = aFile.getLoadAddress() >> 8;
		for ( int theOffset = 0; theOffset < thePayload.length; theOffset += 256 ) {
			encodeByte( thePage );
			// The additive checksum is seeded with the page number, e.g. page 8 followed by 256
			// bytes of 1 gives (8 + 256) & 255 = 8.
			int theChecksum = thePage;
			for ( int i = 0; i < 256; i++ ) {
				int eByte = thePayload[theOffset + i] & 255;
				encodeByte( eByte );
				theChecksum = ( theChecksum + eByte ) & 255;
			}
			encodeByte( theChecksum );
			thePage++;
		}
		// A zero byte after the last page marks the end of the file.
		encodeByte( 0 );
	}

	private void encodeByte( int aValue ) throws IOException {
		for ( int i = 0; i < 8; i++ ) {
			// Only bits 0 to 7 are emitted, so callers may pass unmasked ints such as shifted
			// addresses.
			int theBitIndex = _metrics.getBitOrder() == BinaryPwmMetrics.BitOrder.LSB_FIRST ? i : 7 - i;
			append( ( aValue & ( 1 << theBitIndex ) ) == 0 ? _metrics.getZeroPulse() : _metrics.getOnePulse() );
		}
	}

	private void append( PwmPulse aPulse ) throws IOException {
		_buffer[_length++] = aPulse;
		// The buffer is handed on as soon as it fills, so each transmit call carries at most 4096
		// pulses.
		if ( _length == _buffer.length ) {
			flush();
		}
	}

	private void flush() throws IOException {
		// Skipped when empty so an empty slice is never transmitted.
		if ( _length != 0 ) {
			_encoder.transmit( _buffer, 0, _length );
			// Resetting only after transmit lets the buffer be refilled from index 0.
			_length = 0;
		}
	}
}
