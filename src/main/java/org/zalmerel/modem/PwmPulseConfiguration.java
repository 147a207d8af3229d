/*
 * Validated, immutable snapshot of sampling and pulse-detection settings. The constructor reads
 * every value from a PwmPulseMetrics, null-checks the format, channel selector and edge, then runs
 * validate, so an instance exists only with values that pass. Builder is itself a PwmPulseMetrics
 * holding mutable defaults. build passes the builder to that same constructor, so builder setters
 * accept anything and all checks happen at build time.
 */
package org.zalmerel.modem;

import java.util.Objects;

/**
 * Immutable configuration of PCM sampling and pulse classification.
 */
public final class PwmPulseConfiguration implements PwmPulseMetrics {

	private final int _sampleRate;
	private final ModulationFormat _modulationFormat;
	private final ChannelSelector _channelSelector;
	private final int _signalThreshold;
	private final PwmPulseEdge _pulseEdge;
	private final double _signalTimeoutMicros;
	private final double _silenceMicros;

	public PwmPulseConfiguration( PwmPulseMetrics aMetrics ) {
		Objects.requireNonNull( aMetrics, "The PWM pulse metrics must not be null." );
		_sampleRate = aMetrics.getSampleRate();
		_modulationFormat = Objects.requireNonNull( aMetrics.getModulationFormat(), "The modulation format must not be null." );
		_channelSelector = Objects.requireNonNull( aMetrics.getChannelSelector(), "The channel selector must not be null." );
		_signalThreshold = aMetrics.getSignalThreshold();
		_pulseEdge = Objects.requireNonNull( aMetrics.getPulseEdge(), "The pulse edge must not be null." );
		_signalTimeoutMicros = aMetrics.getSignalTimeoutMicros();
		_silenceMicros = aMetrics.getSilenceMicros();
		validate();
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
	public int getSignalThreshold() {
		return _signalThreshold;
	}

	@Override
	public PwmPulseEdge getPulseEdge() {
		return _pulseEdge;
	}

	@Override
	public double getSignalTimeoutMicros() {
		return _signalTimeoutMicros;
	}

	@Override
	public double getSilenceMicros() {
		return _silenceMicros;
	}

	public static Builder builder() {
		return new Builder();
	}

	private void validate() {
		if ( _sampleRate < 8 ) {
			throw new IllegalArgumentException( "The sampling rate must be at least eight PCM frames per second." );
		}
		// Any format other than BYTE is checked against the short range, so the threshold must lie
		// in 0..126 for BYTE and 0..32766 otherwise.
		final int theMaximumAmplitude = _modulationFormat == ModulationFormat.BYTE ? Byte.MAX_VALUE : Short.MAX_VALUE;
		if ( _signalThreshold < 0 || _signalThreshold >= theMaximumAmplitude ) {
			throw new IllegalArgumentException( "The signal threshold must be non-negative and below the PCM amplitude range." );
		}
		// The timeout is converted to PCM frames as rate × µs / 1,000,000 and must give 2 to
		// Integer.MAX_VALUE / 4 frames. At 44,100 Hz the default 10,000 µs is 441 frames, and the
		// smallest allowed timeout is about 45.4 µs. The sample rate is already known to be at
		// least 8 here.
		if ( !Double.isFinite( _signalTimeoutMicros ) || _signalTimeoutMicros <= 0.0d || getSampleRate() * _signalTimeoutMicros / 1_000_000.0d < 2.0d || getSampleRate() * _signalTimeoutMicros / 1_000_000.0d > Integer.MAX_VALUE / 4.0d ) {
			throw new IllegalArgumentException( "The signal timeout must be finite, positive and represent a bounded interval of at least two PCM frames." );
		}
		// Zero silence is accepted; only negative or non-finite values fail.
		if ( !Double.isFinite( _silenceMicros ) || _silenceMicros < 0.0d ) {
			throw new IllegalArgumentException( "The trailing silence duration must be finite and non-negative." );
		}
	}

	/**
	 * Defaults are 44,100 Hz, SHORT, MONO, RISING edge and a 10,000 µs timeout.
	 */
	public static final class Builder implements PwmPulseMetrics, SampleRateAccessor.SampleRateBuilder<Builder>, ModulationFormatAccessor.ModulationFormatBuilder<Builder>, ChannelSelectorAccessor.ChannelSelectorBuilder<Builder> {

		private int _sampleRate = 44_100;
		private ModulationFormat _modulationFormat = ModulationFormat.SHORT;
		private ChannelSelector _channelSelector = ChannelSelector.MONO;
		/**
		 * Null means unset: getSignalThreshold then falls back to the current modulation format's
		 * silence threshold, so changing the format later also changes that default.
		 */
		private Integer _signalThreshold;
		private PwmPulseEdge _pulseEdge = PwmPulseEdge.RISING;
		private double _signalTimeoutMicros = 10_000.0d;
		/**
		 * Null means unset, in which case getSilenceMicros returns the interface default.
		 */
		private Double _silenceMicros;

		private Builder() {}

		@Override
		public int getSampleRate() {
			return _sampleRate;
		}

		@Override
		public Builder withSampleRate( int aSampleRate ) {
			_sampleRate = aSampleRate;
			return this;
		}

		public Builder withSampleRate( SampleRate aSampleRate ) {
			// Throws NullPointerException for a null SampleRate before any field changes.
			return withSampleRate( Objects.requireNonNull( aSampleRate ).getValue().intValue() );
		}

		@Override
		public ModulationFormat getModulationFormat() {
			return _modulationFormat;
		}

		@Override
		public Builder withModulationFormat( ModulationFormat aModulationFormat ) {
			_modulationFormat = aModulationFormat;
			return this;
		}

		@Override
		public ChannelSelector getChannelSelector() {
			return _channelSelector;
		}

		@Override
		public Builder withChannelSelector( ChannelSelector aChannelSelector ) {
			_channelSelector = aChannelSelector;
			return this;
		}

		@Override
		public int getSignalThreshold() {
			return _signalThreshold != null ? _signalThreshold : getModulationFormat().getSilenceThreshold();
		}

		public Builder withSignalThreshold( int aSignalThreshold ) {
			_signalThreshold = aSignalThreshold;
			return this;
		}

		@Override
		public PwmPulseEdge getPulseEdge() {
			return _pulseEdge;
		}

		public Builder withPulseEdge( PwmPulseEdge aPulseEdge ) {
			_pulseEdge = aPulseEdge;
			return this;
		}

		@Override
		public double getSignalTimeoutMicros() {
			return _signalTimeoutMicros;
		}

		public Builder withSignalTimeoutMicros( double aSignalTimeoutMicros ) {
			_signalTimeoutMicros = aSignalTimeoutMicros;
			return this;
		}

		@Override
		public double getSilenceMicros() {
			return _silenceMicros != null ? _silenceMicros : PwmPulseMetrics.super.getSilenceMicros();
		}

		public Builder withSilenceMicros( double aSilenceMicros ) {
			_silenceMicros = aSilenceMicros;
			return this;
		}

		/**
		 * Copies resolved getter values, so threshold and silence become explicit here and no
		 * longer follow later format changes; nothing is checked until build.
		 */
		public Builder withMetrics( PwmPulseMetrics aMetrics ) {
			Objects.requireNonNull( aMetrics, "The PWM pulse metrics must not be null." );
			_sampleRate = aMetrics.getSampleRate();
			_modulationFormat = aMetrics.getModulationFormat();
			_channelSelector = aMetrics.getChannelSelector();
			_signalThreshold = aMetrics.getSignalThreshold();
			_pulseEdge = aMetrics.getPulseEdge();
			_signalTimeoutMicros = aMetrics.getSignalTimeoutMicros();
			_silenceMicros = aMetrics.getSilenceMicros();
			return this;
		}

		/**
		 * Validation errors surface here as IllegalArgumentException or NullPointerException, and
		 * the builder itself is left unchanged and can be built again.
		 */
		public PwmPulseConfiguration build() {
			return new PwmPulseConfiguration( this );
		}
	}
}
