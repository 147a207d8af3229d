package org.zalmerel.modem;

import java.util.Objects;

/**
 * Immutable implementation of the {@link FskModemMetrics}, copying and
 * validating the values of the given {@link FskModemMetrics}.
 */
public final class FskModemConfiguration implements FskModemMetrics {

	private final double _baudRate;
	private final double _lowerFrequency;
	private final double _higherFrequency;
	private final int _sampleRate;
	private final ModulationFormat _modulationFormat;
	private final ChannelSelector _channelSelector;
	private final FrequencyThreshold _frequencyThreshold;
	private final int _preambleBits;
	private final int _postambleBits;
	private final int _silenceBits;
	private final int _silenceThreshold;
	private final boolean _continuousPhase;

	/**
	 * A copy constructor initializing the {@link FskModemConfiguration} elements
	 * with the values from the given metrics.
	 * 
	 * @param aMetrics The metrics providing the configuration values.
	 */
	public FskModemConfiguration(FskModemMetrics aMetrics) {
		// Every value is copied, so later changes to the source, such as a builder, do not affect
		// this instance.
		Objects.requireNonNull(aMetrics, "The modem metrics must not be null.");
		_baudRate = aMetrics.getBaudRate();
		_lowerFrequency = aMetrics.getLowerFrequency();
		_higherFrequency = aMetrics.getHigherFrequency();
		_sampleRate = aMetrics.getSampleRate();
		// The enum settings must be present; a null throws NullPointerException without a message.
		_modulationFormat = Objects.requireNonNull(aMetrics.getModulationFormat());
		_channelSelector = Objects.requireNonNull(aMetrics.getChannelSelector());
		_frequencyThreshold = Objects.requireNonNull(aMetrics.getFrequencyThreshold());
		_preambleBits = aMetrics.getPreambleBits();
		_postambleBits = aMetrics.getPostambleBits();
		_silenceBits = aMetrics.getSilenceBits();
		_silenceThreshold = aMetrics.getSilenceThreshold();
		_continuousPhase = aMetrics.isContinuousPhase();

		// Validation runs only after every field is assigned, since toSamplesPerBit is called on
		// this instance. The sample rate must be at least 8 Hz and allow four frames per bit, so
		// at 44100 Hz the baud rate may reach 11025. toSamplesPerBit is evaluated last, once the
		// rates have passed, and its ceiling must not exceed 536870911.
		if (_sampleRate < 8 || !Double.isFinite(_baudRate) || _baudRate <= 0 || _baudRate > _sampleRate / 4.0 || Math.ceil(toSamplesPerBit()) > (1 << 29) - 1) {
			throw new IllegalArgumentException("Sampling and baud rates must be positive and allow at least four PCM frames per bit and a bounded decoding window.");
		}
		// This is checked after the sample rate, so the Nyquist bound uses a validated rate. At
		// 8000 Hz the higher tone must stay below 4000 Hz and strictly above the lower one.
		if (!Double.isFinite(_lowerFrequency) || !Double.isFinite(_higherFrequency) || _lowerFrequency <= 0 || _higherFrequency <= _lowerFrequency || _higherFrequency >= _sampleRate / 2.0) {
			throw new IllegalArgumentException("Distinct positive space and mark frequencies must be ordered below the Nyquist frequency.");
		}
		// At least one preamble bit is required; postamble bits, silence bits and the silence
		// threshold may be zero.
		if (_preambleBits <= 0 || _postambleBits < 0 || _silenceBits < 0 || _silenceThreshold < 0) {
			throw new IllegalArgumentException("Preamble bits must be positive; postamble, silence duration and silence threshold must not be negative.");
		}
	}

	/**
	 * A constructor initializing the modem configuration with the {@link FskModemMetrics}'s
	 * parameters and the settings given by the parameters.
	 * 
	 * @param aSampleRate The {@link SampleRate} to use for this modem.
	 * @param aModulationFormat The {@link ModulationFormat} to use for this modem.
	 * @param aChannelSelector The {@link ChannelSelector} to use for this modem.
	 * @param aMetrics The generic {@link FskModemMetrics} to use for
	 *        initializing this modem.
	 * @param aFrequencyThreshold The detection level relative to the strongest
	 *        spectral band.
	 */
	public FskModemConfiguration(SampleRate aSampleRate, ModulationFormat aModulationFormat, ChannelSelector aChannelSelector, FskModemMetrics aMetrics, FrequencyThreshold aFrequencyThreshold) {
		// The silence threshold is set explicitly because withMetrics fixes it to the value from
		// aMetrics, and the later withModulationFormat would not change it. Preamble, postamble
		// and the remaining settings come from aMetrics. Any null argument ends in a
		// NullPointerException.
		this(builder().withMetrics(aMetrics).withSampleRate(aSampleRate).withModulationFormat(aModulationFormat).withChannelSelector(aChannelSelector).withFrequencyThreshold(aFrequencyThreshold).withSilenceThreshold(aModulationFormat.getSilenceThreshold()));
	}

	/**
	 * A constructor initializing the modem configuration with the {@link FskModemMetrics}'s
	 * parameters and the settings given by the parameters.
	 * 
	 * @param aSampleRate The {@link SampleRate} to use for this modem.
	 * @param aModulationFormat The {@link ModulationFormat} to use for this modem.
	 * @param aChannelSelector The {@link ChannelSelector} to use for this modem.
	 * @param aMetrics The generic {@link FskModemMetrics} to use for
	 *        initializing this modem.
	 * @param aFrequencyThreshold The detection level relative to the strongest
	 *        spectral band.
	 * @param aPreambleBits The preamble length expressed in bits.
	 */
	public FskModemConfiguration(SampleRate aSampleRate, ModulationFormat aModulationFormat, ChannelSelector aChannelSelector, FskModemMetrics aMetrics, FrequencyThreshold aFrequencyThreshold, int aPreambleBits) {
		// Same as above, except that the given preamble length overrides the one from aMetrics.
		this(builder().withMetrics(aMetrics).withSampleRate(aSampleRate).withModulationFormat(aModulationFormat).withChannelSelector(aChannelSelector).withFrequencyThreshold(aFrequencyThreshold).withPreambleBits(aPreambleBits).withSilenceThreshold(aModulationFormat.getSilenceThreshold()));
	}

	/**
	 * A constructor initializing the modem configuration with the {@link FskModemMetrics}'s
	 * parameters and the settings given by the parameters.
	 * 
	 * @param aSampleRate The {@link SampleRate} to use for this modem.
	 * @param aModulationFormat The {@link ModulationFormat} to use for this modem.
	 * @param aChannelSelector The {@link ChannelSelector} to use for this modem.
	 * @param aMetrics The generic {@link FskModemMetrics} to use for
	 *        initializing this modem.
	 * @param aFrequencyThreshold The detection level relative to the strongest
	 *        spectral band.
	 * @param aPreambleBits The preamble length expressed in bits.
	 * @param aSilenceThreshold The amplitude threshold denoting silence.
	 */
	public FskModemConfiguration(SampleRate aSampleRate, ModulationFormat aModulationFormat, ChannelSelector aChannelSelector, FskModemMetrics aMetrics, FrequencyThreshold aFrequencyThreshold, int aPreambleBits, int aSilenceThreshold) {
		// Here the silence threshold is given directly instead of being taken from the modulation
		// format.
		this(builder().withMetrics(aMetrics).withSampleRate(aSampleRate).withModulationFormat(aModulationFormat).withChannelSelector(aChannelSelector).withFrequencyThreshold(aFrequencyThreshold).withPreambleBits(aPreambleBits).withSilenceThreshold(aSilenceThreshold));
	}

	// /////////////////////////////////////////////////////////////////////////
	// METHODS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 * 
	 * @return The configured baud rate.
	 */
	@Override
	public double getBaudRate() {
		return _baudRate;
	}

	/**
	 * The constructor guarantees this is positive and below the higher frequency.
	 */
	@Override
	public double getLowerFrequency() {
		return _lowerFrequency;
	}

	/**
	 * The constructor guarantees this exceeds the lower frequency and stays below half the sample
	 * rate.
	 */
	@Override
	public double getHigherFrequency() {
		return _higherFrequency;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The configured sample rate.
	 */
	@Override
	public int getSampleRate() {
		return _sampleRate;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return Configured {@link ModulationFormat}.
	 */
	@Override
	public ModulationFormat getModulationFormat() {
		return _modulationFormat;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The {@link ChannelSelector} to be used for this modem.
	 */
	@Override
	public ChannelSelector getChannelSelector() {
		return _channelSelector;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The configured frequency threshold.
	 */
	@Override
	public FrequencyThreshold getFrequencyThreshold() {
		return _frequencyThreshold;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The configured preamble length in bits.
	 */
	@Override
	public int getPreambleBits() {
		return _preambleBits;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The configured postamble length in bits.
	 */
	@Override
	public int getPostambleBits() {
		return _postambleBits;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The configured number of trailing silence bits.
	 */
	@Override
	public int getSilenceBits() {
		return _silenceBits;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The amplitude threshold used to detect silence.
	 */
	@Override
	public int getSilenceThreshold() {
		return _silenceThreshold;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The phase continuity configuration.
	 */
	@Override
	public boolean isContinuousPhase() {
		return _continuousPhase;
	}

	/**
	 * A builder for creating {@link FskModemConfiguration} instances.
	 * 
	 * @return The new builder instance.
	 */
	public static Builder builder() {
		// Each call returns a fresh builder preset to the SOFT_MODEM_1 tones and baud rate at
		// 44100 Hz.
		return new Builder();
	}

	/**
	 * Builder for {@link FskModemConfiguration} instances.
	 */
	public static final class Builder implements FskModemMetrics, SampleRateAccessor.SampleRateBuilder<Builder>, ModulationFormatAccessor.ModulationFormatBuilder<Builder>, ChannelSelectorAccessor.ChannelSelectorBuilder<Builder>, FrequencyThresholdAccessor.FrequencyThresholdBuilder<Builder> {

		private double _baudRate = FskModemMode.SOFT_MODEM_1.getBaudRate();
		private double _lowerFrequency = FskModemMode.SOFT_MODEM_1.getLowerFrequency();
		private double _higherFrequency = FskModemMode.SOFT_MODEM_1.getHigherFrequency();
		/**
		 * This default only becomes checked against the baud rate and tones when build is called.
		 */
		private int _sampleRate = 44100;
		private ModulationFormat _modulationFormat = ModulationFormat.SHORT;
		private ChannelSelector _channelSelector = ChannelSelector.MONO;
		private FrequencyThreshold _frequencyThreshold = FrequencyThreshold.THRESHOLD_20;
		private int _preambleBits = 3;
		private int _postambleBits = 1;
		private int _silenceBits = 3;
		/**
		 * Null means not set. The getter then follows the current modulation format, even if that
		 * format is changed later.
		 */
		private Integer _silenceThreshold;
		private boolean _continuousPhase = false;

		private Builder() {}

		@Override
		public double getBaudRate() {
			return _baudRate;
		}

		/**
		 * No check happens here; invalid values are only rejected by build.
		 */
		public Builder withBaudRate(double aBaudRate) {
			_baudRate = aBaudRate;
			return this;
		}

		@Override
		public double getLowerFrequency() {
			return _lowerFrequency;
		}

		/**
		 * Sets the lower tone frequency.
		 * 
		 * @param aLowerFrequency The configured space frequency.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withLowerFrequency(double aLowerFrequency) {
			_lowerFrequency = aLowerFrequency;
			return this;
		}

		@Override
		public double getHigherFrequency() {
			return _higherFrequency;
		}

		/**
		 * Sets the higher tone frequency.
		 * 
		 * @param aHigherFrequency The configured mark frequency.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withHigherFrequency(double aHigherFrequency) {
			_higherFrequency = aHigherFrequency;
			return this;
		}

		@Override
		public int getSampleRate() {
			return _sampleRate;
		}

		@Override
		public Builder withSampleRate(int aSampleRate) {
			_sampleRate = aSampleRate;
			return this;
		}

		@Override
		public ModulationFormat getModulationFormat() {
			return _modulationFormat;
		}

		@Override
		public Builder withModulationFormat(ModulationFormat aModulationFormat) {
			_modulationFormat = aModulationFormat;
			return this;
		}

		@Override
		public ChannelSelector getChannelSelector() {
			return _channelSelector;
		}

		@Override
		public Builder withChannelSelector(ChannelSelector aChannelSelector) {
			_channelSelector = aChannelSelector;
			return this;
		}

		@Override
		public FrequencyThreshold getFrequencyThreshold() {
			return _frequencyThreshold;
		}

		@Override
		public Builder withFrequencyThreshold(FrequencyThreshold aFrequencyThreshold) {
			_frequencyThreshold = aFrequencyThreshold;
			return this;
		}

		@Override
		public int getPreambleBits() {
			return _preambleBits;
		}

		/**
		 * Sets the number of preamble bits.
		 * 
		 * @param aPreambleBits The configured preamble length expressed in bits.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withPreambleBits(int aPreambleBits) {
			_preambleBits = aPreambleBits;
			return this;
		}

		@Override
		public int getPostambleBits() {
			return _postambleBits;
		}

		/**
		 * Sets the number of postamble bits.
		 * 
		 * @param aPostambleBits The configured postamble length expressed in
		 *        bits.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withPostambleBits(int aPostambleBits) {
			_postambleBits = aPostambleBits;
			return this;
		}

		@Override
		public int getSilenceBits() {
			return _silenceBits;
		}

		/**
		 * Sets the number of trailing silence bits.
		 * 
		 * @param aSilenceBits The configured number of trailing silence bits.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withSilenceBits(int aSilenceBits) {
			_silenceBits = aSilenceBits;
			return this;
		}

		@Override
		public int getSilenceThreshold() {
			// Without an explicit threshold and with a null modulation format, this throws
			// NullPointerException.
			return _silenceThreshold != null ? _silenceThreshold : getModulationFormat().getSilenceThreshold();
		}

		/**
		 * Sets the amplitude threshold denoting silence.
		 * 
		 * @param aSilenceThreshold The configured amplitude threshold denoting
		 *        silence.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withSilenceThreshold(int aSilenceThreshold) {
			_silenceThreshold = aSilenceThreshold;
			return this;
		}

		@Override
		public boolean isContinuousPhase() {
			return _continuousPhase;
		}

		/**
		 * Sets the continuous phase mode.
		 * 
		 * @param isContinuousPhase The configured phase continuity configuration.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withContinuousPhase(boolean isContinuousPhase) {
			_continuousPhase = isContinuousPhase;
			return this;
		}

		/**
		 * Copies the modem settings from the provided metrics.
		 * 
		 * @param aMetrics The metrics providing the configuration values.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withMetrics(FskModemMetrics aMetrics) {
			// This overwrites every setting, including the silence threshold, so call it before
			// the individual with-methods whose values should win.
			Objects.requireNonNull(aMetrics, "The modem metrics must not be null.");
			_baudRate = aMetrics.getBaudRate();
			_lowerFrequency = aMetrics.getLowerFrequency();
			_higherFrequency = aMetrics.getHigherFrequency();
			_sampleRate = aMetrics.getSampleRate();
			_modulationFormat = aMetrics.getModulationFormat();
			_channelSelector = aMetrics.getChannelSelector();
			_frequencyThreshold = aMetrics.getFrequencyThreshold();
			_preambleBits = aMetrics.getPreambleBits();
			_postambleBits = aMetrics.getPostambleBits();
			_silenceBits = aMetrics.getSilenceBits();
			// From here on the threshold is fixed and no longer follows withModulationFormat.
			_silenceThreshold = aMetrics.getSilenceThreshold();
			_continuousPhase = aMetrics.isContinuousPhase();
			return this;
		}

		/**
		 * Sets the sample rate from a {@link SampleRate}.
		 * 
		 * @param aSampleRate The {@link SampleRate} providing the sample rate.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		public Builder withSampleRate(SampleRate aSampleRate) {
			// A null SampleRate throws NullPointerException; the value is narrowed with intValue.
			return withSampleRate(Objects.requireNonNull(aSampleRate).getValue().intValue());
		}

		/**
		 * Builds the configured {@link FskModemConfiguration} instance.
		 * 
		 * @return The configured {@link FskModemConfiguration} instance.
		 */
		public FskModemConfiguration build() {
			// The builder implements FskModemMetrics itself, so the copy constructor validates and
			// snapshots its current values. The builder stays usable for further builds.
			return new FskModemConfiguration(this);
		}
	}
}
