/*
 * Holds an immutable, validated snapshot of binary PWM modem settings, built from any
 * PwmModemMetrics or through the mutable Builder. Sampling, format, channel, threshold, edge,
 * timeout and silence settings go to a PwmPulseConfiguration built from the same metrics and are
 * read back through it. Pulses, bit order, tolerance, synchronization word, preamble length and
 * payload limit are copied into final fields here. All values are copied first and then validated,
 * so a bad combination fails at construction rather than when a decoder reads it.
 */
package org.zalmerel.modem;

import java.util.Objects;

public final class PwmModemConfiguration implements PwmModemMetrics {

	/**
	 * The bit patterns 0101… and 1010… across all 64 bits; a synchronization word equal to either
	 * would match an alternating preamble.
	 */
	private static final long ALTERNATING_ZERO_ONE_BITS = 0x5555_5555_5555_5555L;
	private static final long ALTERNATING_ONE_ZERO_BITS = 0xAAAA_AAAA_AAAA_AAAAL;

	private final PwmPulseConfiguration _pulseConfiguration;
	private final PwmPulse _zeroPulse;
	private final PwmPulse _onePulse;
	private final BitOrder _bitOrder;
	private final double _pulseTolerance;
	private final long _synchronizationWord;
	private final int _preambleBits;
	private final int _maximumPayloadLength;

	/**
	 * The pulses, bit order and numeric values are read once into final fields, so later changes
	 * to a mutable source such as a Builder do not reach them; a null pulse or bit order fails at
	 * once, the remaining rules in validate.
	 */
	public PwmModemConfiguration( PwmModemMetrics aMetrics ) {
		PwmModemMetrics theMetrics = Objects.requireNonNull( aMetrics, "The PWM modem metrics must not be null." );
		_pulseConfiguration = new PwmPulseConfiguration( theMetrics );
		_zeroPulse = Objects.requireNonNull( theMetrics.getZeroPulse(), "The zero pulse must not be null." );
		_onePulse = Objects.requireNonNull( theMetrics.getOnePulse(), "The one pulse must not be null." );
		_bitOrder = Objects.requireNonNull( theMetrics.getBitOrder(), "The bit order must not be null." );
		_pulseTolerance = theMetrics.getPulseTolerance();
		_synchronizationWord = theMetrics.getSynchronizationWord();
		_preambleBits = theMetrics.getPreambleBits();
		_maximumPayloadLength = theMetrics.getMaximumPayloadLength();
		// Must run last, because validate reads the fields assigned above; if it throws, no
		// instance exists.
		validate();
	}

	@Override
	public int getSampleRate() {
		return _pulseConfiguration.getSampleRate();
	}

	@Override
	public ModulationFormat getModulationFormat() {
		return _pulseConfiguration.getModulationFormat();
	}

	@Override
	public ChannelSelector getChannelSelector() {
		return _pulseConfiguration.getChannelSelector();
	}

	@Override
	public int getSignalThreshold() {
		return _pulseConfiguration.getSignalThreshold();
	}

	@Override
	public PwmPulseEdge getPulseEdge() {
		return _pulseConfiguration.getPulseEdge();
	}

	@Override
	public double getSignalTimeoutMicros() {
		return _pulseConfiguration.getSignalTimeoutMicros();
	}

	@Override
	public double getSilenceMicros() {
		return _pulseConfiguration.getSilenceMicros();
	}

	@Override
	public PwmPulse getZeroPulse() {
		return _zeroPulse;
	}

	@Override
	public PwmPulse getOnePulse() {
		return _onePulse;
	}

	@Override
	public BitOrder getBitOrder() {
		return _bitOrder;
	}

	@Override
	public double getPulseTolerance() {
		return _pulseTolerance;
	}

	@Override
	public long getSynchronizationWord() {
		return _synchronizationWord;
	}

	@Override
	public int getPreambleBits() {
		return _preambleBits;
	}

	@Override
	public int getMaximumPayloadLength() {
		return _maximumPayloadLength;
	}

	/**
	 * Starts from every SOFT_MODEM_1 setting, so a caller overrides only what differs.
	 */
	public static Builder builder() {
		return new Builder().withMetrics( PwmModemMode.SOFT_MODEM_1 );
	}

	public static Builder builder( PwmModemMetrics aMetrics ) {
		return new Builder().withMetrics( aMetrics );
	}

	/**
	 * Checks run in the order shown, so the first broken rule decides which
	 * IllegalArgumentException message is thrown.
	 */
	private void validate() {
		// Identical durations would leave nothing to tell a zero pulse from a one pulse; only an
		// exact match fails, so nearly equal durations pass.
		if ( Double.compare( _zeroPulse.getDurationMicros(), _onePulse.getDurationMicros() ) == 0 ) {
			throw new IllegalArgumentException( "The zero and one PWM pulse durations must differ." );
		}

		// The tolerance must lie strictly between 0 and 1, e.g. 0.25 passes while 0 and 1 fail;
		// isFinite is needed because NaN fails both comparisons and would otherwise slip through.
		if ( !Double.isFinite( _pulseTolerance ) || _pulseTolerance <= 0 || _pulseTolerance >= 1 ) {
			throw new IllegalArgumentException( "The PWM pulse tolerance must be finite, positive and below one." );
		}

		// Either pulse yielding fewer than two frames from toSamplesPerPulse fails; this runs only
		// once all fields, including _pulseConfiguration, are set.
		if ( toSamplesPerPulse( _zeroPulse ) < 2 || toSamplesPerPulse( _onePulse ) < 2 ) {
			throw new IllegalArgumentException( "Each binary PWM pulse must span at least two PCM frames." );
		}

		// All zeros, all ones and the two alternating patterns are the four rejected words; any of
		// them would match a run of one bit level or the preamble inside a 64-bit search window.
		if ( _synchronizationWord == 0 || _synchronizationWord == -1 || _synchronizationWord == ALTERNATING_ZERO_ONE_BITS || _synchronizationWord == ALTERNATING_ONE_ZERO_BITS ) {
			throw new IllegalArgumentException( "The PWM synchronization word must contain both zero and one bits and must differ from the alternating preamble." );
		}

		if ( _preambleBits <= 0 ) {
			throw new IllegalArgumentException( "The PWM preamble length must be positive." );
		}

		if ( _maximumPayloadLength <= 0 ) {
			throw new IllegalArgumentException( "The maximum PWM payload length must be positive." );
		}
	}

	/**
	 * Also implements PwmModemMetrics, so build can hand the builder itself to the constructor for
	 * copying and validation; the with… methods accept any value, and nothing is checked before
	 * build.
	 */
	public static final class Builder implements PwmModemMetrics, SampleRateAccessor.SampleRateBuilder<Builder>, ModulationFormatAccessor.ModulationFormatBuilder<Builder>, ChannelSelectorAccessor.ChannelSelectorBuilder<Builder> {

		/**
		 * Never null once a Builder exists, because builder(...) always calls withMetrics; the
		 * sampling, format, channel, threshold, edge, timeout and silence accessors forward to it.
		 */
		private PwmPulseConfiguration.Builder _pulseConfiguration;
		private PwmPulse _zeroPulse;
		private PwmPulse _onePulse;
		private BitOrder _bitOrder;
		private double _pulseTolerance;
		private long _synchronizationWord;
		private int _preambleBits;
		private int _maximumPayloadLength;

		private Builder() {}

		@Override
		public int getSampleRate() {
			return _pulseConfiguration.getSampleRate();
		}

		@Override
		public Builder withSampleRate( int aSampleRate ) {
			_pulseConfiguration.withSampleRate( aSampleRate );
			return this;
		}

		public Builder withSampleRate( SampleRate aSampleRate ) {
			_pulseConfiguration.withSampleRate( aSampleRate );
			return this;
		}

		@Override
		public ModulationFormat getModulationFormat() {
			return _pulseConfiguration.getModulationFormat();
		}

		@Override
		public Builder withModulationFormat( ModulationFormat aModulationFormat ) {
			_pulseConfiguration.withModulationFormat( aModulationFormat );
			return this;
		}

		@Override
		public ChannelSelector getChannelSelector() {
			return _pulseConfiguration.getChannelSelector();
		}

		@Override
		public Builder withChannelSelector( ChannelSelector aChannelSelector ) {
			_pulseConfiguration.withChannelSelector( aChannelSelector );
			return this;
		}

		@Override
		public int getSignalThreshold() {
			return _pulseConfiguration.getSignalThreshold();
		}

		public Builder withSignalThreshold( int aSignalThreshold ) {
			_pulseConfiguration.withSignalThreshold( aSignalThreshold );
			return this;
		}

		@Override
		public PwmPulseEdge getPulseEdge() {
			return _pulseConfiguration.getPulseEdge();
		}

		public Builder withPulseEdge( PwmPulseEdge aPulseEdge ) {
			_pulseConfiguration.withPulseEdge( aPulseEdge );
			return this;
		}

		@Override
		public double getSignalTimeoutMicros() {
			return _pulseConfiguration.getSignalTimeoutMicros();
		}

		public Builder withSignalTimeoutMicros( double aSignalTimeoutMicros ) {
			_pulseConfiguration.withSignalTimeoutMicros( aSignalTimeoutMicros );
			return this;
		}

		@Override
		public double getSilenceMicros() {
			return _pulseConfiguration.getSilenceMicros();
		}

		public Builder withSilenceMicros( double aSilenceMicros ) {
			_pulseConfiguration.withSilenceMicros( aSilenceMicros );
			return this;
		}

		@Override
		public PwmPulse getZeroPulse() {
			return _zeroPulse;
		}

		public Builder withZeroPulse( PwmPulse aZeroPulse ) {
			_zeroPulse = aZeroPulse;
			return this;
		}

		@Override
		public PwmPulse getOnePulse() {
			return _onePulse;
		}

		public Builder withOnePulse( PwmPulse aOnePulse ) {
			_onePulse = aOnePulse;
			return this;
		}

		@Override
		public BitOrder getBitOrder() {
			return _bitOrder;
		}

		public Builder withBitOrder( BitOrder aBitOrder ) {
			_bitOrder = aBitOrder;
			return this;
		}

		@Override
		public double getPulseTolerance() {
			return _pulseTolerance;
		}

		public Builder withPulseTolerance( double aPulseTolerance ) {
			_pulseTolerance = aPulseTolerance;
			return this;
		}

		@Override
		public long getSynchronizationWord() {
			return _synchronizationWord;
		}

		public Builder withSynchronizationWord( long aSynchronizationWord ) {
			_synchronizationWord = aSynchronizationWord;
			return this;
		}

		@Override
		public int getPreambleBits() {
			return _preambleBits;
		}

		public Builder withPreambleBits( int aPreambleBits ) {
			_preambleBits = aPreambleBits;
			return this;
		}

		@Override
		public int getMaximumPayloadLength() {
			return _maximumPayloadLength;
		}

		public Builder withMaximumPayloadLength( int aMaximumPayloadLength ) {
			_maximumPayloadLength = aMaximumPayloadLength;
			return this;
		}

		/**
		 * Replaces every setting, including a fresh pulse-configuration builder, so overrides made
		 * before this call are lost; call it first, then override single values.
		 */
		public Builder withMetrics( PwmModemMetrics aMetrics ) {
			PwmModemMetrics theMetrics = Objects.requireNonNull( aMetrics, "The PWM modem metrics must not be null." );
			_pulseConfiguration = PwmPulseConfiguration.builder().withMetrics( theMetrics );
			_zeroPulse = theMetrics.getZeroPulse();
			_onePulse = theMetrics.getOnePulse();
			_bitOrder = theMetrics.getBitOrder();
			_pulseTolerance = theMetrics.getPulseTolerance();
			_synchronizationWord = theMetrics.getSynchronizationWord();
			_preambleBits = theMetrics.getPreambleBits();
			_maximumPayloadLength = theMetrics.getMaximumPayloadLength();
			return this;
		}

		/**
		 * Throws when the current values break a rule; the builder's state is left untouched, so
		 * it can be corrected and built again.
		 */
		public PwmModemConfiguration build() {
			return new PwmModemConfiguration( this );
		}
	}
}
