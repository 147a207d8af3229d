package org.zalmerel.modem;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.component.AbstractConnectableAutomaton;
import org.zalmerel.component.Closable;
import org.zalmerel.component.ConnectionStatus;
import org.zalmerel.component.Flushable;
import org.zalmerel.io.BytesSource;
import org.zalmerel.io.BytesTransmitter;
import org.zalmerel.io.ShortsSource;
import org.zalmerel.io.ShortsTransmitter;

/**
 * Writes PWM pulses as a square wave: the first section of a pulse at one level, the second at
 * the other, a RISING pulse edge opening with the high level. A plain source is only borrowed, so
 * several transmissions (e.g. files of one tape) may go to it; a transmitter is closed with this
 * encoder.
 */
public final class PwmPulseEncoder extends AbstractConnectableAutomaton implements ModulatorStatusAccessor, Flushable {

	/**
	 * Well above the default signal thresholds of 2000 (SHORT) and 7 (BYTE).
	 */
	private static final int SHORT_AMPLITUDE = 16_000;
	private static final int BYTE_AMPLITUDE = 100;
	private static final int BUFFER_LENGTH = 4096;

	private final PwmPulseConfiguration _metrics;
	private final ShortsSource _shortsSource;
	private final BytesSource _bytesSource;
	private final Closable _transmitter;
	private final short[] _buffer = new short[BUFFER_LENGTH];
	private int _length;
	private ModulatorStatus _status = ModulatorStatus.IDLE;
	/**
	 * Fraction of a frame carried from one section to the next, always in [0, 1), so rounding
	 * never builds up into timing drift.
	 */
	private double _frameRemainder;

	public PwmPulseEncoder( PwmPulseMetrics aMetrics, BytesSource aBytesSource ) {
		this( aMetrics, null, Objects.requireNonNull( aBytesSource, "The byte-PCM destination must not be null." ), null );
	}

	public PwmPulseEncoder( PwmPulseMetrics aMetrics, ShortsSource aShortsSource ) {
		this( aMetrics, Objects.requireNonNull( aShortsSource, "The short-PCM destination must not be null." ), null, null );
	}

	public PwmPulseEncoder( PwmPulseMetrics aMetrics, BytesTransmitter aBytesTransmitter ) {
		this( aMetrics, null, Objects.requireNonNull( aBytesTransmitter, "The byte-PCM transmitter must not be null." ), aBytesTransmitter );
	}

	public PwmPulseEncoder( PwmPulseMetrics aMetrics, ShortsTransmitter aShortsTransmitter ) {
		this( aMetrics, Objects.requireNonNull( aShortsTransmitter, "The short-PCM transmitter must not be null." ), null, aShortsTransmitter );
	}

	private PwmPulseEncoder( PwmPulseMetrics aMetrics, ShortsSource aShortsSource, BytesSource aBytesSource, Closable aTransmitter ) {
		_metrics = new PwmPulseConfiguration( aMetrics );
		_shortsSource = aShortsSource;
		_bytesSource = aBytesSource;
		_transmitter = aTransmitter;
		setConnectionStatus( ConnectionStatus.OPENED );
	}

	public void beginTransmission() throws IOException {
		requireOpened();
		_status = ModulatorStatus.ENCODING;
	}

	public void transmit( PwmPulse aPulse ) throws IOException {
		transmit( new PwmPulse[] { aPulse }, 0, 1 );
	}

	public void transmit( PwmPulse[] aPulses, int aOffset, int aLength ) throws IOException {
		Objects.checkFromIndexSize( aOffset, aLength, aPulses.length );
		requireOpened();
		final int theLevel = ( _metrics.getPulseEdge() == PwmPulseEdge.RISING ? 1 : -1 ) * ( _metrics.getModulationFormat() == ModulationFormat.BYTE ? BYTE_AMPLITUDE : SHORT_AMPLITUDE );
		for ( int i = aOffset; i < aOffset + aLength; i++ ) {
			writeFrames( theLevel, aPulses[i].getFirstSectionMicros() );
			writeFrames( -theLevel, aPulses[i].getSecondSectionMicros() );
		}
	}

	/**
	 * Writes the trailing silence, which lets a decoder close the last pulse.
	 */
	public void endTransmission() throws IOException {
		requireOpened();
		_status = ModulatorStatus.SILENCE;
		try {
			writeFrames( 0, _metrics.getSilenceMicros() );
			writeBuffer();
		}
		finally {
			_status = ModulatorStatus.IDLE;
		}
	}

	@Override
	public ModulatorStatus getModulatorStatus() {
		return _status;
	}

	@Override
	public void flush() throws IOException {
		writeBuffer();
		if ( _shortsSource instanceof Flushable theFlushable ) {
			theFlushable.flush();
		}
		else if ( _bytesSource instanceof Flushable theFlushable ) {
			theFlushable.flush();
		}
	}

	public void close() throws IOException {
		closeConnection( () -> {
			try {
				writeBuffer();
			}
			finally {
				if ( _transmitter != null ) {
					_transmitter.close();
				}
			}
		} );
	}

	private void requireOpened() throws IOException {
		if ( !isOpened() ) {
			throw new IOException( "The PWM pulse encoder is not open." );
		}
	}

	/**
	 * One frame holds one sample per channel; LEFT and RIGHT leave the other slot silent.
	 */
	private void writeFrames( int aSample, double aMicros ) throws IOException {
		final double theExactFrames = aMicros * _metrics.getSampleRate() / 1_000_000.0d + _frameRemainder;
		final int theFrames = (int) Math.floor( theExactFrames );
		_frameRemainder = theExactFrames - theFrames;
		final ChannelSelector theSelector = _metrics.getChannelSelector();
		for ( int i = 0; i < theFrames; i++ ) {
			if ( theSelector == ChannelSelector.MONO ) {
				writeSample( aSample );
			}
			else {
				writeSample( theSelector == ChannelSelector.RIGHT ? 0 : aSample );
				writeSample( theSelector == ChannelSelector.LEFT ? 0 : aSample );
			}
		}
	}

	private void writeSample( int aSample ) throws IOException {
		if ( _length == _buffer.length ) {
			writeBuffer();
		}
		_buffer[_length++] = (short) aSample;
	}

	private void writeBuffer() throws IOException {
		if ( _length == 0 ) {
			return;
		}
		// Reset first, so a failing sink does not get the same samples again.
		final int theLength = _length;
		_length = 0;
		if ( _shortsSource != null ) {
			_shortsSource.transmitShorts( _buffer, 0, theLength );
		}
		else if ( _metrics.getModulationFormat() == ModulationFormat.BYTE ) {
			// Unsigned 8-bit PCM: 0 becomes 128.
			final byte[] theBytes = new byte[theLength];
			for ( int i = 0; i < theLength; i++ ) {
				theBytes[i] = (byte) ( _buffer[i] + 128 );
			}
			_bytesSource.transmitBytes( theBytes, 0, theLength );
		}
		else {
			// Little-endian signed 16-bit, low byte first.
			final byte[] theBytes = new byte[theLength * 2];
			for ( int i = 0; i < theLength; i++ ) {
				theBytes[2 * i] = (byte) _buffer[i];
				theBytes[2 * i + 1] = (byte) ( _buffer[i] >> 8 );
			}
			_bytesSource.transmitBytes( theBytes, 0, theLength * 2 );
		}
	}
}
