/*
 * Holds one validated set of Morse modem metrics, copied from any MorseModemMetrics. The nested
 * Builder is itself a mutable MorseModemMetrics: it gathers values without any checks, and build()
 * passes the builder to the constructor. Because of that, every range check runs in one place and
 * only valid instances can exist. A builder is seeded either from the standard 20 WPM mode or from
 * given metrics, and individual setters then override single values.
 */
package org.zalmerel.modem.ext.morse;

import java.util.Objects;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModulationFormat;

/**
 * Immutable set of Morse modem metrics.
 */
public final class MorseModemConfiguration implements MorseModemMetrics {

	private final int _sampleRate;
	private final ModulationFormat _modulationFormat;
	private final ChannelSelector _channelSelector;
	private final double _ditDurationMillis;
	private final double _toneFrequency;
	private final int _amplitude;
	private final int _signalThreshold;
	private final double _timingTolerance;
	private final double _confidence;

	/**
	 * Copies and validates the supplied metrics.
	 */
	public MorseModemConfiguration( MorseModemMetrics aMetrics ) {
		// The metrics are read once through their getters, so later changes to a mutable source
		// such as a Builder never reach this instance.
		final MorseModemMetrics theMetrics = Objects.requireNonNull( aMetrics, "The Morse modem metrics must not be null." );
		_sampleRate = theMetrics.getSampleRate();
		// Only the two reference-typed metrics need null checks, because every other value is a
		// primitive.
		_modulationFormat = Objects.requireNonNull( theMetrics.getModulationFormat(), "The modulation format must not be null." );
		_channelSelector = Objects.requireNonNull( theMetrics.getChannelSelector(), "The channel selector must not be null." );
		_ditDurationMillis = theMetrics.getDitDurationMillis();
		_toneFrequency = theMetrics.getToneFrequency();
		_amplitude = theMetrics.getAmplitude();
		_signalThreshold = theMetrics.getSignalThreshold();
		_timingTolerance = theMetrics.getTimingTolerance();
		_confidence = theMetrics.getConfidence();
		// The amplitude ceiling follows the sample width: BYTE allows up to 127, and any other
		// format allows up to 32767.
		final int theMaximumAmplitude = _modulationFormat == ModulationFormat.BYTE ? Byte.MAX_VALUE : Short.MAX_VALUE;
		// Ranges enforced here: sample rate at least 1; dit duration finite and above 0; tone
		// finite, above 0 and strictly below half the sample rate (at 8000 Hz it must stay under
		// 4000 Hz); amplitude from 1 to the ceiling; threshold from 0 to amplitude minus 1;
		// tolerance in [0, 1); confidence in [0, 1]. The fields are assigned before the check, but
		// the throw means no instance escapes.
		if ( _sampleRate < 1 || !Double.isFinite( _ditDurationMillis ) || _ditDurationMillis <= 0 || !Double.isFinite( _toneFrequency ) || _toneFrequency <= 0 || _toneFrequency >= _sampleRate / 2.d || _amplitude < 1 || _amplitude > theMaximumAmplitude || _signalThreshold < 0 || _signalThreshold >= _amplitude || !Double.isFinite( _timingTolerance ) || _timingTolerance < 0 || _timingTolerance >= 1 || !Double.isFinite( _confidence ) || _confidence < 0 || _confidence > 1 ) {
			throw new IllegalArgumentException( "Invalid Morse PCM, timing, tone, amplitude, threshold, tolerance or confidence metrics." );
		}
	}

	@Override
	public int getSampleRate() {
		return _sampleRate;
	}

	@Override
	public ModulationFormat getModulationFormat() {
		return _modulationFormat;
	}

	@Override
	public ChannelSelector getChannelSelector() {
		return _channelSelector;
	}

	@Override
	public double getDitDurationMillis() {
		return _ditDurationMillis;
	}

	@Override
	public double getToneFrequency() {
		return _toneFrequency;
	}

	@Override
	public int getAmplitude() {
		return _amplitude;
	}

	@Override
	public int getSignalThreshold() {
		return _signalThreshold;
	}

	@Override
	public double getTimingTolerance() {
		return _timingTolerance;
	}

	@Override
	public double getConfidence() {
		return _confidence;
	}

	/**
	 * Creates a builder with the standard 20 WPM configuration.
	 */
	public static Builder builder() {
		return new Builder().withMetrics( MorseModemMode.STANDARD_20_WPM );
	}

	/**
	 * Creates a builder initialized with the supplied metrics.
	 */
	public static Builder builder( MorseModemMetrics aMetrics ) {
		return new Builder().withMetrics( aMetrics );
	}

	/**
	 * Builder for immutable {@link MorseModemConfiguration} instances.
	 */
	public static final class Builder implements MorseModemMetrics {

		/**
		 * Unlike the outer fields, these are mutable and unchecked until build() runs.
		 */
		private int _sampleRate;
		private ModulationFormat _modulationFormat;
		private ChannelSelector _channelSelector;
		private double _ditDurationMillis;
		private double _toneFrequency;
		private int _amplitude;
		private int _signalThreshold;
		private double _timingTolerance;
		private double _confidence;

		/**
		 * Builders come only from the two factory methods, and both fill every field through
		 * withMetrics.
		 */
		private Builder() {}

		@Override
		public int getSampleRate() {
			return _sampleRate;
		}

		@Override
		public ModulationFormat getModulationFormat() {
			return _modulationFormat;
		}

		@Override
		public ChannelSelector getChannelSelector() {
			return _channelSelector;
		}

		@Override
		public double getDitDurationMillis() {
			return _ditDurationMillis;
		}

		@Override
		public double getToneFrequency() {
			return _toneFrequency;
		}

		@Override
		public int getAmplitude() {
			return _amplitude;
		}

		@Override
		public int getSignalThreshold() {
			return _signalThreshold;
		}

		@Override
		public double getTimingTolerance() {
			return _timingTolerance;
		}

		@Override
		public double getConfidence() {
			return _confidence;
		}

		/**
		 * Copies all metrics from the supplied object.
		 */
		public Builder withMetrics( MorseModemMetrics aMetrics ) {
			// Values, nulls included, are copied as they are; invalid ones are rejected only
			// later, in build().
			final MorseModemMetrics theMetrics = Objects.requireNonNull( aMetrics, "The Morse modem metrics must not be null." );
			_sampleRate = theMetrics.getSampleRate();
			_modulationFormat = theMetrics.getModulationFormat();
			_channelSelector = theMetrics.getChannelSelector();
			_ditDurationMillis = theMetrics.getDitDurationMillis();
			_toneFrequency = theMetrics.getToneFrequency();
			_amplitude = theMetrics.getAmplitude();
			_signalThreshold = theMetrics.getSignalThreshold();
			_timingTolerance = theMetrics.getTimingTolerance();
			_confidence = theMetrics.getConfidence();
			return this;
		}

		/**
		 * Sets the sample rate in Hertz.
		 */
		public Builder withSampleRate( int aSampleRate ) {
			_sampleRate = aSampleRate;
			return this;
		}

		/**
		 * Sets the PCM modulation format.
		 */
		public Builder withModulationFormat( ModulationFormat aModulationFormat ) {
			_modulationFormat = aModulationFormat;
			return this;
		}

		/**
		 * Sets the PCM channel selector.
		 */
		public Builder withChannelSelector( ChannelSelector aChannelSelector ) {
			_channelSelector = aChannelSelector;
			return this;
		}

		/**
		 * Sets the duration of one dit in milliseconds.
		 */
		public Builder withDitDurationMillis( double aDitDurationMillis ) {
			_ditDurationMillis = aDitDurationMillis;
			return this;
		}

		/**
		 * Sets the duration of one dit using the PARIS convention.
		 */
		public Builder withWordsPerMinute( double aWordsPerMinute ) {
			// One dit lasts 1200 / wpm ms, so 20 WPM gives 60 ms. An input of 0 gives infinity and
			// a negative input gives a negative duration, and build() rejects both.
			_ditDurationMillis = 1200 / aWordsPerMinute;
			return this;
		}

		/**
		 * Sets the generated CW tone frequency in Hertz.
		 */
		public Builder withToneFrequency( double aToneFrequency ) {
			_toneFrequency = aToneFrequency;
			return this;
		}

		/**
		 * Sets the key-down tone amplitude.
		 */
		public Builder withAmplitude( int aAmplitude ) {
			_amplitude = aAmplitude;
			return this;
		}

		/**
		 * Sets the signal detection threshold.
		 */
		public Builder withSignalThreshold( int aSignalThreshold ) {
			_signalThreshold = aSignalThreshold;
			return this;
		}

		/**
		 * Sets the relative timing tolerance.
		 */
		public Builder withTimingTolerance( double aTimingTolerance ) {
			_timingTolerance = aTimingTolerance;
			return this;
		}

		/**
		 * Sets the confidence.
		 */
		public Builder withConfidence( double aConfidence ) {
			_confidence = aConfidence;
			return this;
		}

		/**
		 * Builds the validated configuration.
		 */
		public MorseModemConfiguration build() {
			// The builder stays usable after this call, and changing it afterwards does not alter
			// the configuration already built.
			return new MorseModemConfiguration( this );
		}
	}
}
