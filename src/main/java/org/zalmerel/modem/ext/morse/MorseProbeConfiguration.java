package org.zalmerel.modem.ext.morse;

import java.util.Objects;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModulationFormat;

/**
 * Bounded configuration for acoustic Morse probing and final decoder
 * construction.
 */
public final class MorseProbeConfiguration implements MorseProbeMetrics {

	/**
	 * Immutable snapshot. Each value is read from the source exactly once, so the getters return
	 * exactly what was validated, even if the source, such as a Builder, changes later.
	 */
	private final int _sampleRate;
	private final ModulationFormat _modulationFormat;
	private final ChannelSelector _channelSelector;
	private final double _minimumWordsPerMinute;
	private final double _maximumWordsPerMinute;
	private final double _minimumToneFrequency;
	private final double _maximumToneFrequency;
	private final double _probeDurationSeconds;
	private final double _minimumConfidence;
	private final double _timingTolerance;

	/**
	 * Creates a defensively copied configuration after validating the inclusive
	 * speed, frequency, duration, confidence and timing bounds.
	 *
	 * @param aMetrics The probe metrics to copy and validate.
	 *
	 * @throws NullPointerException Thrown when {@code aMetrics} is {@code null},
	 *         or one required nested metric is {@code null}.
	 * @throws IllegalArgumentException Thrown when the PCM format is invalid,
	 *         when an inclusive range is empty, when frequencies exceed the
	 *         Nyquist limit, when the duration exceeds 60 seconds, when other
	 *         numeric bounds are non-finite or outside their domain, or when
	 *         the captured byte window exceeds 16 MiB.
	 */
	public MorseProbeConfiguration( MorseProbeMetrics aMetrics ) {
		final MorseProbeMetrics theMetrics = Objects.requireNonNull( aMetrics, "The Morse probe metrics must not be null." );
		_sampleRate = theMetrics.getSampleRate();
		// Format and selector are checked for null here because toProbeByteLength dereferences
		// both.
		_modulationFormat = Objects.requireNonNull( theMetrics.getModulationFormat(), "The modulation format must not be null." );
		_channelSelector = Objects.requireNonNull( theMetrics.getChannelSelector(), "The channel selector must not be null." );
		_minimumWordsPerMinute = theMetrics.getMinimumWordsPerMinute();
		_maximumWordsPerMinute = theMetrics.getMaximumWordsPerMinute();
		_minimumToneFrequency = theMetrics.getMinimumToneFrequency();
		_maximumToneFrequency = theMetrics.getMaximumToneFrequency();
		_probeDurationSeconds = theMetrics.getProbeDurationSeconds();
		_minimumConfidence = theMetrics.getMinimumConfidence();
		_timingTolerance = theMetrics.getTimingTolerance();
		// Rules: the sample rate is at least 1. The minimum speed and minimum tone are positive
		// and finite and strictly below their maximum, so equal bounds are rejected. The maximum
		// tone is strictly below half the sample rate, for example below 22,050 Hz at 44,100 Hz.
		// The duration is above zero and at most 60 s. The confidence is from 0 to 1 inclusive.
		// The tolerance is strictly between 0 and 1.
		if ( _sampleRate < 1 || !isPositiveFinite( _minimumWordsPerMinute ) || _minimumWordsPerMinute >= _maximumWordsPerMinute || !isPositiveFinite( _minimumToneFrequency ) || _minimumToneFrequency >= _maximumToneFrequency || _maximumToneFrequency >= _sampleRate / 2d || !isPositiveFinite( _probeDurationSeconds ) || _probeDurationSeconds > 60d || !Double.isFinite( _minimumConfidence ) || _minimumConfidence < 0d || _minimumConfidence > 1d || !Double.isFinite( _timingTolerance ) || _timingTolerance <= 0d || _timingTolerance >= 1d ) {
			throw new IllegalArgumentException( "Invalid Morse probe PCM format, speed, frequency, duration, confidence or tolerance bounds." );
		}
		// This runs only after the duration cap, so the frame count stays bounded. For example, 60
		// s of mono PCM-16 at 44,100 Hz is 5,292,000 bytes and passes. 60 s of stereo PCM-16 at
		// 192,000 Hz is 46,080,000 bytes and is rejected.
		if ( toProbeByteLength() > 16L * 1024L * 1024L ) {
			throw new IllegalArgumentException( "The Morse probe window must not exceed 16 MiB." );
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getSampleRate() {
		return _sampleRate;
	}

	/** {@inheritDoc} */
	@Override
	public ModulationFormat getModulationFormat() {
		return _modulationFormat;
	}

	/** {@inheritDoc} */
	@Override
	public ChannelSelector getChannelSelector() {
		return _channelSelector;
	}

	/** {@inheritDoc} */
	@Override
	public double getMinimumWordsPerMinute() {
		return _minimumWordsPerMinute;
	}

	/** {@inheritDoc} */
	@Override
	public double getMaximumWordsPerMinute() {
		return _maximumWordsPerMinute;
	}

	/** {@inheritDoc} */
	@Override
	public double getMinimumToneFrequency() {
		return _minimumToneFrequency;
	}

	/** {@inheritDoc} */
	@Override
	public double getMaximumToneFrequency() {
		return _maximumToneFrequency;
	}

	/** {@inheritDoc} */
	@Override
	public double getProbeDurationSeconds() {
		return _probeDurationSeconds;
	}

	/** {@inheritDoc} */
	@Override
	public double getMinimumConfidence() {
		return _minimumConfidence;
	}

	/** {@inheritDoc} */
	@Override
	public double getTimingTolerance() {
		return _timingTolerance;
	}

	@Override
	public int toProbeByteLimit() {
		// This overrides the default, which recomputes the length and throws on int overflow. Here
		// the cast cannot truncate, because construction rejects anything above 16 MiB.
		return (int) toProbeByteLength();
	}

	/**
	 * Creates a builder initialized from {@link MorseProbeMode#STANDARD}.
	 *
	 * @return A new Morse probe configuration builder.
	 */
	public static Builder builder() {
		// Starts from the STANDARD probe mode, so only the settings that differ need to be set.
		return new Builder().withMetrics( MorseProbeMode.STANDARD );
	}

	/**
	 * Creates a builder initialized from the supplied probe metrics.
	 *
	 * @param aMetrics The initial metric values.
	 *
	 * @return A new Morse probe configuration builder.
	 */
	public static Builder builder( MorseProbeMetrics aMetrics ) {
		return new Builder().withMetrics( aMetrics );
	}

	/**
	 * Rejects zero, negatives, NaN and both infinities.
	 */
	private static boolean isPositiveFinite( double aValue ) {
		return Double.isFinite( aValue ) && aValue > 0d;
	}

	private long toProbeByteLength() {
		// The product is formed in double and rounded up, so a partial frame still counts. For
		// example, 8,000 Hz for 0.00015 s is 1.2, giving 2 frames.
		final long theFrames = (long) Math.ceil( _sampleRate * _probeDurationSeconds );
		return theFrames * _channelSelector.getChannelCount() * _modulationFormat.getBytesPerSample();
	}

	/**
	 * Fluent builder for {@link MorseProbeConfiguration}.
	 */
	public static final class Builder implements MorseProbeMetrics {

		/**
		 * Mutable staging area whose setters check nothing. It implements MorseProbeMetrics so
		 * build can pass it to the constructor, which performs every check.
		 */
		private int _sampleRate;
		private ModulationFormat _modulationFormat;
		private ChannelSelector _channelSelector;
		private double _minimumWordsPerMinute;
		private double _maximumWordsPerMinute;
		private double _minimumToneFrequency;
		private double _maximumToneFrequency;
		private double _probeDurationSeconds;
		private double _minimumConfidence;
		private double _timingTolerance;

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
		public double getMinimumWordsPerMinute() {
			return _minimumWordsPerMinute;
		}

		@Override
		public double getMaximumWordsPerMinute() {
			return _maximumWordsPerMinute;
		}

		@Override
		public double getMinimumToneFrequency() {
			return _minimumToneFrequency;
		}

		@Override
		public double getMaximumToneFrequency() {
			return _maximumToneFrequency;
		}

		@Override
		public double getProbeDurationSeconds() {
			return _probeDurationSeconds;
		}

		@Override
		public double getMinimumConfidence() {
			return _minimumConfidence;
		}

		@Override
		public double getTimingTolerance() {
			return _timingTolerance;
		}

		/**
		 * Replaces every setting with the copied values of the supplied probe
		 * metrics.
		 *
		 * @param aMetrics The metrics to copy before validation.
		 *
		 * @return This builder for chained configuration.
		 *
		 * @throws NullPointerException Thrown when {@code aMetrics} is
		 *         {@code null}.
		 */
		public Builder withMetrics( MorseProbeMetrics aMetrics ) {
			final MorseProbeMetrics theMetrics = Objects.requireNonNull( aMetrics, "The Morse probe metrics must not be null." );
			_sampleRate = theMetrics.getSampleRate();
			// Nulls are accepted here and rejected only in build.
			_modulationFormat = theMetrics.getModulationFormat();
			_channelSelector = theMetrics.getChannelSelector();
			_minimumWordsPerMinute = theMetrics.getMinimumWordsPerMinute();
			_maximumWordsPerMinute = theMetrics.getMaximumWordsPerMinute();
			_minimumToneFrequency = theMetrics.getMinimumToneFrequency();
			_maximumToneFrequency = theMetrics.getMaximumToneFrequency();
			_probeDurationSeconds = theMetrics.getProbeDurationSeconds();
			_minimumConfidence = theMetrics.getMinimumConfidence();
			_timingTolerance = theMetrics.getTimingTolerance();
			return this;
		}

		/**
		 * Chooses the PCM sample rate shared by probing and decoding.
		 *
		 * @param aSampleRate frames per second; validated in
		 *        {@link #build()}.
		 *
		 * @return this builder for fluent configuration.
		 */
		public Builder withSampleRate( int aSampleRate ) {
			_sampleRate = aSampleRate;
			return this;
		}

		/**
		 * Chooses the PCM sample width used while buffering, analyzing and
		 * decoding audio.
		 *
		 * @param aModulationFormat byte or signed 16-bit samples; validated in
		 *        {@link #build()}.
		 *
		 * @return this builder for fluent configuration.
		 */
		public Builder withModulationFormat( ModulationFormat aModulationFormat ) {
			_modulationFormat = aModulationFormat;
			return this;
		}

		/**
		 * Selects how analyzed PCM frames map to channels.
		 *
		 * @param aChannelSelector the channel arrangement.
		 *
		 * @return this builder for fluent configuration.
		 */
		public Builder withChannelSelector( ChannelSelector aChannelSelector ) {
			_channelSelector = aChannelSelector;
			return this;
		}

		/**
		 * Defines the inclusive Morse speed range considered while estimating
		 * timing.
		 *
		 * @param aMinimum words-per-minute lower bound; validated as positive
		 *        and smaller than the upper bound.
		 * @param aMaximum words-per-minute upper bound; validated as greater
		 *        than the lower bound in {@link #build()}.
		 *
		 * @return this builder for fluent configuration.
		 */
		public Builder withWordsPerMinuteRange( double aMinimum, double aMaximum ) {
			_minimumWordsPerMinute = aMinimum;
			_maximumWordsPerMinute = aMaximum;
			return this;
		}

		/**
		 * Defines the inclusive tone range searched by spectral estimation.
		 *
		 * @param aMinimum Hertz lower bound; validated as positive and smaller
		 *        than the upper bound.
		 * @param aMaximum Hertz upper bound; validated as below the Nyquist
		 *        frequency in {@link #build()}.
		 *
		 * @return this builder for fluent configuration.
		 */
		public Builder withToneFrequencyRange( double aMinimum, double aMaximum ) {
			_minimumToneFrequency = aMinimum;
			_maximumToneFrequency = aMaximum;
			return this;
		}

		/**
		 * Limits the maximum duration captured for one self-contained probe.
		 *
		 * @param aProbeDurationSeconds duration in seconds; validated as
		 *        positive, finite, at most 60 seconds and at most 16 MiB.
		 *
		 * @return this builder for fluent configuration.
		 */
		public Builder withProbeDurationSeconds( double aProbeDurationSeconds ) {
			_probeDurationSeconds = aProbeDurationSeconds;
			return this;
		}

		/**
		 * Sets the probe confidence required before final decoding is accepted.
		 *
		 * @param aMinimumConfidence inclusive value from zero to one; validated
		 *        in {@link #build()}.
		 *
		 * @return this builder for fluent configuration.
		 */
		public Builder withMinimumConfidence( double aMinimumConfidence ) {
			_minimumConfidence = aMinimumConfidence;
			return this;
		}

		/**
		 * Defines the relative timing deviation allowed by the decoder.
		 *
		 * @param aTimingTolerance exclusive value between zero and one.
		 *
		 * @return this builder for fluent configuration.
		 */
		public Builder withTimingTolerance( double aTimingTolerance ) {
			_timingTolerance = aTimingTolerance;
			return this;
		}

		/**
		 * Validates and copies the configured probe metrics.
		 *
		 * @return the immutable validated configuration.
		 *
		 * @throws IllegalArgumentException propagated from the target
		 *         constructor for unsupported or unsafe values.
		 */
		public MorseProbeConfiguration build() {
			// The constructor copies every value, so later changes to this builder do not affect
			// the built configuration.
			return new MorseProbeConfiguration( this );
		}
	}
}
