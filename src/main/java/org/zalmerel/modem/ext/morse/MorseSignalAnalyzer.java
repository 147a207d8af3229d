/*
 * Turns PCM audio carrying a keyed tone into Morse symbols, either in one pass over a whole
 * acquisition or incrementally through an instance fed chunk by chunk, and can probe a window to
 * derive a modem configuration. Samples are first reduced to mono ints, then converted to a
 * per-frame tone amplitude, thresholded into active flags, grouped into runs, cleaned of runs
 * shorter than a quarter dit, and classified as 1 or 3 units for marks and 1, 3 or 7 units for
 * gaps. Probing estimates the tone from zero crossings inside an RMS envelope, then fits the dit
 * length by trying each run as every allowed unit count and keeping the best score. A streaming
 * instance keeps ring buffers, its full run history and the symbols already returned; callers feed
 * it with decode(short[]) and end with finish(), and each call re-derives all symbols and returns
 * only the new ones.
 */
package org.zalmerel.modem.ext.morse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zalmerel.data.MorseSymbol;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModulationFormat;

final class MorseSignalAnalyzer {

	/**
	 * Copy of the metrics passed in; the tone frequency, sample rate, threshold, tolerance and
	 * channel selector of every streaming call come from here.
	 */
	private final MorseModemConfiguration _streamMetrics;
	/**
	 * Length of the streaming ring buffers, sample rate / min(tone, 200) and at least 2; for a
	 * tone above 200 Hz this is the window movingToneAmplitude picks for batch decoding.
	 */
	private final int _streamToneWindow;
	/**
	 * Ring buffers of each sample multiplied by cos and sin of the oscillator phase; the two sums
	 * below always equal their current contents.
	 */
	private final double[] _streamInPhase;
	private final double[] _streamQuadrature;
	private final List<Run> _streamRuns = new ArrayList<>();
	private final List<MorseSymbol> _streamSymbols = new ArrayList<>();
	private double _streamInPhaseSum;
	private double _streamQuadratureSum;
	/**
	 * Oscillator phase in radians, kept below 2π by accept.
	 */
	private double _streamPhase;
	/**
	 * Mono frames entered so far; selects the ring slot and, until the window has filled, the
	 * divisor of the amplitude.
	 */
	private long _streamFrameCount;
	/**
	 * Set when a stereo frame's first short arrived at the end of a chunk and its second short is
	 * still to come.
	 */
	private boolean _hasPendingChannelSample;
	private short _pendingChannelSample;

	MorseSignalAnalyzer( MorseModemMetrics aMetrics ) {
		_streamMetrics = new MorseModemConfiguration( aMetrics );
		// Streaming accepts only short[] input, so only PCM-16 metrics are allowed.
		if ( _streamMetrics.getModulationFormat() != ModulationFormat.SHORT ) {
			throw new IllegalArgumentException( "Streaming short PCM samples require signed PCM-16 Morse modem metrics." );
		}
		// Example: 8000 Hz with a 700 Hz tone gives 8000 / 200 = 40 frames; with a 100 Hz tone it
		// gives 80, one tone period.
		_streamToneWindow = Math.max( 2, (int) Math.round( _streamMetrics.getSampleRate() / Math.min( _streamMetrics.getToneFrequency(), 200.0d ) ) );
		_streamInPhase = new double[_streamToneWindow];
		_streamQuadrature = new double[_streamToneWindow];
	}

	MorseSymbol[] decode( short[] aShorts ) throws IOException {
		if ( aShorts == null ) {
			throw new NullPointerException( "The PCM samples must not be null." );
		}
		for ( short eSample : aShorts ) {
			// With one channel each short is a whole frame and goes straight to the detector.
			if ( _streamMetrics.getChannelSelector().getChannelCount() == 1 ) {
				accept( eSample );
			}
			else if ( !_hasPendingChannelSample ) {
				_pendingChannelSample = eSample;
				_hasPendingChannelSample = true;
			}
			else {
				final int theSample = switch ( _streamMetrics.getChannelSelector() ) {
				case LEFT -> _pendingChannelSample;
				case RIGHT -> eSample;
				// Mixing averages the pair with int division, which truncates toward zero: -3 and
				// 0 give -1.
				default -> ( _pendingChannelSample + eSample ) / 2;
				};
				_hasPendingChannelSample = false;
				accept( theSample );
			}
		}
		// Passing false keeps a trailing mark back, since its length can still grow with the next
		// chunk.
		return toNewSymbols( false );
	}

	MorseSymbol[] finish() throws IOException {
		// An odd total count of stereo shorts leaves half a frame that can never be completed.
		if ( _hasPendingChannelSample ) {
			throw new IOException( "The Morse PCM stream ends within an interleaved channel frame." );
		}
		// Passing true lets the trailing mark or gap be classified and closes the output with a
		// CHARACTER_GAP.
		return toNewSymbols( true );
	}

	/**
	 * Detects a keyed audio tone and its Morse timing within a PCM-8 or
	 * PCM-16 acquisition window.
	 *
	 * @param aBytes Bytes in the configured modulation format (unsigned PCM-8
	 *        or little-endian signed PCM-16), interleaved as given by the
	 *        channel selector.
	 * @param aMetrics The acquisition constraints and minimum confidence.
	 *
	 * @return Runtime PCM Morse metrics matching the detected signal.
	 *
	 * @throws IOException If no keyed tone or no Morse timing with the
	 *         required confidence is found.
	 */
	static MorseModemConfiguration probe( byte[] aBytes, MorseProbeMetrics aMetrics ) throws IOException {
		return probe( toMonoSamples( aBytes, aMetrics.getModulationFormat(), aMetrics.getChannelSelector() ), aMetrics );
	}

	/**
	 * Detects a keyed audio tone and its Morse timing within a signed PCM-16
	 * acquisition window.
	 *
	 * @param aShorts Signed PCM-16 samples, interleaved as given by the
	 *        channel selector.
	 * @param aMetrics The acquisition constraints and minimum confidence.
	 *
	 * @return Runtime PCM Morse metrics matching the detected signal.
	 *
	 * @throws IOException If no keyed tone or no Morse timing with the
	 *         required confidence is found.
	 */
	static MorseModemConfiguration probe( short[] aShorts, MorseProbeMetrics aMetrics ) throws IOException {
		if ( aMetrics.getModulationFormat() != ModulationFormat.SHORT ) {
			throw new IllegalArgumentException( "Short PCM samples require signed PCM-16 Morse probe metrics." );
		}
		return probe( toMonoSamples( aShorts, aMetrics.getChannelSelector() ), aMetrics );
	}

	private static MorseModemConfiguration probe( int[] aSamples, MorseProbeMetrics aMetrics ) throws IOException {
		// Fewer than 8 mono frames, after partial frames are dropped by toMonoSamples, is rejected
		// before any envelope work.
		if ( aSamples.length < 8 ) {
			throw new IOException( "The Morse acquisition window contains too few complete PCM frames." );
		}
		// Half a period of the lowest allowed tone; example: 8000 Hz and a 300 Hz minimum give
		// round(13.33) = 13 frames of RMS averaging, used only to locate keyed regions for the
		// zero-crossing count.
		int theInitialWindow = Math.max( 2, (int) Math.round( aMetrics.getSampleRate() / ( 2.0d * aMetrics.getMinimumToneFrequency() ) ) );
		Envelope theEnvelope = envelope( aSamples, theInitialWindow );
		final double theToneFrequency = toneFrequency( aSamples, theEnvelope, aMetrics.getSampleRate() );
		// toneFrequency yields NaN when no two adjacent frames are active, which fails the finite
		// check here.
		if ( !Double.isFinite( theToneFrequency ) || theToneFrequency < aMetrics.getMinimumToneFrequency() || theToneFrequency > aMetrics.getMaximumToneFrequency() ) {
			throw new IOException( "No keyed audio tone was found in the configured Morse acquisition frequency range." );
		}
		final int theToneWindow = Math.max( 2, (int) Math.round( aMetrics.getSampleRate() / ( 2.0d * theToneFrequency ) ) );
		// The envelope is rebuilt with the tone-selective detector at the detected frequency; its
		// flags and threshold are what the timing fit and the returned threshold use.
		theEnvelope = toneEnvelope( aSamples, aMetrics.getSampleRate(), theToneFrequency, theToneWindow );
		// One dit lasts 1.2 seconds divided by words per minute; example: 8000 Hz at 40 WPM gives
		// 240 frames, so runs under 60 frames count as glitches.
		final double theMinimumDitFrames = aMetrics.getSampleRate() * 1.2d / aMetrics.getMaximumWordsPerMinute();
		final List<Run> theRuns = suppressGlitches( runs( theEnvelope._active ), theMinimumDitFrames / 4.0d );
		final List<Run> theSignalRuns = signalRuns( theRuns );
		// At least a mark, a gap and a mark are needed for the fit to compare durations.
		if ( theSignalRuns.size() < 3 ) {
			throw new IOException( "Too few Morse marks and gaps were found in the acquisition window." );
		}
		// The slowest allowed speed gives the longest dit; 8000 Hz at 5 WPM gives 1920 frames.
		final double theMaximumDitFrames = aMetrics.getSampleRate() * 1.2d / aMetrics.getMinimumWordsPerMinute();
		final Fit theFit = fit( theSignalRuns, theMinimumDitFrames, theMaximumDitFrames );
		if ( theFit == null || theFit._confidence < aMetrics.getMinimumConfidence() ) {
			throw new IOException( "No Morse timing with the required confidence was found in the acquisition window." );
		}
		// The amplitude is read from the keyed samples only: in a window of mostly silence the
		// 95th percentile of all samples is 0, and so would be the threshold.
		final int theAmplitude = percentileAbsolute( aSamples, theEnvelope._active, 0.95d );
		final int theMaximumAmplitude = aMetrics.getModulationFormat() == ModulationFormat.BYTE ? Byte.MAX_VALUE : Short.MAX_VALUE;
		// The threshold is clamped to [0, amplitude - 1], so the reported amplitude is always at
		// or above it.
		final int theSignalThreshold = Math.min( Math.max( 0, theEnvelope._threshold ), Math.max( 0, theAmplitude - 1 ) );
		return MorseModemConfiguration.builder()
			.withSampleRate( aMetrics.getSampleRate() )
			.withModulationFormat( aMetrics.getModulationFormat() )
			.withChannelSelector( aMetrics.getChannelSelector() )
			.withDitDurationMillis( theFit._ditFrames * 1000.0d / aMetrics.getSampleRate() )
			.withToneFrequency( theToneFrequency )
			.withAmplitude( Math.min( theMaximumAmplitude, Math.max( 1, theAmplitude ) ) )
			.withSignalThreshold( theSignalThreshold )
			.withTimingTolerance( aMetrics.getTimingTolerance() )
			.withConfidence( theFit._confidence )
			.build();
	}

	/**
	 * Decodes a PCM-8 or PCM-16 Morse acquisition.
	 *
	 * @param aBytes Bytes in the configured modulation format (unsigned PCM-8
	 *        or little-endian signed PCM-16), interleaved as given by the
	 *        channel selector.
	 * @param aMetrics The configured Morse metrics.
	 *
	 * @return The abstract symbols represented by the acquisition, empty if no
	 *         signal was found.
	 *
	 * @throws IOException If a measured duration is outside the configured
	 *         timing tolerance.
	 */
	static MorseSymbol[] decode( byte[] aBytes, MorseModemMetrics aMetrics ) throws IOException {
		return decode( toMonoSamples( aBytes, aMetrics.getModulationFormat(), aMetrics.getChannelSelector() ), aMetrics );
	}

	/**
	 * Decodes a signed PCM-16 Morse acquisition.
	 *
	 * @param aShorts Signed PCM-16 samples, interleaved as given by the
	 *        channel selector.
	 * @param aMetrics The configured Morse metrics.
	 *
	 * @return The abstract symbols represented by the acquisition, empty if no
	 *         signal was found.
	 *
	 * @throws IOException If a measured duration is outside the configured
	 *         timing tolerance.
	 */
	static MorseSymbol[] decode( short[] aShorts, MorseModemMetrics aMetrics ) throws IOException {
		if ( aMetrics.getModulationFormat() != ModulationFormat.SHORT ) {
			throw new IllegalArgumentException( "Short PCM samples require signed PCM-16 Morse modem metrics." );
		}
		return decode( toMonoSamples( aShorts, aMetrics.getChannelSelector() ), aMetrics );
	}

	private static MorseSymbol[] decode( int[] aSamples, MorseModemMetrics aMetrics ) throws IOException {
		// Same minimum window as probe, half a tone period; movingToneAmplitude widens it to
		// sample rate / min(tone, 200).
		final int theWindow = Math.max( 2, (int) Math.round( aMetrics.getSampleRate() / ( 2.0d * aMetrics.getToneFrequency() ) ) );
		final int[] theEnvelope = movingToneAmplitude( aSamples, aMetrics.getSampleRate(), aMetrics.getToneFrequency(), theWindow );
		boolean[] isActive = new boolean[theEnvelope.length];
		for ( int i = 0; i < isActive.length; i++ ) {
			// Batch decoding uses the configured threshold as is, unlike probe, which derives one
			// from the envelope percentiles.
			isActive[i] = theEnvelope[i] >= aMetrics.getSignalThreshold();
		}
		final double theDitFrames = aMetrics.toFrames( 1 );
		// Leading and trailing silence is trimmed, so any non-empty result starts and ends with a
		// mark.
		final List<Run> theRuns = signalRuns( suppressGlitches( runs( isActive ), theDitFrames / 4.0d ) );
		if ( theRuns.isEmpty() ) {
			return new MorseSymbol[0];
		}
		final List<MorseSymbol> theSymbols = new ArrayList<>();
		for ( Run eRun : theRuns ) {
			// Marks can only be a dit or a dah; gaps can be element, character or word gaps.
			final int[] theUnits = eRun._active ? new int[] { 1, 3 } : new int[] { 1, 3, 7 };
			final int theUnit = nearestUnit( eRun._length / theDitFrames, theUnits );
			// The error is relative to the chosen unit; example: a 1300-frame gap with 480-frame
			// dits is 2.71 units, nearest 3, error 0.29 / 3 ≈ 0.097.
			final double theError = Math.abs( ( eRun._length / theDitFrames ) - theUnit ) / theUnit;
			if ( theError > aMetrics.getTimingTolerance() ) {
				throw new IOException( "A measured Morse duration is outside the configured timing tolerance." );
			}
			if ( eRun._active ) {
				theSymbols.add( theUnit == 1 ? MorseSymbol.DIT : MorseSymbol.DAH );
			}
			else {
				theSymbols.add( switch ( theUnit ) {
				case 1 -> MorseSymbol.ELEMENT_GAP;
				case 3 -> MorseSymbol.CHARACTER_GAP;
				default -> MorseSymbol.WORD_GAP;
				} );
			}
		}
		return theSymbols.toArray( new MorseSymbol[theSymbols.size()] );
	}

	/**
	 * Integer division drops a trailing partial frame; BYTE input is centred to -128..127 and
	 * SHORT input is read little-endian by sample().
	 */
	static int[] toMonoSamples( byte[] aBytes, ModulationFormat aFormat, ChannelSelector aChannelSelector ) {
		final int theChannels = aChannelSelector.getChannelCount();
		final int theBytesPerSample = aFormat.getBytesPerSample();
		final int theFrameSize = theChannels * theBytesPerSample;
		final int[] theResult = new int[aBytes.length / theFrameSize];
		for ( int i = 0; i < theResult.length; i++ ) {
			final int theOffset = i * theFrameSize;
			final int theLeft = sample( aBytes, theOffset, aFormat );
			if ( theChannels == 1 || aChannelSelector == ChannelSelector.LEFT ) {
				theResult[i] = theLeft;
			}
			else {
				final int theRight = sample( aBytes, theOffset + theBytesPerSample, aFormat );
				theResult[i] = aChannelSelector == ChannelSelector.RIGHT ? theRight : ( theLeft + theRight ) / 2;
			}
		}
		return theResult;
	}

	/**
	 * With two channels an odd trailing short is dropped, since the result length is
	 * aShorts.length / 2 rounded down.
	 */
	static int[] toMonoSamples( short[] aShorts, ChannelSelector aChannelSelector ) {
		final int theChannels = aChannelSelector.getChannelCount();
		int[] theResult = new int[aShorts.length / theChannels];
		for ( int i = 0; i < theResult.length; i++ ) {
			int theOffset = i * theChannels;
			int theLeft = aShorts[theOffset];
			if ( theChannels == 1 || aChannelSelector == ChannelSelector.LEFT ) {
				theResult[i] = theLeft;
			}
			else {
				int theRight = aShorts[theOffset + 1];
				theResult[i] = aChannelSelector == ChannelSelector.RIGHT ? theRight : ( theLeft + theRight ) / 2;
			}
		}
		return theResult;
	}

	/**
	 * Enters one selected mono PCM sample into the streaming tone detector.
	 */
	private void accept( int aSample ) {
		// The oldest product in the slot is subtracted from the sums before it is overwritten, so
		// the sums cover exactly the last window of frames.
		final int theIndex = (int) ( _streamFrameCount % _streamToneWindow );
		_streamInPhaseSum -= _streamInPhase[theIndex];
		_streamQuadratureSum -= _streamQuadrature[theIndex];
		_streamInPhase[theIndex] = aSample * Math.cos( _streamPhase );
		_streamQuadrature[theIndex] = aSample * Math.sin( _streamPhase );
		_streamInPhaseSum += _streamInPhase[theIndex];
		_streamQuadratureSum += _streamQuadrature[theIndex];
		// During warm-up the sums hold fewer than a full window, so the divisor is the frame
		// count, not the window.
		final int theLength = (int) Math.min( _streamFrameCount + 1, _streamToneWindow );
		// A steady tone of amplitude A at the oscillator frequency makes the summed product
		// average A/2 per frame in magnitude; the factor 2 returns A.
		final int theAmplitude = (int) Math.round( 2.0d * Math.hypot( _streamInPhaseSum, _streamQuadratureSum ) / theLength );
		// Each frame extends the run history by one before the frame count moves on, so the run
		// lengths always add up to the frame count.
		appendRun( theAmplitude >= _streamMetrics.getSignalThreshold() );
		_streamFrameCount++;
		_streamPhase += 2.0d * Math.PI * _streamMetrics.getToneFrequency() / _streamMetrics.getSampleRate();
		// Wrapping keeps the phase small, so cos and sin keep their precision over long streams.
		if ( _streamPhase >= 2.0d * Math.PI ) {
			_streamPhase %= 2.0d * Math.PI;
		}
	}

	private void appendRun( boolean isActive ) {
		// Run is immutable, so a growing run is replaced by a copy one frame longer.
		if ( _streamRuns.isEmpty() || _streamRuns.getLast()._active != isActive ) {
			_streamRuns.add( new Run( isActive, 1 ) );
		}
		else {
			final Run theRun = _streamRuns.getLast();
			_streamRuns.set( _streamRuns.size() - 1, new Run( isActive, theRun._length + 1 ) );
		}
	}

	/**
	 * Classification runs over the whole history each time, so glitch merging or new frames could
	 * change earlier symbols; the new list must keep the already returned symbols as an exact
	 * prefix.
	 */
	private MorseSymbol[] toNewSymbols( boolean isFinished ) throws IOException {
		final List<MorseSymbol> theSymbols = toStreamSymbols( isFinished );
		if ( theSymbols.size() < _streamSymbols.size() ) {
			throw new IOException( "The Morse signal changed after decoded symbols were emitted." );
		}
		for ( int i = 0; i < _streamSymbols.size(); i++ ) {
			if ( theSymbols.get( i ) != _streamSymbols.get( i ) ) {
				throw new IOException( "The Morse signal changed after decoded symbols were emitted." );
			}
		}
		// Only the suffix past the symbols already returned is handed out, and it is recorded so
		// the next call can check it.
		final MorseSymbol[] theResult = theSymbols.subList( _streamSymbols.size(), theSymbols.size() ).toArray( MorseSymbol[]::new );
		_streamSymbols.addAll( Arrays.asList( theResult ) );
		return theResult;
	}

	private List<MorseSymbol> toStreamSymbols( boolean isFinished ) throws IOException {
		final double theDitFrames = _streamMetrics.toFrames( 1 );
		// suppressGlitches works on a copy, so the stored history stays raw; a just-started run
		// under a quarter dit is folded into the run before it.
		final List<Run> theRuns = suppressGlitches( _streamRuns, theDitFrames / 4.0d );
		final List<MorseSymbol> theSymbols = new ArrayList<>();
		int theFirst = 0;
		// Silence before the first mark produces no symbol.
		while ( theFirst < theRuns.size() && !theRuns.get( theFirst )._active ) {
			theFirst++;
		}
		for ( int i = theFirst; i < theRuns.size(); i++ ) {
			final Run eRun = theRuns.get( i );
			final boolean isLast = i == theRuns.size() - 1;
			if ( eRun._active ) {
				// A mark still in progress is not classified; it may yet turn from a dit into a
				// dah.
				if ( isLast && !isFinished ) {
					break;
				}
				theSymbols.add( toSymbol( eRun, theDitFrames ) );
				if ( isLast ) {
					theSymbols.add( MorseSymbol.CHARACTER_GAP );
				}
			}
			else if ( isLast ) {
				// A trailing gap over 2 units is already nearer 3 than 1, so it is at least a
				// character gap; example: 1000 frames with 480-frame dits is 2.08 units and emits
				// CHARACTER_GAP before the next mark arrives.
				if ( isFinished || ( eRun._length / theDitFrames ) > 2.0d ) {
					theSymbols.add( MorseSymbol.CHARACTER_GAP );
				}
			}
			else {
				final MorseSymbol theSymbol = toSymbol( eRun, theDitFrames );
				// A word gap is always preceded by a CHARACTER_GAP, so the output still starts
				// with the CHARACTER_GAP the trailing-gap branch emitted while this gap was trailing.
				if ( theSymbol == MorseSymbol.WORD_GAP ) {
					theSymbols.add( MorseSymbol.CHARACTER_GAP );
				}
				theSymbols.add( theSymbol );
			}
		}
		return theSymbols;
	}

	private MorseSymbol toSymbol( Run aRun, double aDitFrames ) throws IOException {
		// Same classification as the batch decoder, with the tolerance taken from the stream
		// metrics.
		final int[] theUnits = aRun._active ? new int[] { 1, 3 } : new int[] { 1, 3, 7 };
		final int theUnit = nearestUnit( aRun._length / aDitFrames, theUnits );
		final double theError = Math.abs( ( aRun._length / aDitFrames ) - theUnit ) / theUnit;
		if ( theError > _streamMetrics.getTimingTolerance() ) {
			throw new IOException( "A measured Morse duration is outside the configured timing tolerance." );
		}
		if ( aRun._active ) {
			return theUnit == 1 ? MorseSymbol.DIT : MorseSymbol.DAH;
		}
		return switch ( theUnit ) {
		case 1 -> MorseSymbol.ELEMENT_GAP;
		case 3 -> MorseSymbol.CHARACTER_GAP;
		default -> MorseSymbol.WORD_GAP;
		};
	}

	private static int sample( byte[] aBytes, int aOffset, ModulationFormat aFormat ) {
		if ( aFormat == ModulationFormat.BYTE ) {
			// Unsigned PCM-8 is centred by subtracting 128, giving -128..127.
			return Byte.toUnsignedInt( aBytes[aOffset] ) - 128;
		}
		// The high byte is sign-extended by the shift and the cast to short makes the result
		// signed; bytes 0x34, 0x12 give 0x1234.
		return (short) ( Byte.toUnsignedInt( aBytes[aOffset] ) | ( aBytes[aOffset + 1] << 8 ) );
	}

	private static Envelope envelope( int[] aSamples, int aWindow ) throws IOException {
		return envelope( movingRootMeanSquare( aSamples, aWindow ) );
	}

	private static Envelope toneEnvelope( int[] aSamples, int aSampleRate, double aToneFrequency, int aWindow ) throws IOException {
		return envelope( movingToneAmplitude( aSamples, aSampleRate, aToneFrequency, aWindow ) );
	}

	private static Envelope envelope( int[] aEnvelope ) throws IOException {
		final int[] theSorted = aEnvelope.clone();
		Arrays.sort( theSorted );
		// Floor is the 10th percentile and peak the 95th of the sorted envelope values.
		final int theFloor = theSorted[(int) ( ( theSorted.length - 1 ) * 0.10d )];
		final int thePeak = theSorted[(int) ( ( theSorted.length - 1 ) * 0.95d )];
		// An envelope whose peak is not above its floor has no keyed part to separate.
		if ( thePeak <= theFloor ) {
			throw new IOException( "The Morse acquisition window contains no distinguishable signal envelope." );
		}
		// The threshold sits 35% of the way from floor to peak and at least 1 above the floor;
		// floor 20 and peak 1020 give 370.
		final int theThreshold = theFloor + Math.max( 1, (int) Math.round( ( thePeak - theFloor ) * 0.35d ) );
		boolean[] isActive = new boolean[aEnvelope.length];
		for ( int i = 0; i < isActive.length; i++ ) {
			isActive[i] = aEnvelope[i] >= theThreshold;
		}
		return new Envelope( isActive, theThreshold );
	}

	private static int[] movingRootMeanSquare( int[] aSamples, int aWindow ) {
		final int[] theResult = new int[aSamples.length];
		long theSum = 0;
		for ( int i = 0; i < aSamples.length; i++ ) {
			// Squares are summed in a long, and the sample leaving the window is subtracted once i
			// reaches the window length.
			theSum += (long) aSamples[i] * aSamples[i];
			if ( i >= aWindow ) {
				theSum -= (long) aSamples[i - aWindow] * aSamples[i - aWindow];
			}
			// Before the window fills, the mean is taken over the i + 1 samples seen so far.
			theResult[i] = (int) Math.round( Math.sqrt( theSum / (double) Math.min( i + 1, aWindow ) ) );
		}
		return theResult;
	}

	private static int[] movingToneAmplitude( int[] aSamples, int aSampleRate, double aToneFrequency, int aMinimumWindow ) {
		// The window spans 1 / min(tone, 200) seconds: 5 ms, or one tone period below 200 Hz.
		// Example: 8000 Hz and 700 Hz give 40 samples.
		final int theWindow = Math.max( aMinimumWindow, (int) Math.round( aSampleRate / Math.min( aToneFrequency, 200.0d ) ) );
		final double[] theInPhase = new double[theWindow];
		final double[] theQuadrature = new double[theWindow];
		final int[] theResult = new int[aSamples.length];
		final double thePhaseIncrement = 2.0d * Math.PI * aToneFrequency / aSampleRate;
		double theInPhaseSum = 0.0d;
		double theQuadratureSum = 0.0d;
		for ( int i = 0; i < aSamples.length; i++ ) {
			final int theIndex = i % theWindow;
			theInPhaseSum -= theInPhase[theIndex];
			theQuadratureSum -= theQuadrature[theIndex];
			// The phase is computed from the index each time, so it matches the streaming
			// oscillator's phase at the same frame count.
			final double thePhase = i * thePhaseIncrement;
			theInPhase[theIndex] = aSamples[i] * Math.cos( thePhase );
			theQuadrature[theIndex] = aSamples[i] * Math.sin( thePhase );
			theInPhaseSum += theInPhase[theIndex];
			theQuadratureSum += theQuadrature[theIndex];
			final int theLength = Math.min( i + 1, theWindow );
			// Same amplitude estimate as the streaming detector: twice the magnitude of the
			// averaged products.
			final double theAmplitude = 2.0d * Math.hypot( theInPhaseSum, theQuadratureSum ) / theLength;
			theResult[i] = (int) Math.round( theAmplitude );
		}
		return theResult;
	}

	/**
	 * Counts sign changes between adjacent samples where both are flagged active; a sinusoid
	 * changes sign twice per period, so frequency = crossings × rate / (2 × pairs). Example: a 700
	 * Hz tone at 8000 Hz gives about 0.175 crossings per pair.
	 */
	private static double toneFrequency( int[] aSamples, Envelope aEnvelope, int aSampleRate ) {
		long theActivePairs = 0;
		long theCrossings = 0;
		for ( int i = 1; i < aSamples.length; i++ ) {
			if ( aEnvelope._active[i] && aEnvelope._active[i - 1] ) {
				theActivePairs++;
				// A sample of exactly 0 is never the left side of a crossing, so a zero between
				// two signs is counted once.
				if ( ( aSamples[i - 1] < 0 && aSamples[i] >= 0 ) || ( aSamples[i - 1] > 0 && aSamples[i] <= 0 ) ) {
					theCrossings++;
				}
			}
		}
		// NaN marks the case with no adjacent active frames.
		return theActivePairs == 0 ? Double.NaN : ( theCrossings * (double) aSampleRate ) / ( 2.0d * theActivePairs );
	}

	private static List<Run> runs( boolean[] aActive ) {
		final List<Run> theResult = new ArrayList<>();
		if ( aActive.length == 0 ) {
			return theResult;
		}
		boolean isActive = aActive[0];
		int theOffset = 0;
		// The loop runs one past the end so the last run is flushed; the run lengths add up to the
		// array length.
		for ( int i = 1; i <= aActive.length; i++ ) {
			if ( i == aActive.length || aActive[i] != isActive ) {
				theResult.add( new Run( isActive, i - theOffset ) );
				if ( i < aActive.length ) {
					isActive = aActive[i];
					theOffset = i;
				}
			}
		}
		return theResult;
	}

	/**
	 * Works on a copy; runs shorter than aMaximumLength are absorbed into their neighbours, and a
	 * single run is left as is.
	 */
	private static List<Run> suppressGlitches( List<Run> aRuns, double aMaximumLength ) {
		final List<Run> theResult = new ArrayList<>( aRuns );
		// A short first run takes the state of the run after it; example: gap 30 then mark 500
		// with limit 60 becomes a mark of 530.
		while ( theResult.size() > 1 && theResult.get( 0 )._length < aMaximumLength ) {
			Run theFirst = theResult.remove( 0 );
			Run theNext = theResult.get( 0 );
			theResult.set( 0, new Run( theNext._active, theFirst._length + theNext._length ) );
		}
		// A short last run is folded into the run before it and takes that run's state.
		while ( theResult.size() > 1 && theResult.get( theResult.size() - 1 )._length < aMaximumLength ) {
			Run theLast = theResult.remove( theResult.size() - 1 );
			Run thePrevious = theResult.get( theResult.size() - 1 );
			theResult.set( theResult.size() - 1, new Run( thePrevious._active, thePrevious._length + theLast._length ) );
		}
		for ( int i = 1; i < theResult.size() - 1; ) {
			Run theRun = theResult.get( i );
			Run thePrevious = theResult.get( i - 1 );
			Run theNext = theResult.get( i + 1 );
			// A short interior run between two runs of the same state merges all three; mark 500,
			// gap 30, mark 480 with limit 60 becomes a mark of 1010.
			if ( theRun._length < aMaximumLength && thePrevious._active == theNext._active ) {
				theResult.set( i - 1, new Run( thePrevious._active, thePrevious._length + theRun._length + theNext._length ) );
				theResult.remove( i + 1 );
				theResult.remove( i );
				// Stepping back rechecks the merged run's position, since the run that now follows
				// it may itself be short.
				i = Math.max( 1, i - 1 );
			}
			else {
				i++;
			}
		}
		return theResult;
	}

	/**
	 * Trims leading and trailing inactive runs; the result is empty when no run is active.
	 */
	private static List<Run> signalRuns( List<Run> aRuns ) {
		int theFirst = 0;
		while ( theFirst < aRuns.size() && !aRuns.get( theFirst )._active ) {
			theFirst++;
		}
		int theLast = aRuns.size() - 1;
		while ( theLast >= theFirst && !aRuns.get( theLast )._active ) {
			theLast--;
		}
		return theFirst > theLast ? List.of() : new ArrayList<>( aRuns.subList( theFirst, theLast + 1 ) );
	}

	/**
	 * Each run, taken as each allowed unit count, proposes a dit length; candidates outside the
	 * speed range are skipped, and each proposal is scored over all runs by the mean relative
	 * error, capped at 1 per run. Returns null when no candidate lies in range.
	 */
	private static Fit fit( List<Run> aRuns, double aMinimumDitFrames, double aMaximumDitFrames ) {
		Fit theBest = null;
		for ( Run eCandidate : aRuns ) {
			final int[] theCandidateUnits = eCandidate._active ? new int[] { 1, 3 } : new int[] { 1, 3, 7 };
			for ( int eUnits : theCandidateUnits ) {
				final double theDitFrames = (double) eCandidate._length / eUnits;
				if ( theDitFrames < aMinimumDitFrames || theDitFrames > aMaximumDitFrames ) {
					continue;
				}
				double theError = 0.0d;
				for ( Run eRun : aRuns ) {
					final int[] theUnits = eRun._active ? new int[] { 1, 3 } : new int[] { 1, 3, 7 };
					final double theMeasuredUnits = eRun._length / theDitFrames;
					final int theNearest = nearestUnit( theMeasuredUnits, theUnits );
					// Capping keeps one wild run from pushing the confidence below 0, so
					// confidence stays in [0, 1].
					theError += Math.min( 1.0d, Math.abs( theMeasuredUnits - theNearest ) / theNearest );
				}
				// Example: mark 240, gap 240, mark 720 with a 240-frame dit gives errors 0, 0, 0
				// and confidence 1.0.
				final double theConfidence = 1.0d - theError / aRuns.size();
				// Strictly greater keeps the first candidate among equal scores.
				if ( theBest == null || theConfidence > theBest._confidence ) {
					theBest = new Fit( theDitFrames, theConfidence );
				}
			}
		}
		return theBest;
	}

	/**
	 * Ties go to the earlier entry, since only a strictly smaller distance replaces it: 2.0
	 * against {1, 3} gives 1.
	 */
	private static int nearestUnit( double aValue, int[] aUnits ) {
		int theResult = aUnits[0];
		for ( int eUnit : aUnits ) {
			if ( Math.abs( aValue - eUnit ) < Math.abs( aValue - theResult ) ) {
				theResult = eUnit;
			}
		}
		return theResult;
	}

	/**
	 * Only samples flagged active are ranked; example: 101 active samples at 0.95 give index 95 of
	 * the sorted magnitudes.
	 */
	private static int percentileAbsolute( int[] aSamples, boolean[] aActive, double aPercentile ) {
		final int[] theAbsolute = new int[aSamples.length];
		int theLength = 0;
		for ( int i = 0; i < aSamples.length; i++ ) {
			if ( aActive[i] ) {
				theAbsolute[theLength++] = Math.abs( aSamples[i] );
			}
		}
		Arrays.sort( theAbsolute, 0, theLength );
		return theAbsolute[(int) ( ( theLength - 1 ) * aPercentile )];
	}

	/**
	 * Active flag per mono frame plus the threshold that produced them.
	 */
	private static final class Envelope {

		private final boolean[] _active;
		private final int _threshold;

		private Envelope( boolean[] aActive, int aThreshold ) {
			_active = aActive;
			_threshold = aThreshold;
		}
	}

	/**
	 * A stretch of consecutive frames with the same active state; _length is in frames.
	 */
	private static final class Run {

		private final boolean _active;
		private final int _length;

		private Run( boolean isActive, int aLength ) {
			_active = isActive;
			_length = aLength;
		}
	}

	/**
	 * Best dit length in frames, possibly fractional, and its confidence in [0, 1].
	 */
	private static final class Fit {

		private final double _ditFrames;
		private final double _confidence;

		private Fit( double aDitFrames, double aConfidence ) {
			_ditFrames = aDitFrames;
			_confidence = aConfidence;
		}
	}
}
