package org.zalmerel.modem.ext.c64;

import java.util.Objects;

import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseEdge;

/**
 * Immutable ROM pulse family for one validated C64 tape-header flavor.
 */
public final class C64RomTapeConfiguration implements C64RomTapeMetrics {

	private final PwmPulse _shortPulse;
	private final PwmPulse _mediumPulse;
	private final PwmPulse _longPulse;
	private final double _pulseTolerance;
	private final int _signalThreshold;
	private final PwmPulseEdge _pulseEdge;
	private final double _interBlockSilenceMicros;

	/**
	 * Every value is read once through the getters, so a Builder passed in can be changed or
	 * reused afterwards without affecting this instance.
	 */
	public C64RomTapeConfiguration( final C64RomTapeMetrics aMetrics ) {
		Objects.requireNonNull( aMetrics, "The C64 tape metrics must not be null." );
		_shortPulse = Objects.requireNonNull( aMetrics.getShortPulse(), "The short pulse must not be null." );
		_mediumPulse = Objects.requireNonNull( aMetrics.getMediumPulse(), "The medium pulse must not be null." );
		_longPulse = Objects.requireNonNull( aMetrics.getLongPulse(), "The long pulse must not be null." );
		_pulseTolerance = aMetrics.getPulseTolerance();
		_signalThreshold = aMetrics.getSignalThreshold();
		_pulseEdge = Objects.requireNonNull( aMetrics.getPulseEdge(), "The pulse edge must not be null." );
		_interBlockSilenceMicros = aMetrics.getInterBlockSilenceMicros();

		// Validation reads the fields, so it must run only after all seven have been assigned.
		validate();
	}

	/**
	 * Returns the short pulse.
	 *
	 * @return The short pulse.
	 */
	@Override
	public PwmPulse getShortPulse() {
		return _shortPulse;
	}

	/**
	 * Returns the medium pulse.
	 *
	 * @return The medium pulse.
	 */
	@Override
	public PwmPulse getMediumPulse() {
		return _mediumPulse;
	}

	/**
	 * Returns the marker pulse.
	 *
	 * @return The long pulse.
	 */
	@Override
	public PwmPulse getLongPulse() {
		return _longPulse;
	}

	/**
	 * Returns the relative pulse tolerance.
	 *
	 * @return The tolerance as fraction.
	 */
	@Override
	public double getPulseTolerance() {
		return _pulseTolerance;
	}

	/**
	 * Returns the minimum accepted signed 16-bit digitizer peak.
	 *
	 * @return The threshold.
	 */
	@Override
	public int getSignalThreshold() {
		return _signalThreshold;
	}

	/**
	 * Returns the edge that distinguishes pulse-width samples.
	 *
	 * @return The pulse edge.
	 */
	@Override
	public PwmPulseEdge getPulseEdge() {
		return _pulseEdge;
	}

	/**
	 * Returns the idle PWM silence between duplicated tape copies.
	 *
	 * @return The inter-block silence in microseconds.
	 */
	@Override
	public double getInterBlockSilenceMicros() {
		return _interBlockSilenceMicros;
	}

	/**
	 * Creates a builder initialized with default ROM metrics.
	 *
	 * @return The builder.
	 */
	public static Builder builder() {
		// The defaults come from the PAL ROM mode. orElseThrow fails with NoSuchElementException
		// if that mode offers no ROM metrics.
		return new Builder().withMetrics( C64TapeMode.ROM_PAL.getRomMetrics().orElseThrow() );
	}

	/**
	 * Creates a builder initialized with caller-supplied ROM metrics.
	 *
	 * @param aMetrics The initial metrics.
	 *
	 * @return The builder.
	 */
	public static Builder builder( final C64RomTapeMetrics aMetrics ) {
		return new Builder().withMetrics( aMetrics );
	}

	private void validate() {
		// The durations must strictly increase, so equal durations are rejected. For example, a
		// short and a medium pulse of 400 µs each fail.
		if ( _shortPulse.getDurationMicros() >= _mediumPulse.getDurationMicros() || _mediumPulse.getDurationMicros() >= _longPulse.getDurationMicros() ) {
			throw new IllegalArgumentException( "C64 tape pulses must be ordered from short through medium to long." );
		}
		// Allowed range is 0 to below 1. NaN and infinities are rejected explicitly, because NaN
		// would pass both comparisons. For example, 0.25 is accepted and 1.0 is not.
		if ( !Double.isFinite( _pulseTolerance ) || _pulseTolerance < 0 || _pulseTolerance >= 1 ) {
			throw new IllegalArgumentException( "The pulse tolerance must be finite, non-negative and below one." );
		}
		// Allowed range is 0 to 32766. Short.MAX_VALUE itself is excluded.
		if ( _signalThreshold < 0 || _signalThreshold >= Short.MAX_VALUE ) {
			throw new IllegalArgumentException( "The signal threshold must be non-negative and below the short PCM amplitude range." );
		}
		// Zero silence is allowed. NaN needs the isFinite check, because NaN < 0 is false.
		if ( !Double.isFinite( _interBlockSilenceMicros ) || _interBlockSilenceMicros < 0 ) {
			throw new IllegalArgumentException( "The inter-block silence must be finite and non-negative." );
		}
	}

	/**
	 * Fluent creator of validated C64 tape metrics.
	 */
	public static final class Builder implements C64RomTapeMetrics {

		/**
		 * Builder fields are neither null-checked nor range-checked. Every rule is enforced only
		 * when build() runs the constructor.
		 */
		private PwmPulse _shortPulse;
		private PwmPulse _mediumPulse;
		private PwmPulse _longPulse;
		private double _pulseTolerance;
		private int _signalThreshold;
		private PwmPulseEdge _pulseEdge;
		private double _interBlockSilenceMicros;

		private Builder() {}

		/**
		 * Returns the short pulse.
		 *
		 * @return The short pulse.
		 */
		@Override
		public PwmPulse getShortPulse() {
			return _shortPulse;
		}

		public Builder withShortPulse( final PwmPulse aPulse ) {
			_shortPulse = aPulse;
			return this;
		}

		/**
		 * Returns the medium pulse.
		 *
		 * @return The medium pulse.
		 */
		@Override
		public PwmPulse getMediumPulse() {
			return _mediumPulse;
		}

		public Builder withMediumPulse( final PwmPulse aPulse ) {
			_mediumPulse = aPulse;
			return this;
		}

		/**
		 * Returns the marker pulse.
		 *
		 * @return The long pulse.
		 */
		@Override
		public PwmPulse getLongPulse() {
			return _longPulse;
		}

		public Builder withLongPulse( final PwmPulse aPulse ) {
			_longPulse = aPulse;
			return this;
		}

		/**
		 * Returns the relative pulse tolerance.
		 *
		 * @return The tolerance as fraction.
		 */
		@Override
		public double getPulseTolerance() {
			return _pulseTolerance;
		}

		public Builder withPulseTolerance( final double aTolerance ) {
			_pulseTolerance = aTolerance;
			return this;
		}

		/**
		 * Returns the minimum accepted signed 16-bit digitizer peak.
		 *
		 * @return The threshold.
		 */
		@Override
		public int getSignalThreshold() {
			return _signalThreshold;
		}

		public Builder withSignalThreshold( final int aThreshold ) {
			_signalThreshold = aThreshold;
			return this;
		}

		/**
		 * Returns the edge that distinguishes pulse-width samples.
		 *
		 * @return The pulse edge.
		 */
		@Override
		public PwmPulseEdge getPulseEdge() {
			return _pulseEdge;
		}

		public Builder withPulseEdge( final PwmPulseEdge aPulseEdge ) {
			_pulseEdge = aPulseEdge;
			return this;
		}

		/**
		 * Returns the idle PWM silence between duplicated tape copies.
		 *
		 * @return The inter-block silence in microseconds.
		 */
		@Override
		public double getInterBlockSilenceMicros() {
			return _interBlockSilenceMicros;
		}

		public Builder withInterBlockSilenceMicros( final double aSilenceMicros ) {
			_interBlockSilenceMicros = aSilenceMicros;
			return this;
		}

		/**
		 * Replaces all metrics at once.
		 *
		 * @param aMetrics The metrics.
		 *
		 * @return This builder.
		 */
		public Builder withMetrics( final C64RomTapeMetrics aMetrics ) {
			// Only the metrics object itself must be non-null. Null members are copied as they are
			// and are rejected later, at build().
			Objects.requireNonNull( aMetrics, "The C64 tape metrics must not be null." );
			_shortPulse = aMetrics.getShortPulse();
			_mediumPulse = aMetrics.getMediumPulse();
			_longPulse = aMetrics.getLongPulse();
			_pulseTolerance = aMetrics.getPulseTolerance();
			_signalThreshold = aMetrics.getSignalThreshold();
			_pulseEdge = aMetrics.getPulseEdge();
			_interBlockSilenceMicros = aMetrics.getInterBlockSilenceMicros();
			return this;
		}

		/**
		 * Creates validated C64 tape metrics.
		 *
		 * @return The configuration.
		 */
		public C64RomTapeConfiguration build() {
			// The builder hands itself to the constructor as the metrics source. Each build()
			// therefore snapshots the current values, and the builder stays usable.
			return new C64RomTapeConfiguration( this );
		}
	}
}
