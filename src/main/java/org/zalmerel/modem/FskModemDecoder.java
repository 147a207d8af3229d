package org.zalmerel.modem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.io.AbstractBytesReceiver;
import org.zalmerel.io.BytesDestination;
import org.zalmerel.io.BytesReceiver;
import org.zalmerel.io.BytesReceiverDecorator;
import org.zalmerel.io.ShortsDestination;
import org.zalmerel.io.ShortsReceiver;
import org.zalmerel.io.ShortsReceiverDecorator;

/**
 * Decodes binary FSK from byte or short PCM: after any stretch of mark tone, a falling edge to
 * the space tone starts a byte of start bit, eight data bits least significant first and stop
 * bit, each read at its bit centre. A byte is passed on as soon as its stop bit is read.
 */
public final class FskModemDecoder extends AbstractBytesReceiver implements BytesModemDecoder {

	private static final int CHUNK_SAMPLES = 8192;
	/**
	 * Windows of three quarters of a bit, longer than the half bit of the synchronizer: at 9
	 * samples per bit, a half-bit window of 4 samples cannot tell the tones apart once detrended.
	 */
	private static final double WINDOW_BITS = 0.75;

	private final FskModemConfiguration _modemMetrics;
	private final ShortsReceiver _shortsReceiver;
	private final BytesReceiver _bytesReceiver;
	private final double _samplesPerBit;
	private final int _window;
	private final int _step;
	private final FskCarrier _low;
	private final FskCarrier _high;
	private final MonoSampleConverter _monoSampleConverter;
	private DemodulatorStatus _status = DemodulatorStatus.IDLE;

	/**
	 * Mono samples from the first one still needed on; the positions below index into them.
	 */
	private short[] _samples = new short[CHUNK_SAMPLES];
	private int _sampleCount;

	/**
	 * The next window of the edge search, the last window with a tone and its contrast, and the
	 * window that began the current mark stretch.
	 */
	private int _pointer;
	private int _previousPointer;
	private double _previous;
	private int _markPointer;
	/**
	 * The start bit's edge of the byte being decoded, and its next bit: 0 is the start bit, 9
	 * the stop bit.
	 */
	private double _start;
	private int _bit;
	private int _byte;

	public FskModemDecoder( FskModemMetrics aMetrics, BytesDestination aBytesDestination ) throws IOException {
		this( aMetrics, new BytesReceiverDecorator( aBytesDestination ) );
	}

	public FskModemDecoder( FskModemMetrics aMetrics, ShortsDestination aShortsDestination ) throws IOException {
		this( aMetrics, new ShortsReceiverDecorator( aShortsDestination ) );
	}

	public FskModemDecoder( FskModemMetrics aMetrics, BytesReceiver aBytesReceiver ) throws IOException {
		this( aMetrics, null, Objects.requireNonNull( aBytesReceiver, "The byte-PCM receiver must not be null." ) );
	}

	public FskModemDecoder( FskModemMetrics aMetrics, ShortsReceiver aShortsReceiver ) throws IOException {
		this( aMetrics, Objects.requireNonNull( aShortsReceiver, "The short-PCM receiver must not be null." ), null );
	}

	private FskModemDecoder( FskModemMetrics aMetrics, ShortsReceiver aShortsReceiver, BytesReceiver aBytesReceiver ) throws IOException {
		super( 0 );
		_modemMetrics = new FskModemConfiguration( aMetrics );
		_shortsReceiver = aShortsReceiver;
		_bytesReceiver = aBytesReceiver;
		_samplesPerBit = _modemMetrics.toSamplesPerBit();
		_window = Math.max( 3, (int) ( _samplesPerBit * WINDOW_BITS ) );
		_step = Math.max( 1, _window / 4 );
		_low = new FskCarrier( _window, _modemMetrics.getLowerFrequency(), _modemMetrics.getSampleRate() );
		_high = new FskCarrier( _window, _modemMetrics.getHigherFrequency(), _modemMetrics.getSampleRate() );
		_monoSampleConverter = new MonoSampleConverter( _modemMetrics.getChannelSelector(), _modemMetrics.getModulationFormat() );
		open();
	}

	@Override
	public FskModemMetrics getModemMetrics() {
		return _modemMetrics;
	}

	@Override
	public DemodulatorStatus getDemodulatorStatus() {
		return _status;
	}

	/**
	 * Decodes all samples the receiver has now, without waiting for more, and returns the number
	 * of bytes decoded so far.
	 */
	@Override
	public int available() throws IOException {
		if ( isOpened() ) {
			int theAvailable;
			while ( ( theAvailable = _shortsReceiver != null ? _shortsReceiver.available() : _bytesReceiver.available() ) > 0 ) {
				final int theLength = Math.min( theAvailable, CHUNK_SAMPLES );
				final short[] theShorts = _shortsReceiver != null ? _shortsReceiver.receiveShorts( theLength ) : null;
				final byte[] theBytes = _shortsReceiver != null ? null : _bytesReceiver.receiveBytes( theLength );
				// A receiver that hands out nothing despite its count would otherwise keep this
				// loop spinning.
				if ( ( theShorts != null ? theShorts.length : theBytes.length ) == 0 ) {
					break;
				}
				for ( short eSample : theShorts != null ? _monoSampleConverter.toMonoSamples( theShorts ) : _monoSampleConverter.toMonoSamples( theBytes ) ) {
					acceptSample( eSample );
				}
				demodulate();
			}
		}
		return super.available();
	}

	@Override
	public void close() throws IOException {
		closeConnection( _shortsReceiver != null ? _shortsReceiver::close : _bytesReceiver::close );
	}

	private void acceptSample( short aSample ) {
		if ( _sampleCount == _samples.length ) {
			// Keeps the samples from a window and two steps before the edge search on: the
			// windows of a byte begin no earlier, as its edge lies past the last window with a
			// tone, at most a window and a step before the search.
			final int theShift = Math.max( 0, Math.min( _sampleCount, _pointer - _window - 2 * _step ) );
			_sampleCount -= theShift;
			System.arraycopy( _samples, theShift, _samples, 0, _sampleCount );
			_pointer -= theShift;
			_previousPointer -= theShift;
			_markPointer -= theShift;
			_start -= theShift;
			if ( _sampleCount > _samples.length / 2 ) {
				_samples = Arrays.copyOf( _samples, _samples.length * 2 );
			}
		}
		_samples[_sampleCount++] = aSample;
	}

	private void demodulate() throws IOException {
		while ( true ) {
			if ( _status == DemodulatorStatus.DECODING ) {
				final int theOffset = (int) Math.round( _start + ( _bit + 0.5 ) * _samplesPerBit - _window / 2d );
				if ( theOffset + _window > _sampleCount ) {
					return;
				}
				final double theContrast = contrast( theOffset );
				// The start bit must be space, the stop bit mark, and every data bit a tone.
				if ( _bit == 0 ? theContrast >= 0 : _bit == 9 ? theContrast <= 0 : theContrast == 0 ) {
					_status = DemodulatorStatus.SEARCHING_SIGNAL;
					_previous = 0;
				}
				else if ( _bit == 9 ) {
					pushDatagram( (byte) _byte );
					// The stop bit is a mark stretch of one bit, so the next start bit may follow.
					_status = DemodulatorStatus.SEARCHING_START_BIT;
					_previous = theContrast;
					_previousPointer = theOffset;
					_markPointer = theOffset - (int) _samplesPerBit;
					_pointer = theOffset + _step;
				}
				else {
					if ( theContrast > 0 && _bit > 0 ) {
						_byte |= 1 << _bit - 1;
					}
					_bit++;
				}
			}
			else {
				if ( _pointer + _window > _sampleCount ) {
					return;
				}
				final double theContrast = contrast( _pointer );
				if ( theContrast == 0 ) {
					// Silence or no tone for longer than a window ends the mark stretch.
					if ( _pointer - _previousPointer > _window ) {
						_previous = 0;
						_status = DemodulatorStatus.SEARCHING_SIGNAL;
					}
				}
				else {
					if ( theContrast < 0 && _previous > 0 && _pointer - _markPointer >= _samplesPerBit / 2 ) {
						// The falling edge lies where the contrast crosses zero, interpolated
						// between the two window centres.
						_start = _previousPointer + _window / 2d + ( _pointer - _previousPointer ) * _previous / ( _previous - theContrast );
						_status = DemodulatorStatus.DECODING;
						_bit = 0;
						_byte = 0;
					}
					else {
						if ( theContrast > 0 && _previous <= 0 ) {
							_markPointer = _pointer;
						}
						_status = theContrast > 0 ? DemodulatorStatus.SEARCHING_START_BIT : DemodulatorStatus.SEARCHING_SIGNAL;
					}
					_previous = theContrast;
					_previousPointer = _pointer;
				}
				_pointer += _step;
			}
		}
	}

	/**
	 * Positive when the window holds the higher tone, negative for the lower one, and 0 for
	 * silence or when neither tone reaches the minimum correlation, as in
	 * {@link FskModemSynchronizer}. It is also 0 when the other tone correlates more than half as
	 * well, which keeps noise from passing for bits.
	 */
	private double contrast( int aOffset ) {
		double theEnergy = 0;
		for ( int i = aOffset; i < aOffset + _window; i++ ) {
			theEnergy += (double) _samples[i] * _samples[i];
		}
		if ( theEnergy <= (double) _modemMetrics.getSilenceThreshold() * _modemMetrics.getSilenceThreshold() * _window ) {
			return 0;
		}
		final double theLow = _low.toCorrelation( _samples, aOffset );
		final double theHigh = _high.toCorrelation( _samples, aOffset );
		final double theMax = Math.max( theLow, theHigh );
		return theMax < _modemMetrics.toMinimumFrequencyCorrelation() || Math.abs( theHigh - theLow ) < theMax / 2 ? 0 : theHigh - theLow;
	}
}
