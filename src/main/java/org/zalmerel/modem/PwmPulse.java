/*
 * Immutable pair of finite, positive durations in microseconds whose sum is the pulse length. The
 * constructors reject NaN, infinities, zero and negatives. Equality and hashing both compare the
 * two sections through Double.compare and Double.hashCode.
 */
package org.zalmerel.modem;

import java.io.Serializable;

/**
 * A PWM pulse made of two finite, positive sections given in microseconds.
 */
public final class PwmPulse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double _firstSectionMicros;

	private final double _secondSectionMicros;

	public PwmPulse( double aDurationMicros ) {
		// Halving can round a tiny positive duration to 0.0, which the two-argument constructor
		// then rejects; 2000 µs gives 1000 + 1000.
		this( aDurationMicros / 2.0d, aDurationMicros / 2.0d );
	}

	public PwmPulse( double aFirstSectionMicros, double aSecondSectionMicros ) {
		if ( !Double.isFinite( aFirstSectionMicros ) || aFirstSectionMicros <= 0.0d || !Double.isFinite( aSecondSectionMicros ) || aSecondSectionMicros <= 0.0d ) {
			throw new IllegalArgumentException( "Both pulse-section durations must be finite and positive." );
		}
		_firstSectionMicros = aFirstSectionMicros;
		_secondSectionMicros = aSecondSectionMicros;
	}

	public double getDurationMicros() {
		return _firstSectionMicros + _secondSectionMicros;
	}

	public double getFirstSectionMicros() {
		return _firstSectionMicros;
	}

	public double getSecondSectionMicros() {
		return _secondSectionMicros;
	}

	@Override
	public int hashCode() {
		int theResult = Double.hashCode( _firstSectionMicros );
		theResult = 31 * theResult + Double.hashCode( _secondSectionMicros );
		return theResult;
	}

	@Override
	public boolean equals( Object aObject ) {
		if ( this == aObject )
			return true;
		if ( aObject instanceof PwmPulse thePulse ) {
			// Because both constructors exclude NaN and zero, Double.compare here agrees with
			// numeric equality and matches the Double.hashCode values used in hashCode.
			return Double.compare( _firstSectionMicros, thePulse._firstSectionMicros ) == 0 && Double.compare( _secondSectionMicros, thePulse._secondSectionMicros ) == 0;
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [firstSectionMicros=" + _firstSectionMicros + ", secondSectionMicros=" + _secondSectionMicros + "]";
	}
}
