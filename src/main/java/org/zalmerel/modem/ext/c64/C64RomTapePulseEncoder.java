/*
 * Turns one tape block payload into PWM pulses and sends them to the PCM destination in a single
 * transmission. The payload gets an XOR checksum byte, then is written as a short-pulse pilot, the
 * original copy, a short-pulse gap, the repeated copy and a trailing short-pulse run. Pulses
 * collect in a fixed buffer that is flushed whenever it fills and once more before the
 * transmission ends.
 */
package org.zalmerel.modem.ext.c64;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseEncoder;

final class C64RomTapePulseEncoder implements AutoCloseable {

	private static final int SYNC_LENGTH = 9;
	private static final int BUFFER_LENGTH = 4096;

	private final C64RomTapeConfiguration _metrics;
	private final PwmPulseEncoder _encoder;
	private final PwmPulse[] _buffer = new PwmPulse[BUFFER_LENGTH];
	private int _length;

	C64RomTapePulseEncoder( C64RomTapeMetrics aMetrics, int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource ) {
		_metrics = new C64RomTapeConfiguration( aMetrics );
		_encoder = new PwmPulseEncoder( _metrics.toPwmPulseConfiguration( aSampleRate, aChannelSelector ), Objects.requireNonNull( aShortsSource, "The PCM destination must not be null." ) );
	}

	void encode( byte[] aPayload, int aPilotPulses, int aInterCopyPulses ) throws IOException {
		Objects.requireNonNull( aPayload, "The C64 tape block payload must not be null." );
		// At least 32 pilot pulses are needed for the decoder to lock on:
		if ( aPilotPulses < C64RomTapeDecoder.DEFAULT_MINIMUM_PILOT_PULSES || aInterCopyPulses < C64RomTapeDecoder.DEFAULT_MINIMUM_PILOT_PULSES ) {
			throw new IllegalArgumentException( "The encoded pilots must satisfy the decoder acquisition minimum." );
		}
		// The checksum is the XOR of all payload bytes, appended after them; for payload 0x01,
		// 0x03 it is 0x02.
		byte[] theBytes = withChecksum( aPayload );
		_encoder.beginTransmission();
		append( _metrics.getShortPulse(), aPilotPulses );
		encodeCopy( theBytes, C64RomTapeBlockCopy.ORIGINAL );
		append( _metrics.getShortPulse(), aInterCopyPulses );
		encodeCopy( theBytes, C64RomTapeBlockCopy.REPEATED );
		append( _metrics.getShortPulse(), aInterCopyPulses );
		// Pulses still buffered must be sent before endTransmission, or the tail of the block
		// would fall outside the transmission.
		flush();
		_encoder.endTransmission();
	}

	C64RomTapeConfiguration getMetrics() {
		return _metrics;
	}

	@Override
	public void close() throws IOException {
		_encoder.close();
	}

	private void encodeCopy( byte[] aBytes, C64RomTapeBlockCopy aCopy ) throws IOException {
		// Both copies count down through nine sync bytes: the original sends 0x89 down to 0x81,
		// the repeated copy sends 9 down to 1.
		int theFirstSync = aCopy == C64RomTapeBlockCopy.ORIGINAL ? 0x89 : SYNC_LENGTH;
		for ( int i = 0; i < SYNC_LENGTH; i++ ) {
			encodeByte( theFirstSync - i );
		}
		for ( byte eByte : aBytes ) {
			encodeByte( eByte & 0xFF );
		}
		// A long pulse followed by a short pulse closes each copy after its last data byte.
		append( _metrics.getLongPulse() );
		append( _metrics.getShortPulse() );
	}

	private void encodeByte( int aValue ) throws IOException {
		// Each byte opens with a long and a medium pulse before its bits.
		append( _metrics.getLongPulse() );
		append( _metrics.getMediumPulse() );
		for ( int i = 0; i < 8; i++ ) {
			encodeBit( ( aValue >> i ) & 0x01 );
		}
		// The ninth bit makes the count of ones over all nine bits odd; 0x03 has two ones, so the
		// parity bit is 1.
		encodeBit( Integer.bitCount( aValue & 0xFF ) % 2 == 0 ? 1 : 0 );
	}

	private void encodeBit( int aBit ) throws IOException {
		// A 0 bit is short then medium; a 1 bit is medium then short.
		append( aBit == 0 ? _metrics.getShortPulse() : _metrics.getMediumPulse() );
		append( aBit == 0 ? _metrics.getMediumPulse() : _metrics.getShortPulse() );
	}

	private void append( PwmPulse aPulse, int aCount ) throws IOException {
		for ( int i = 0; i < aCount; i++ ) {
			append( aPulse );
		}
	}

	private void append( PwmPulse aPulse ) throws IOException {
		// Flushing as soon as the buffer is full resets _length to 0, which keeps the next write
		// inside the 4096-entry array.
		_buffer[_length++] = aPulse;
		if ( _length == _buffer.length ) {
			flush();
		}
	}

	private void flush() throws IOException {
		if ( _length > 0 ) {
			_encoder.transmit( _buffer, 0, _length );
			_length = 0;
		}
	}

	private byte[] withChecksum( byte[] aPayload ) {
		byte[] theBytes = new byte[aPayload.length + 1];
		System.arraycopy( aPayload, 0, theBytes, 0, aPayload.length );
		int theChecksum = 0;
		for ( byte eByte : aPayload ) {
			theChecksum ^= eByte & 0xFF;
		}
		theBytes[aPayload.length] = (byte) theChecksum;
		return theBytes;
	}
}
