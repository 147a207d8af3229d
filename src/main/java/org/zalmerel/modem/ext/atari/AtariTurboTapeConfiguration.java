/*
 * Copies any AtariTurboTapeMetrics into final fields and checks them, so the turbo pulse encoder
 * and block decoder read fixed values. The nested Builder starts from existing metrics, such as a
 * mode's preset, and lets callers override the pulses, the tolerance, the threshold and the edge.
 * Because the Builder is itself metrics, passing it to the constructor is what checks and freezes
 * the result.
 */
package org.zalmerel.modem.ext.atari;

import java.util.Objects;
import java.util.Optional;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseEdge;

/**
 * Immutable pulse configuration for the Atari turbo tape modes.
 */
public final class AtariTurboTapeConfiguration implements AtariTurboTapeMetrics {

	private final PwmPulse _narrowPulse;
	private final PwmPulse _widePulse;
	private final PwmPulse _pilotPulse;
	private final PwmPulse _synchronizationPulse;
	private final Optional<PwmPulse> _stopPulse;
	private final BinaryPwmMetrics.BitOrder _bitOrder;
	/**
	 * Relative pulse tolerance, in [0, 1) once construction succeeds.
	 */
	private final double _pulseTolerance;
	private final int _signalThreshold;
	private final PwmPulseEdge _pulseEdge;

	/**
	 * Copies every value once, so later changes to a builder passed here do not reach this
	 * instance.
	 */
	public AtariTurboTapeConfiguration( AtariTurboTapeMetrics aMetrics ) {
		Objects.requireNonNull( aMetrics, "The Atari turbo metrics must not be null." );
		// The checks run in field order, so the first null found is the one reported.
		_narrowPulse = Objects.requireNonNull( aMetrics.getNarrowPulse(), "The narrow pulse must not be null." );
		_widePulse = Objects.requireNonNull( aMetrics.getWidePulse(), "The wide pulse must not be null." );
		_pilotPulse = Objects.requireNonNull( aMetrics.getPilotPulse(), "The pilot pulse must not be null." );
		_synchronizationPulse = Objects.requireNonNull( aMetrics.getSynchronizationPulse(), "The synchronization pulse must not be null." );
		// The Optional itself must not be null; an empty one means the mode has no stop pulse.
		_stopPulse = Objects.requireNonNull( aMetrics.getStopPulse(), "The optional stop pulse must not be null." );
		_bitOrder = Objects.requireNonNull( aMetrics.getBitOrder(), "The bit order must not be null." );
		// Primitive values are read without null checks; their ranges are tested below.
		_pulseTolerance = aMetrics.getPulseTolerance();
		_signalThreshold = aMetrics.getSignalThreshold();
		_pulseEdge = Objects.requireNonNull( aMetrics.getPulseEdge(), "The pulse edge must not be null." );
		// The narrow pulse must be strictly shorter than the wide one, the tolerance in [0, 1) and
		// the threshold in 0..32766. NaN fails the finiteness check.
		if ( _narrowPulse.getDurationMicros() >= _widePulse.getDurationMicros() || !Double.isFinite( _pulseTolerance ) || _pulseTolerance < 0 || _pulseTolerance >= 1 || _signalThreshold < 0 || _signalThreshold >= Short.MAX_VALUE ) {
			// Only narrow is compared against wide. Pilot, sync and stop durations are not checked
			// against the bit pulses or each other, so a builder can make them overlap. A narrow
			// pulse of 320 with a wide one of 320 fails here, as does a tolerance of exactly 1.
			throw new IllegalArgumentException( "Invalid Atari turbo tape metrics." );
		}
	}

	@Override
	public PwmPulse getNarrowPulse() {
		return _narrowPulse;
	}

	@Override
	public PwmPulse getWidePulse() {
		return _widePulse;
	}

	@Override
	public PwmPulse getPilotPulse() {
		return _pilotPulse;
	}

	@Override
	public PwmPulse getSynchronizationPulse() {
		return _synchronizationPulse;
	}

	@Override
	public Optional<PwmPulse> getStopPulse() {
		// Empty for Turbo 2000. The block decoder checks isPresent before matching it, while
		// AtariTurboPulseEncoder calls orElseThrow when asked for a stop pulse.
		return _stopPulse;
	}

	@Override
	public BinaryPwmMetrics.BitOrder getBitOrder() {
		// The block decoder shifts left per bit for MSB_FIRST; otherwise it ORs each bit in at the
		// current bit count.
		return _bitOrder;
	}

	@Override
	public double getPulseTolerance() {
		return _pulseTolerance;
	}

	@Override
	public int getSignalThreshold() {
		return _signalThreshold;
	}

	@Override
	public PwmPulseEdge getPulseEdge() {
		return _pulseEdge;
	}

	/**
	 * Starts a builder from the given metrics, e.g. a mode's defaults.
	 */
	public static Builder builder( AtariTurboTapeMetrics aMetrics ) {
		// Only the source itself is checked here; its values are copied without checks.
		return new Builder( Objects.requireNonNull( aMetrics, "The Atari turbo metrics must not be null." ) );
	}

	/**
	 * Mutable holder; nothing is checked until a configuration copies it. The bit order has no
	 * setter, so it keeps the value it started from.
	 */
	public static final class Builder implements AtariTurboTapeMetrics {

		private PwmPulse _narrowPulse;
		private PwmPulse _widePulse;
		private PwmPulse _pilotPulse;
		private PwmPulse _synchronizationPulse;
		private PwmPulse _stopPulse;
		private final BinaryPwmMetrics.BitOrder _bitOrder;
		private double _pulseTolerance;
		private int _signalThreshold;
		private PwmPulseEdge _pulseEdge;

		/**
		 * No value is checked here, so a null or an out-of-range value from the source surfaces
		 * only when a configuration copies this builder.
		 */
		private Builder( AtariTurboTapeMetrics aMetrics ) {
			_narrowPulse = aMetrics.getNarrowPulse();
			_widePulse = aMetrics.getWidePulse();
			_pilotPulse = aMetrics.getPilotPulse();
			_synchronizationPulse = aMetrics.getSynchronizationPulse();
			// An absent stop pulse is held as null, the same state withStopPulse(null) produces.
			_stopPulse = aMetrics.getStopPulse().orElse( null );
			_bitOrder = aMetrics.getBitOrder();
			_pulseTolerance = aMetrics.getPulseTolerance();
			_signalThreshold = aMetrics.getSignalThreshold();
			_pulseEdge = aMetrics.getPulseEdge();
		}

		@Override
		public PwmPulse getNarrowPulse() {
			return _narrowPulse;
		}

		/**
		 * Not compared against the wide pulse until a configuration is built.
		 */
		public Builder withNarrowPulse( PwmPulse aPulse ) {
			_narrowPulse = aPulse;
			return this;
		}

		@Override
		public PwmPulse getWidePulse() {
			return _widePulse;
		}

		public Builder withWidePulse( PwmPulse aPulse ) {
			_widePulse = aPulse;
			return this;
		}

		@Override
		public PwmPulse getPilotPulse() {
			return _pilotPulse;
		}

		public Builder withPilotPulse( PwmPulse aPulse ) {
			_pilotPulse = aPulse;
			return this;
		}

		@Override
		public PwmPulse getSynchronizationPulse() {
			return _synchronizationPulse;
		}

		public Builder withSynchronizationPulse( PwmPulse aPulse ) {
			_synchronizationPulse = aPulse;
			return this;
		}

		/**
		 * A null stop pulse removes it.
		 */
		@Override
		public Optional<PwmPulse> getStopPulse() {
			return Optional.ofNullable( _stopPulse );
		}

		public Builder withStopPulse( PwmPulse aPulse ) {
			// Null is allowed and means no stop pulse.
			_stopPulse = aPulse;
			return this;
		}

		@Override
		public BinaryPwmMetrics.BitOrder getBitOrder() {
			return _bitOrder;
		}

		@Override
		public double getPulseTolerance() {
			return _pulseTolerance;
		}

		public Builder withPulseTolerance( double aPulseTolerance ) {
			// NaN, negative values and values of 1 or more are accepted here and rejected only by
			// the configuration constructor.
			_pulseTolerance = aPulseTolerance;
			return this;
		}

		@Override
		public int getSignalThreshold() {
			return _signalThreshold;
		}

		public Builder withSignalThreshold( int aSignalThreshold ) {
			// Values outside 0..32766 are accepted here and rejected by the configuration
			// constructor.
			_signalThreshold = aSignalThreshold;
			return this;
		}

		@Override
		public PwmPulseEdge getPulseEdge() {
			return _pulseEdge;
		}

		public Builder withPulseEdge( PwmPulseEdge aPulseEdge ) {
			// Null is accepted here but rejected when a configuration copies the builder.
			_pulseEdge = aPulseEdge;
			return this;
		}
	}
}
