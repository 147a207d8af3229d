package org.zalmerel.modem.ext.atari;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseEncoder;

/**
 * Writes one turbo block per call: the pilot, the sync pulse, the bytes as narrow (zero) and wide
 * (one) pulses, optionally the stop pulse, then the inter-block silence. Pulses reach the PWM
 * encoder in batches of the given buffer length.
 */
final class AtariTurboPulseEncoder implements AutoCloseable {

	private final AtariTurboTapeConfiguration _metrics;
	private final PwmPulseEncoder _encoder;
	private final int _pilotPulses;
	private final PwmPulse[] _buffer;
	private int _length;

	AtariTurboPulseEncoder( AtariTurboTapeMetrics aMetrics, int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource, int aPilotPulses, int aBufferLength ) {
		_metrics = new AtariTurboTapeConfiguration( aMetrics );
		// A shorter pilot would not be acquired by the decoder.
		if ( aPilotPulses < AtariTurboTapeBlockDecoder.MINIMUM_PILOT_PULSES || aBufferLength < 1 ) {
			throw new IllegalArgumentException( "The pilot must satisfy the decoder acquisition minimum and the buffer hold a pulse." );
		}
		_encoder = new PwmPulseEncoder( _metrics.toPwmPulseConfiguration( aSampleRate, aChannelSelector ), Objects.requireNonNull( aShortsSource, "The PCM destination must not be null." ) );
		_pilotPulses = aPilotPulses;
		_buffer = new PwmPulse[aBufferLength];
	}

	void encode( byte[] aBytes, BinaryPwmMetrics.BitOrder aBitOrder, boolean isStopPulse ) throws IOException {
		Objects.requireNonNull( aBytes, "The turbo block bytes must not be null." );
		_encoder.beginTransmission();
		for ( int i = 0; i < _pilotPulses; i++ ) {
			append( _metrics.getPilotPulse() );
		}
		append( _metrics.getSynchronizationPulse() );
		for ( byte eByte : aBytes ) {
			for ( int i = 0; i < 8; i++ ) {
				final int theBitIndex = aBitOrder == BinaryPwmMetrics.BitOrder.LSB_FIRST ? i : 7 - i;
				append( ( eByte & ( 1 << theBitIndex ) ) == 0 ? _metrics.getNarrowPulse() : _metrics.getWidePulse() );
			}
		}
		if ( isStopPulse ) {
			append( _metrics.getStopPulse().orElseThrow() );
		}
		// Buffered pulses must go out before the silence, or the block's tail would be lost.
		flush();
		_encoder.endTransmission();
	}

	AtariTurboTapeConfiguration getMetrics() {
		return _metrics;
	}

	@Override
	public void close() throws IOException {
		_encoder.close();
	}

	private void append( PwmPulse aPulse ) throws IOException {
		_buffer[_length++] = aPulse;
		if ( _length == _buffer.length ) {
			flush();
		}
	}

	private void flush() throws IOException {
		if ( _length != 0 ) {
			_encoder.transmit( _buffer, 0, _length );
			_length = 0;
		}
	}
}
