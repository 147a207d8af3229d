/*
 * Holds a checked, immutable set of Atari tape settings: tape mode, PCM sample rate, channel
 * selection, and FSK or turbo metrics. The constructor copies any AtariTapeMetrics into private
 * fields, wrapping FSK values in the nested FskMetrics, which range-checks them, and turbo values
 * in an AtariTurboTapeConfiguration. It then calls validate() to check that the metrics fit the
 * mode. The mutable Builder also implements AtariTapeMetrics, so build() hands the builder itself
 * to that constructor. Corner-value setters edit a nested FskBuilder or turbo builder in place,
 * and nothing is checked until build().
 */
package org.zalmerel.modem.ext.atari;

import java.util.Objects;
import java.util.Optional;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.FrequencyThreshold;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseEdge;

/**
 * Configuration facts owned by the Atari tape runtime. Values supplied through
 * this information object are defensively copied into a runtime configuration
 * so later caller-side mutations cannot influence an encoder or decoder.
 */
public final class AtariTapeConfiguration implements AtariTapeMetrics {

	private final AtariTapeMode _tapeMode;
	private final int _sampleRate;
	private final ChannelSelector _channelSelector;
	/**
	 * After construction, validate() has ensured that ATARI_FSK has only _fskMetrics set and that
	 * both PWM modes have only _turboMetrics set.
	 */
	private final FskMetrics _fskMetrics;
	private final AtariTurboTapeConfiguration _turboMetrics;

	public AtariTapeConfiguration( final AtariTapeMetrics aMetrics ) {
		Objects.requireNonNull( aMetrics, "The Atari tape metrics must not be null." );
		_tapeMode = Objects.requireNonNull( aMetrics.getTapeMode(), "The Atari tape mode must not be null." );
		_sampleRate = aMetrics.getSampleRate();
		_channelSelector = Objects.requireNonNull( aMetrics.getChannelSelector(), "The channel selection must not be null." );
		// An absent metric set must be an empty Optional, not null; a null Optional fails here
		// with a NullPointerException before anything is copied.
		final Optional<AtariFskTapeMetrics> theFskMetrics = Objects.requireNonNull( aMetrics.getFskMetrics(), "The optional FSK metrics must not be null." );
		final Optional<AtariTurboTapeMetrics> theTurboMetrics = Objects.requireNonNull( aMetrics.getTurboMetrics(), "The optional turbo metrics must not be null." );
		// FSK range errors surface from the FskMetrics constructor during this copy, before the
		// mode check in validate() runs.
		_fskMetrics = theFskMetrics.isPresent() ? new FskMetrics( theFskMetrics.orElseThrow() ) : null;
		_turboMetrics = theTurboMetrics.isPresent() ? new AtariTurboTapeConfiguration( theTurboMetrics.orElseThrow() ) : null;
		// Runs last because it reads every field assigned above.
		validate();
	}

	@Override
	public AtariTapeMode getTapeMode() {
		return _tapeMode;
	}

	@Override
	public int getSampleRate() {
		return _sampleRate;
	}

	@Override
	public ChannelSelector getChannelSelector() {
		return _channelSelector;
	}

	@Override
	public Optional<AtariFskTapeMetrics> getFskMetrics() {
		// The wrapped object is the internal FskMetrics copy, not the object originally passed in.
		return Optional.ofNullable( _fskMetrics );
	}

	@Override
	public Optional<AtariTurboTapeMetrics> getTurboMetrics() {
		return Optional.ofNullable( _turboMetrics );
	}

	public static Builder builder() {
		// The no-argument factory starts from ATARI_FSK, so the builder is preloaded with that
		// mode's sample rate, channel selector and FSK metrics.
		return new Builder().withTapeMode( AtariTapeMode.ATARI_FSK );
	}

	public static Builder builder( final AtariTapeMode aTapeMode ) {
		return new Builder().withTapeMode( aTapeMode );
	}

	public static Builder builder( final AtariTapeMetrics aMetrics ) {
		// Unlike the mode-based factories, this takes every value from aMetrics as it is,
		// including a 0 sample rate or a null channel selector, with no mode defaults filled in;
		// build() then rejects both.
		return new Builder().withMetrics( aMetrics );
	}

	private void validate() {
		// A rate of 0, which the Builder treats as unset, is rejected here along with negative
		// rates.
		if ( _sampleRate <= 0 ) {
			throw new IllegalArgumentException( "The PCM sampling rate must be positive." );
		}
		switch ( _tapeMode ) {
		case ATARI_FSK -> {
			// Example: ATARI_FSK with only turbo metrics, or with both metric sets, fails here.
			if ( _fskMetrics == null || _turboMetrics != null ) {
				throw new IllegalArgumentException( "The Atari FSK mode requires FSK metrics and no turbo metrics." );
			}
		}
		case TURBO_2000 -> {
			// Both PWM modes need turbo metrics and no FSK metrics, and they differ in bit order
			// and stop pulse. For example, LSB-first metrics under TURBO_2000 fail even if every
			// pulse is valid.
			if ( _fskMetrics != null || _turboMetrics == null || _turboMetrics.getBitOrder() != BinaryPwmMetrics.BitOrder.MSB_FIRST || _turboMetrics.getStopPulse().isPresent() ) {
				throw new IllegalArgumentException( "Turbo 2000 requires MSB-first turbo metrics without a stop pulse." );
			}
		}
		case ATARI_SUPER_TURBO -> {
			// Super Turbo is the mirror case: LSB-first with a stop pulse present, so an absent
			// stop pulse fails the isEmpty() test.
			if ( _fskMetrics != null || _turboMetrics == null || _turboMetrics.getBitOrder() != BinaryPwmMetrics.BitOrder.LSB_FIRST || _turboMetrics.getStopPulse().isEmpty() ) {
				throw new IllegalArgumentException( "Atari Super Turbo requires LSB-first turbo metrics with a stop pulse." );
			}
		}
		default -> {
			// Every tape mode is explicitly covered above.
		}
		}
	}

	/**
	 * Immutable FSK metrics whose constructor is where every FSK value is range-checked; the
	 * getters only return the copied fields.
	 */
	private static final class FskMetrics implements AtariFskTapeMetrics {

		private final double _baudRate;
		private final double _lowerFrequency;
		private final double _higherFrequency;
		private final FrequencyThreshold _frequencyThreshold;
		private final int _silenceThreshold;
		private final double _acquisitionTolerance;

		private FskMetrics( final AtariFskTapeMetrics aMetrics ) {
			_baudRate = aMetrics.getBaudRate();
			_lowerFrequency = aMetrics.getLowerFrequency();
			_higherFrequency = aMetrics.getHigherFrequency();
			_frequencyThreshold = Objects.requireNonNull( aMetrics.getFrequencyThreshold(), "The FSK frequency threshold must not be null." );
			_silenceThreshold = aMetrics.getSilenceThreshold();
			_acquisitionTolerance = aMetrics.getAcquisitionTolerance();
			// The isFinite tests reject NaN and infinities, which could otherwise slip past the
			// comparisons. Equal frequencies fail, for example lower 3000 and higher 3000, because
			// the higher one must be strictly greater.
			if ( !Double.isFinite( _baudRate ) || _baudRate <= 0 || !Double.isFinite( _lowerFrequency ) || _lowerFrequency <= 0
					|| !Double.isFinite( _higherFrequency ) || _higherFrequency <= _lowerFrequency ) {
				throw new IllegalArgumentException( "Atari FSK requires a positive baud rate and ascending positive frequencies." );
			}
			// The valid range is 0 to 32766; Short.MAX_VALUE itself (32767) is excluded.
			if ( _silenceThreshold < 0 || _silenceThreshold >= Short.MAX_VALUE ) {
				throw new IllegalArgumentException( "The FSK silence threshold must be non-negative and below the short PCM amplitude range." );
			}
			// Accepts values in (0, 0.25]: 0.25 passes, while 0.0 and 0.26 fail.
			if ( !Double.isFinite( _acquisitionTolerance ) || _acquisitionTolerance <= 0.0d || _acquisitionTolerance > 0.25d ) {
				throw new IllegalArgumentException( "The FSK acquisition tolerance must be positive and at most 0.25." );
			}
		}

		@Override
		public double getBaudRate() {
			return _baudRate;
		}

		@Override
		public double getLowerFrequency() {
			return _lowerFrequency;
		}

		@Override
		public double getHigherFrequency() {
			return _higherFrequency;
		}

		@Override
		public FrequencyThreshold getFrequencyThreshold() {
			return _frequencyThreshold;
		}

		@Override
		public int getSilenceThreshold() {
			return _silenceThreshold;
		}

		@Override
		public double getAcquisitionTolerance() {
			return _acquisitionTolerance;
		}
	}

	/**
	 * Mutable, unchecked FSK values kept inside the Builder. The corner-value setters write its
	 * fields directly, and the values are only checked when build() copies them into FskMetrics,
	 * so a null frequency threshold is tolerated here and rejected later.
	 */
	private static final class FskBuilder implements AtariFskTapeMetrics {

		private double _baudRate;
		private double _lowerFrequency;
		private double _higherFrequency;
		private FrequencyThreshold _frequencyThreshold;
		private int _silenceThreshold;
		private double _acquisitionTolerance;

		private FskBuilder( final AtariFskTapeMetrics aMetrics ) {
			_baudRate = aMetrics.getBaudRate();
			_lowerFrequency = aMetrics.getLowerFrequency();
			_higherFrequency = aMetrics.getHigherFrequency();
			_frequencyThreshold = aMetrics.getFrequencyThreshold();
			_silenceThreshold = aMetrics.getSilenceThreshold();
			_acquisitionTolerance = aMetrics.getAcquisitionTolerance();
		}

		@Override
		public double getBaudRate() {
			return _baudRate;
		}

		@Override
		public double getLowerFrequency() {
			return _lowerFrequency;
		}

		@Override
		public double getHigherFrequency() {
			return _higherFrequency;
		}

		@Override
		public FrequencyThreshold getFrequencyThreshold() {
			return _frequencyThreshold;
		}

		@Override
		public int getSilenceThreshold() {
			return _silenceThreshold;
		}

		@Override
		public double getAcquisitionTolerance() {
			return _acquisitionTolerance;
		}
	}

	/** Corner-value builder for Atari tape runtime configurations. */
	public static final class Builder implements AtariTapeMetrics {

		private AtariTapeMode _tapeMode;
		private int _sampleRate;
		private ChannelSelector _channelSelector;
		/**
		 * These are live builders, not snapshots; the getters below expose them, so build() sees
		 * the current corner values.
		 */
		private FskBuilder _fskMetrics;
		private AtariTurboTapeConfiguration.Builder _turboMetrics;

		private Builder() {
		}

		@Override
		public AtariTapeMode getTapeMode() {
			return _tapeMode;
		}

		public Builder withTapeMode( final AtariTapeMode aTapeMode ) {
			// A null mode is rejected at once rather than at build().
			_tapeMode = Objects.requireNonNull( aTapeMode, "The Atari tape mode must not be null." );
			// Switching mode discards every FSK or turbo corner value set earlier and reloads the
			// new mode's defaults, so withTapeMode must come before the corner-value setters.
			_fskMetrics = _tapeMode.getFskMetrics().map( FskBuilder::new ).orElse( null );
			_turboMetrics = _tapeMode.getTurboMetrics().map( AtariTurboTapeConfiguration::builder ).orElse( null );
			// A sample rate of 0 means not yet set, so only then is the mode default taken. An
			// explicit rate or selector chosen earlier survives the mode switch.
			if ( _sampleRate == 0 ) {
				_sampleRate = _tapeMode.getSampleRate();
			}
			if ( _channelSelector == null ) {
				_channelSelector = _tapeMode.getChannelSelector();
			}
			return this;
		}

		@Override
		public int getSampleRate() {
			return _sampleRate;
		}

		public Builder withSampleRate( final int aSampleRate ) {
			// No check here; a zero or negative rate fails in build(), and 0 also lets a later
			// withTapeMode fill in the mode default.
			_sampleRate = aSampleRate;
			return this;
		}

		@Override
		public ChannelSelector getChannelSelector() {
			return _channelSelector;
		}

		public Builder withChannelSelector( final ChannelSelector aChannelSelector ) {
			_channelSelector = aChannelSelector;
			return this;
		}

		@Override
		public Optional<AtariFskTapeMetrics> getFskMetrics() {
			return Optional.ofNullable( _fskMetrics );
		}

		public Builder withFskMetrics( final AtariFskTapeMetrics aFskMetrics ) {
			// A wrong mode raises IllegalArgumentException here, whereas the single-value FSK
			// setters throw IllegalStateException through assertFskMode().
			if ( _tapeMode != AtariTapeMode.ATARI_FSK ) {
				throw new IllegalArgumentException( "FSK metrics can only configure the Atari FSK mode." );
			}
			// The turbo metrics are dropped so the FSK-only combination passes validate().
			_fskMetrics = new FskBuilder( Objects.requireNonNull( aFskMetrics, "The Atari FSK metrics must not be null." ) );
			_turboMetrics = null;
			return this;
		}

		public Builder withBaudRate( final double aBaudRate ) {
			assertFskMode();
			// Writes straight into the nested builder; an out-of-range value goes unnoticed until
			// build().
			_fskMetrics._baudRate = aBaudRate;
			return this;
		}

		public Builder withLowerFrequency( final double aLowerFrequency ) {
			assertFskMode();
			_fskMetrics._lowerFrequency = aLowerFrequency;
			return this;
		}

		public Builder withHigherFrequency( final double aHigherFrequency ) {
			assertFskMode();
			_fskMetrics._higherFrequency = aHigherFrequency;
			return this;
		}

		public Builder withFrequencyThreshold( final FrequencyThreshold aFrequencyThreshold ) {
			assertFskMode();
			_fskMetrics._frequencyThreshold = aFrequencyThreshold;
			return this;
		}

		public Builder withSilenceThreshold( final int aSilenceThreshold ) {
			assertFskMode();
			_fskMetrics._silenceThreshold = aSilenceThreshold;
			return this;
		}

		public Builder withAcquisitionTolerance( final double aAcquisitionTolerance ) {
			assertFskMode();
			_fskMetrics._acquisitionTolerance = aAcquisitionTolerance;
			return this;
		}

		@Override
		public Optional<AtariTurboTapeMetrics> getTurboMetrics() {
			return Optional.ofNullable( _turboMetrics );
		}

		public Builder withTurboMetrics( final AtariTurboTapeMetrics aTurboMetrics ) {
			// Accepted for any non-FSK mode; the given metrics replace the mode defaults and any
			// pulse values set earlier, and the FSK metrics are cleared.
			if ( _tapeMode == AtariTapeMode.ATARI_FSK ) {
				throw new IllegalArgumentException( "Turbo metrics cannot configure the Atari FSK mode." );
			}
			_turboMetrics = AtariTurboTapeConfiguration.builder( Objects.requireNonNull( aTurboMetrics, "The Atari turbo metrics must not be null." ) );
			_fskMetrics = null;
			return this;
		}

		public Builder withNarrowPulse( final PwmPulse aNarrowPulse ) {
			assertTurboMode();
			_turboMetrics.withNarrowPulse( aNarrowPulse );
			return this;
		}

		public Builder withWidePulse( final PwmPulse aWidePulse ) {
			assertTurboMode();
			_turboMetrics.withWidePulse( aWidePulse );
			return this;
		}

		public Builder withPilotPulse( final PwmPulse aPilotPulse ) {
			assertTurboMode();
			_turboMetrics.withPilotPulse( aPilotPulse );
			return this;
		}

		public Builder withSynchronizationPulse( final PwmPulse aSynchronizationPulse ) {
			assertTurboMode();
			_turboMetrics.withSynchronizationPulse( aSynchronizationPulse );
			return this;
		}

		public Builder withStopPulse( final PwmPulse aStopPulse ) {
			// Tests the exact mode rather than calling assertTurboMode(), because a TURBO_2000
			// configuration with a stop pulse would fail validate() anyway.
			if ( _tapeMode != AtariTapeMode.ATARI_SUPER_TURBO ) {
				throw new IllegalStateException( "Only Atari Super Turbo defines a stop pulse." );
			}
			_turboMetrics.withStopPulse( aStopPulse );
			return this;
		}

		public Builder withPulseTolerance( final double aPulseTolerance ) {
			assertTurboMode();
			_turboMetrics.withPulseTolerance( aPulseTolerance );
			return this;
		}

		public Builder withSignalThreshold( final int aSignalThreshold ) {
			assertTurboMode();
			_turboMetrics.withSignalThreshold( aSignalThreshold );
			return this;
		}

		public Builder withPulseEdge( final PwmPulseEdge aPulseEdge ) {
			assertTurboMode();
			_turboMetrics.withPulseEdge( aPulseEdge );
			return this;
		}

		public Builder withMetrics( final AtariTapeMetrics aMetrics ) {
			Objects.requireNonNull( aMetrics, "The Atari tape metrics must not be null." );
			// Overwrites all builder state. Unlike withTapeMode, it applies no mode defaults, and
			// each metric set is copied into a fresh nested builder, so later corner edits never
			// reach aMetrics.
			_tapeMode = Objects.requireNonNull( aMetrics.getTapeMode(), "The Atari tape mode must not be null." );
			_sampleRate = aMetrics.getSampleRate();
			_channelSelector = aMetrics.getChannelSelector();
			_fskMetrics = aMetrics.getFskMetrics().map( FskBuilder::new ).orElse( null );
			_turboMetrics = aMetrics.getTurboMetrics().map( AtariTurboTapeConfiguration::builder ).orElse( null );
			return this;
		}

		public AtariTapeConfiguration build() {
			// The builder itself is the metrics source, and all range and mode checks happen in
			// that constructor.
			return new AtariTapeConfiguration( this );
		}

		private void assertFskMode() {
			if ( _tapeMode != AtariTapeMode.ATARI_FSK ) {
				throw new IllegalStateException( "FSK corner values can only configure the Atari FSK mode." );
			}
		}

		private void assertTurboMode() {
			// Only ATARI_FSK is rejected, so any other mode passes.
			if ( _tapeMode == AtariTapeMode.ATARI_FSK ) {
				throw new IllegalStateException( "Turbo corner values cannot configure the Atari FSK mode." );
			}
		}
	}
}
