package org.zalmerel.modem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Searches for an FSK modem synchronization prefix supplied by the caller.
 */
public final class FskModemSynchronizer {

	// /////////////////////////////////////////////////////////////////////////
	// Fields:
	// /////////////////////////////////////////////////////////////////////////

	private final FskModemConfiguration _metrics;
	private final boolean[] _bits;
	private final int[] _transitions;
	private final double _tolerance;
	private final int _markBits;
	private final int _window;
	private final int _step;
	private final FskCarrier _low;

	private final FskCarrier _high;

	// /////////////////////////////////////////////////////////////////////////
	// Constructors:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Creates the finite synchronization search.
	 *
	 * @param aMetrics The modem metrics.
	 * @param aPrefix The synchronization prefix.
	 * @param aMarkBits The number of carrier mark bits required before the
	 *        prefix.
	 * @param aTolerance The maximum relative baud-rate and frequency deviation.
	 */
	public FskModemSynchronizer( FskModemMetrics aMetrics, byte[] aPrefix, int aMarkBits, double aTolerance ) {
		_metrics = new FskModemConfiguration( aMetrics );
		Objects.requireNonNull( aPrefix, "The synchronization prefix must not be null." );
		// Prefix of 2..32 bytes, 1..100 mark bits and a finite tolerance in (0, 0.25] are the only
		// accepted inputs; anything else fails here, before any field is set.
		if ( aPrefix.length < 2 || aPrefix.length > 32 || aMarkBits < 1 || aMarkBits > 100 || !Double.isFinite( aTolerance ) || aTolerance <= 0 || aTolerance > 0.25 ) {
			throw new IllegalArgumentException( "Expected 2..32 prefix bytes, 1..100 mark bits and a tolerance in (0, 0.25]." );
		}
		// measureFrequency searches up to the higher frequency times (1 + tolerance), so that top
		// frequency must stay below half the sample rate.
		if ( _metrics.getHigherFrequency() * ( 1 + aTolerance ) >= _metrics.getSampleRate() / 2d ) {
			throw new IllegalArgumentException( "The frequency search range must remain below Nyquist." );
		}
		_tolerance = aTolerance;
		_markBits = aMarkBits;
		// Caps the worst-case span (framed prefix, mark bits, 8 spare bits) at the slowest allowed
		// baud. For example, 4 bytes, 10 mark bits, 40 samples per bit and tolerance 0.2 give (40
		// + 10 + 8) * 40 / 0.8 = 2900 samples.
		if ( ( aPrefix.length * 10 + aMarkBits + 8 ) * _metrics.toSamplesPerBit() / ( 1 - aTolerance ) > 0x1_00_0000 ) {
			throw new IllegalArgumentException( "The requested synchronization window exceeds 16 million mono samples." );
		}
		// Each prefix byte is framed by a start bit (0) and a stop bit (1), giving ten bits per byte:
		_bits = new boolean[aPrefix.length * 10];
		final List<Integer> theTransitions = new ArrayList<>();
		// Starts as mark, so the first start bit always yields a transition at index 0, which
		// synchronize uses as the detected edge.
		boolean isPrevious = true;
		for ( int i = 0; i < _bits.length; i++ ) {
			final int theBit = i % 10;
			// Index 0 is the start bit (0), 9 the stop bit (1), and 1..8 the data bits, least
			// significant first. For example, byte 0x01 gives 0,1,0,0,0,0,0,0,0,1.
			_bits[i] = theBit == 9 || theBit > 0 && ( aPrefix[i / 10] & 0xFF & ( 1 << theBit - 1 ) ) != 0;
			if ( _bits[i] != isPrevious ) {
				theTransitions.add( i );
			}
			isPrevious = _bits[i];
		}
		// The least-squares fit and the spacing checks need many distinct edges. Eight is the
		// minimum enforced here.
		if ( theTransitions.size() < 8 ) {
			throw new IllegalArgumentException( "The prefix must provide at least eight transitions for timing acquisition." );
		}
		_transitions = theTransitions.stream().mapToInt( Integer::intValue ).toArray();
		// Half a bit, at least 4 samples. With 40 samples per bit, the window is 20 and the step
		// 5.
		_window = Math.max( 4, (int) ( _metrics.toSamplesPerBit() / 2d ) );
		_step = Math.max( 1, _window / 4 );
		_low = new FskCarrier( _window, _metrics.getLowerFrequency(), _metrics.getSampleRate() );
		_high = new FskCarrier( _window, _metrics.getHigherFrequency(), _metrics.getSampleRate() );
	}

	// /////////////////////////////////////////////////////////////////////////
	// Methods:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The number of samples required ahead of a candidate start for prefix
	 * acquisition.
	 *
	 * @return The look-ahead in samples.
	 */
	public int getLookAheadSamples() {
		// The prefix plus two bits at the slowest allowed baud, plus one window so the last
		// contrast read stays inside.
		return (int) Math.ceil( ( _bits.length + 2 ) * _metrics.toSamplesPerBit() / ( 1 - _tolerance ) ) + _window;
	}

	/**
	 * The number of samples retained before a candidate synchronization start,
	 * covering the mark bits plus two bits and one analysis window.
	 *
	 * @return The number of historic samples required for synchronization.
	 */
	public int getHistorySamples() {
		// Not stretched by the tolerance, unlike the look-ahead.
		return (int) Math.ceil( ( _markBits + 2 ) * _metrics.toSamplesPerBit() ) + _window;
	}

	/**
	 * Finds the leading prefix within the supplied region.
	 *
	 * @param aSamples The mono sample buffer.
	 * @param aOffset The first sample index.
	 * @param aLength The number of available samples.
	 *
	 * @return The synchronization or null.
	 */
	public FskSynchronization findSynchronization( short[] aSamples, int aOffset, int aLength ) {
		// Scan for a falling contrast edge (mark to start bit) following a sufficiently long mark and try to
		// synchronize on the prefix from there.
		Objects.checkFromIndexSize( aOffset, aLength, aSamples.length );
		final int theEnd = aOffset + aLength;
		double thePrevious = 0;
		int thePreviousPointer = aOffset;
		int theMarkStart = aOffset;
		// Returns null without scanning when fewer than getLookAheadSamples() samples are
		// available.
		for ( int ePointer = aOffset; ePointer <= theEnd - getLookAheadSamples(); ePointer += _step ) {
			final double theContrast = contrast( aSamples, ePointer, _low, _high );
			// Zero means silence or no carrier match. A gap longer than one window restarts the
			// mark run, so no falling edge is interpolated across it.
			if ( theContrast == 0 ) {
				if ( ePointer - thePreviousPointer > _window ) {
					thePrevious = 0;
					theMarkStart = ePointer;
				}
			}
			else {
				// A falling edge (positive to negative) counts only after at least the configured
				// mark bits of uninterrupted mark.
				if ( theContrast < 0 && thePrevious > 0 && ePointer - theMarkStart >= _markBits * _metrics.toSamplesPerBit() ) {
					// Linear interpolation of the zero crossing gives the edge position:
					final double theStart = thePreviousPointer + _window / 2d + ( ePointer - thePreviousPointer ) * thePrevious / ( thePrevious - theContrast );
					final FskSynchronization theResult = synchronize( aSamples, theStart, theEnd );
					if ( theResult != null ) {
						return theResult;
					}
				}
				// Any space reading restarts the mark run.
				if ( theContrast <= 0 ) {
					theMarkStart = ePointer;
				}
				thePrevious = theContrast;
				thePreviousPointer = ePointer;
			}
		}
		return null;
	}

	private FskSynchronization synchronize( short[] aSamples, double aStart, int aEnd ) {
		// Track the contrast zero crossings following the start edge, rejecting edges whose spacing does not match
		// the expected bit length:
		final double[] theEdges = new double[_transitions.length];
		theEdges[0] = aStart;
		int theNext = 1;
		// The contrast at pointer p describes the window centred at p + window/2, so this starts
		// one step past the detected edge.
		int thePreviousPointer = Math.max( 0, (int) aStart - _window / 2 + _step );
		double thePrevious = contrast( aSamples, thePreviousPointer, _low, _high );
		// Bounded by the buffer end minus one window, so every contrast read stays in range.
		final int theLastPointer = Math.min( aEnd - _window, (int) Math.ceil( aStart + getLookAheadSamples() ) );
		for ( int ePointer = thePreviousPointer + _step; ePointer <= theLastPointer && theNext < theEdges.length; ePointer += _step ) {
			final double theContrast = contrast( aSamples, ePointer, _low, _high );
			if ( theContrast != 0 ) {
				if ( theContrast * thePrevious < 0 ) {
					final double theEdge = thePreviousPointer + _window / 2d + ( ePointer - thePreviousPointer ) * thePrevious / ( thePrevious - theContrast );
					final double theSpacing = (theEdge - theEdges[theNext - 1]) / (_transitions[theNext] - _transitions[theNext - 1]);
					// Accepts spacings per bit from 0.8 times the fastest up to 1.2 times the
					// slowest allowed bit. With 40 samples per bit and tolerance 0.1, that is
					// about 29.1 to 53.3 samples.
					if ( theSpacing < _metrics.toSamplesPerBit() / (1 + _tolerance) * 0.8 || theSpacing > _metrics.toSamplesPerBit() / (1 - _tolerance) * 1.2 ) {
						return null;
					}
					theEdges[theNext++] = theEdge;
				}
				thePrevious = theContrast;
				thePreviousPointer = ePointer;
			}
		}
		// Every prefix transition must be found, or there is no synchronization.
		if ( theNext != theEdges.length ) {
			return null;
		}
		double[] theTiming = fit( theEdges );
		final double theLowFrequency = measureFrequency( aSamples, theTiming, false, _metrics.getLowerFrequency() );
		final double theHighFrequency = measureFrequency( aSamples, theTiming, true, _metrics.getHigherFrequency() );
		if ( theLowFrequency >= theHighFrequency ) {
			return null;
		}
		// Refine each edge sample by sample within a quarter bit, using carriers tuned to the measured frequencies:
		final FskCarrier theLow = new FskCarrier( _window, theLowFrequency, _metrics.getSampleRate() );
		final FskCarrier theHigh = new FskCarrier( _window, theHighFrequency, _metrics.getSampleRate() );
		for ( int i = 0; i < theEdges.length; i++ ) {
			// Searches within a quarter of the fitted bit on both sides of the coarse edge. If no
			// matching crossing is found, the coarse edge is kept.
			final int theFirst = Math.max( 0, (int) ( theEdges[i] - _window / 2d - theTiming[1] / 4 ) );
			final int theLast = Math.min( aEnd - _window, (int) ( theEdges[i] - _window / 2d + theTiming[1] / 4 ) );
			double thePreviousValue = contrast( aSamples, theFirst, theLow, theHigh );
			int thePreviousIndex = theFirst;
			for ( int ePointer = theFirst + 1; ePointer <= theLast; ePointer++ ) {
				final double theValue = contrast( aSamples, ePointer, theLow, theHigh );
				if ( theValue != 0 ) {
					// Only a crossing in the direction of the expected transition counts. A
					// positive value after the crossing must mean the bit there is high.
					if ( theValue * thePreviousValue < 0 && theValue > 0 == _bits[_transitions[i]] ) {
						theEdges[i] = thePreviousIndex + _window / 2d + ( ePointer - thePreviousIndex ) * thePreviousValue / ( thePreviousValue - theValue );
						break;
					}
					thePreviousValue = theValue;
					thePreviousIndex = ePointer;
				}
			}
		}
		theTiming = fit( theEdges );
		final double theBaud = _metrics.getSampleRate() / theTiming[1];
		// A zero fitted bit length gives an infinite baud, which is rejected here along with any
		// baud rate off by more than the tolerance.
		if ( !Double.isFinite( theBaud ) || Math.abs( theBaud / _metrics.getBaudRate() - 1 ) > _tolerance ) {
			return null;
		}
		for ( int i = 0; i < theEdges.length; i++ ) {
			// Each refined edge must lie within 0.2 bit of the fitted line.
			if ( Math.abs( theEdges[i] - theTiming[0] - _transitions[i] * theTiming[1] ) > theTiming[1] * 0.2 ) {
				return null;
			}
		}
		// Every bit of the prefix must be confirmed at the center of its fitted bit cell:
		for ( int i = 0; i < _bits.length; i++ ) {
			final int theOffset = (int) Math.round( theTiming[0] + ( i + 0.5 ) * theTiming[1] - _window / 2d );
			if ( theOffset < 0 || theOffset + _window > aEnd ) {
				return null;
			}
			final double theContrast = contrast( aSamples, theOffset, theLow, theHigh );
			if ( theContrast == 0 || theContrast > 0 != _bits[i] ) {
				return null;
			}
		}
		// Measured baud and frequencies replace the nominal ones, and the format is fixed to MONO
		// and SHORT.
		final FskModemConfiguration theConfiguration = FskModemConfiguration.builder()
																			.withMetrics( _metrics )
																			.withChannelSelector( ChannelSelector.MONO )
																			.withModulationFormat( ModulationFormat.SHORT )
																			.withBaudRate( theBaud )
																			.withLowerFrequency( theLowFrequency )
																			.withHigherFrequency( theHighFrequency )
																			.build();
		// The offset is the fitted start of the first start bit, as an absolute fractional index
		// into aSamples, not relative to aOffset.
		return new FskSynchronization( theTiming[0], theConfiguration );
	}

	/**
	 * Returns offset and slope. For example, edges 100, 140, 180 at transitions 0, 1, 2 give
	 * offset 100 and 40 samples per bit. The denominator is never zero, since the transitions are
	 * at least eight distinct indices.
	 */
	private double[] fit( double[] aEdges ) {
		// Linear least squares of the edge positions over the transition indices, returning the offset and the
		// samples per bit:
		double theX = 0;
		double theY = 0;
		double theXX = 0;
		double theXY = 0;
		for ( int i = 0; i < aEdges.length; i++ ) {
			theX += _transitions[i];
			theY += aEdges[i];
			theXX += _transitions[i] * _transitions[i];
			theXY += _transitions[i] * aEdges[i];
		}
		final double theSlope = ( aEdges.length * theXY - theX * theY ) / ( aEdges.length * theXX - theX * theX );
		return new double[] { ( theY - theSlope * theX ) / aEdges.length, theSlope };
	}

	/**
	 * Searches in two passes: 20 Hz steps across nominal ± tolerance, then 1 Hz steps within ±20
	 * Hz of the best. Each candidate is scored over the bit centres of the requested level, using
	 * windows of 0.6 bit.
	 */
	private double measureFrequency( short[] aSamples, double[] aTiming, boolean isHigh, double aNominal ) {
		final int theLength = Math.max( 4, (int) ( aTiming[1] * 0.6 ) );
		double theFrequency = aNominal;
		double theMaximum = -1;
		final double theMinimum = aNominal * ( 1 - _tolerance );
		final double theLimit = aNominal * ( 1 + _tolerance );
		for ( int ePass = 0; ePass < 2; ePass++ ) {
			final double theStep = ePass == 0 ? 20 : 1;
			final double theFirst = ePass == 0 ? theMinimum : Math.max( theMinimum, theFrequency - 20 );
			final double theLast = ePass == 0 ? theLimit : Math.min( theLimit, theFrequency + 20 );
			for ( double eFrequency = theFirst; eFrequency <= theLast; eFrequency += theStep ) {
				final FskCarrier theCarrier = new FskCarrier( theLength, eFrequency, _metrics.getSampleRate() );
				double theScore = 0;
				for ( int i = 0; i < _bits.length; i++ ) {
					if ( _bits[i] == isHigh ) {
						final int theOffset = (int) Math.round( aTiming[0] + ( i + 0.5 ) * aTiming[1] - theLength / 2d );
						if ( theOffset < 0 || theOffset + theLength > aSamples.length ) {
							// If any bit window falls outside aSamples, the nominal frequency is
							// returned unmeasured.
							return aNominal;
						}
						theScore += theCarrier.toCorrelation( aSamples, theOffset );
					}
				}
				if ( theScore > theMaximum ) {
					theMaximum = theScore;
					theFrequency = eFrequency;
				}
			}
		}
		return theFrequency;
	}

	/**
	 * Positive when the higher carrier correlates more strongly, negative when the lower one does.
	 * Zero, which callers treat as no decision, for silence or when neither carrier reaches the
	 * minimum correlation.
	 */
	private double contrast( short[] aSamples, int aOffset, FskCarrier aLow, FskCarrier aHigh ) {
		double theEnergy = 0;
		for ( int i = 0; i < _window; i++ ) {
			// Accumulated in double so the sum over the window cannot overflow.
			theEnergy += (double) aSamples[aOffset + i] * aSamples[aOffset + i];
		}
		// Compares mean square energy against the squared silence threshold.
		if ( theEnergy <= (double) _metrics.getSilenceThreshold() * _metrics.getSilenceThreshold() * _window ) {
			return 0;
		}
		final double theLow = aLow.toCorrelation( aSamples, aOffset );
		final double theHigh = aHigh.toCorrelation( aSamples, aOffset );
		return Math.max( theLow, theHigh ) < _metrics.toMinimumFrequencyCorrelation() ? 0 : theHigh - theLow;
	}
}
