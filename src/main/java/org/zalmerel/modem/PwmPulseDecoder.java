package org.zalmerel.modem;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.Consumer;

import org.zalmerel.component.AbstractConnectableAutomaton;
import org.zalmerel.component.ConnectionStatus;
import org.zalmerel.io.BytesReceiver;
import org.zalmerel.io.ShortsReceiver;

/**
 * Measures PWM pulses in PCM. A Schmitt trigger at plus and minus the signal threshold finds the
 * edges, and a pulse runs from one reference edge (see {@link PwmPulseEdge}) to the next. The last
 * pulse of a burst ends in silence instead of an edge; it is closed where the signal fell silent,
 * once the silence has outlasted the signal timeout. Samples are either pushed in with
 * {@link #decode(short[], Consumer)} or pulled from a receiver by {@link #available()}.
 */
public final class PwmPulseDecoder extends AbstractConnectableAutomaton implements DemodulatorStatusAccessor {

	private static final int CHUNK_LENGTH = 4096;

	private final PwmPulseConfiguration _metrics;
	private final ShortsReceiver _shortsReceiver;
	private final BytesReceiver _bytesReceiver;
	private final double _timeoutFrames;
	private final Deque<PwmPulse> _pulses = new ArrayDeque<>();
	private final MonoSampleConverter _monoSampleConverter;
	private long _frame;
	// 1 while high, -1 while low, 0 while there is no signal.
	private int _level;
	private long _signalFrame;
	private long _edgeFrame = -1;
	private long _oppositeFrame = -1;

	public PwmPulseDecoder( PwmPulseMetrics aMetrics ) {
		this( aMetrics, null, null );
	}

	public PwmPulseDecoder( PwmPulseMetrics aMetrics, BytesReceiver aBytesReceiver ) {
		this( aMetrics, null, Objects.requireNonNull( aBytesReceiver, "The byte-PCM receiver must not be null." ) );
	}

	public PwmPulseDecoder( PwmPulseMetrics aMetrics, ShortsReceiver aShortsReceiver ) {
		this( aMetrics, Objects.requireNonNull( aShortsReceiver, "The short-PCM receiver must not be null." ), null );
	}

	private PwmPulseDecoder( PwmPulseMetrics aMetrics, ShortsReceiver aShortsReceiver, BytesReceiver aBytesReceiver ) {
		_metrics = new PwmPulseConfiguration( aMetrics );
		_shortsReceiver = aShortsReceiver;
		_bytesReceiver = aBytesReceiver;
		_timeoutFrames = _metrics.getSignalTimeoutMicros() * _metrics.getSampleRate() / 1_000_000.0d;
		_monoSampleConverter = new MonoSampleConverter( _metrics.getChannelSelector(), _metrics.getModulationFormat() );
		setConnectionStatus( ConnectionStatus.OPENED );
	}

	/**
	 * Decodes interleaved samples as the channel selector expects them; STEREO mixes both slots.
	 */
	public void decode( short[] aSamples, Consumer<PwmPulse> aPulses ) {
		accept( _monoSampleConverter.toMonoSamples( aSamples ), aPulses );
	}

	/**
	 * Ends the input. A pulse still open has no end and is dropped.
	 */
	public void finish() {
		_monoSampleConverter.reset();
		reset();
	}

	/**
	 * Decodes the samples the receiver has now, without blocking, until a pulse is ready.
	 *
	 * @return The number of pulses ready to be received.
	 */
	public int available() throws IOException {
		while ( _pulses.isEmpty() && ( _shortsReceiver != null ? _shortsReceiver.available() : _bytesReceiver != null ? _bytesReceiver.available() : 0 ) > 0 ) {
			accept( receiveSamples(), _pulses::add );
		}
		return _pulses.size();
	}

	public PwmPulse receive() throws IOException {
		if ( available() == 0 ) {
			throw new EOFException( "No decoded PWM pulse is available." );
		}
		return _pulses.remove();
	}

	@Override
	public DemodulatorStatus getDemodulatorStatus() {
		return _level == 0 ? DemodulatorStatus.IDLE : DemodulatorStatus.DECODING;
	}

	public void close() throws IOException {
		closeConnection( () -> {
			if ( _shortsReceiver != null ) {
				_shortsReceiver.close();
			}
			else if ( _bytesReceiver != null ) {
				_bytesReceiver.close();
			}
		} );
	}

	private void accept( short[] aSamples, Consumer<PwmPulse> aPulses ) {
		for ( short eSample : aSamples ) {
			accept( eSample, aPulses );
		}
	}

	private void accept( int aSample, Consumer<PwmPulse> aPulses ) {
		final int theLevel = aSample > _metrics.getSignalThreshold() ? 1 : aSample < -_metrics.getSignalThreshold() ? -1 : 0;
		if ( theLevel != 0 ) {
			_signalFrame = _frame;
			if ( theLevel != _level ) {
				if ( ( theLevel == 1 ) == ( _metrics.getPulseEdge() == PwmPulseEdge.RISING ) ) {
					if ( _oppositeFrame >= 0 ) {
						emit( _frame, aPulses );
					}
					_edgeFrame = _frame;
					_oppositeFrame = -1;
				}
				else if ( _edgeFrame >= 0 ) {
					_oppositeFrame = _frame;
				}
				_level = theLevel;
			}
		}
		else if ( _level != 0 && _frame - _signalFrame > _timeoutFrames ) {
			// The burst is over: its last pulse ends with the last sample of signal.
			if ( _oppositeFrame >= 0 ) {
				emit( _signalFrame + 1, aPulses );
			}
			reset();
		}
		_frame++;
	}

	private void emit( long aEndFrame, Consumer<PwmPulse> aPulses ) {
		aPulses.accept( new PwmPulse( toMicros( _oppositeFrame - _edgeFrame ), toMicros( aEndFrame - _oppositeFrame ) ) );
	}

	private void reset() {
		_level = 0;
		_edgeFrame = -1;
		_oppositeFrame = -1;
	}

	private double toMicros( long aFrames ) {
		return aFrames * 1_000_000.0d / _metrics.getSampleRate();
	}

	private short[] receiveSamples() throws IOException {
		if ( _shortsReceiver != null ) {
			return _monoSampleConverter.toMonoSamples( _shortsReceiver.receiveShorts( Math.min( CHUNK_LENGTH, _shortsReceiver.available() ) ) );
		}
		return _monoSampleConverter.toMonoSamples( _bytesReceiver.receiveBytes( Math.min( CHUNK_LENGTH, _bytesReceiver.available() ) ) );
	}
}
