package org.zalmerel.modem.ext.c64;

import java.util.Objects;
import java.util.Optional;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.ChannelSelector;

/**
 * Validated immutable Commodore 64 tape configuration.
 */
public final class C64TapeConfiguration implements C64TapeMetrics {

	private final C64TapeMode _tapeMode;
	private final int _sampleRate;
	private final ChannelSelector _channelSelector;
	private final C64RomTapeConfiguration _romMetrics;
	private final C64FastloadTapeConfiguration _fastloadMetrics;

	/**
	 * Validates a C64 tape configuration.
	 *
	 * @param aMetrics The C64 tape metrics to validate.
	 */
	public C64TapeConfiguration( C64TapeMetrics aMetrics ) {
		final C64TapeMetrics theMetrics = Objects.requireNonNull( aMetrics, "The C64 tape metrics must not be null." );
		// @formatter:off
		_tapeMode = Objects.requireNonNull( theMetrics.getTapeMode(), "The tape mode must not be null." );
		_sampleRate = theMetrics.getSampleRate();
		_channelSelector = Objects.requireNonNull( theMetrics.getChannelSelector(), "The channel selection must not be null." );
		final Optional<C64RomTapeMetrics> theRomMetrics = theMetrics.getRomMetrics();
		final Optional<C64FastloadTapeMetrics> theFastloadMetrics = theMetrics.getFastloadMetrics();
		// @formatter:on
		final boolean isRomMode = ( _tapeMode == C64TapeMode.ROM_PAL ) || ( _tapeMode == C64TapeMode.ROM_NTSC );
		// Rejects a sample rate below 1, both or neither specialized metrics, and ROM metrics that
		// do not match a ROM mode. Together these mean each ROM mode carries only ROM metrics and
		// each fastloader mode carries only fastloader metrics.
		if ( ( _sampleRate < 1 ) || ( theRomMetrics.isPresent() == theFastloadMetrics.isPresent() ) || ( isRomMode != theRomMetrics.isPresent() ) ) {
			throw new IllegalArgumentException( "The C64 tape mode and specialized metrics are inconsistent." );
		}
		if ( theFastloadMetrics.isPresent() ) {
			final C64FastloadTapeMetrics theMetricsValue = theFastloadMetrics.orElseThrow();
			// Custom pulse durations are allowed, but bit order and checksum must keep the mode's
			// pairing: Turbo Tape 64 needs MSB first with XOR, and Novaload needs LSB first with
			// additive.
			final boolean isTurboTape = ( _tapeMode == C64TapeMode.TURBO_TAPE_64 ) && ( theMetricsValue.getBitOrder() == BinaryPwmMetrics.BitOrder.MSB_FIRST ) && ( theMetricsValue.getChecksum() == C64FastloadTapeMetrics.Checksum.XOR );
			final boolean isNovaload = ( _tapeMode == C64TapeMode.NOVALOAD_SPECIAL ) && ( theMetricsValue.getBitOrder() == BinaryPwmMetrics.BitOrder.LSB_FIRST ) && ( theMetricsValue.getChecksum() == C64FastloadTapeMetrics.Checksum.ADDITIVE );
			if ( !isTurboTape && !isNovaload ) {
				throw new IllegalArgumentException( "The fastloader bit order or checksum is invalid for mode <" + _tapeMode + ">." );
			}
		}
		// Null stands for an absent metrics object. The getters wrap it again with
		// Optional.ofNullable, so exactly one of them returns a present value.
		_romMetrics = theRomMetrics.map( C64RomTapeConfiguration::new ).orElse( null );
		_fastloadMetrics = theFastloadMetrics.map( C64FastloadTapeConfiguration::new ).orElse( null );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public C64TapeMode getTapeMode() {
		return _tapeMode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSampleRate() {
		return _sampleRate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChannelSelector getChannelSelector() {
		return _channelSelector;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<C64RomTapeMetrics> getRomMetrics() {
		return Optional.ofNullable( _romMetrics );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<C64FastloadTapeMetrics> getFastloadMetrics() {
		return Optional.ofNullable( _fastloadMetrics );
	}

	/**
	 * Creates a C64 tape configuration builder for the given preset.
	 *
	 * @param aMode The C64 tape mode preset.
	 * 
	 * @return The C64 tape configuration builder.
	 */
	public static Builder builder( C64TapeMode aMode ) {
		// The mode constant is itself a C64TapeMetrics, so its preset metrics become the builder's
		// starting values.
		return new Builder().withMetrics( Objects.requireNonNull( aMode, "The tape mode must not be null." ) );
	}

	/**
	 * Creates a C64 tape configuration builder from complete metrics.
	 *
	 * @param aMetrics The C64 tape metrics.
	 * 
	 * @return The C64 tape configuration builder.
	 */
	public static Builder builder( C64TapeMetrics aMetrics ) {
		return new Builder().withMetrics( aMetrics );
	}

	/**
	 * Builder for C64 tape configurations.
	 */
	public static final class Builder implements C64TapeMetrics {

		private C64TapeMode _tapeMode;
		private int _sampleRate;
		private ChannelSelector _channelSelector;
		private C64RomTapeMetrics _romMetrics;
		private C64FastloadTapeMetrics _fastloadMetrics;

		private Builder() {}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public C64TapeMode getTapeMode() {
			return _tapeMode;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getSampleRate() {
			return _sampleRate;
		}

		/**
		 * Sets the sample rate.
		 *
		 * @param aSampleRate The sample rate in Hertz.
		 * 
		 * @return This builder.
		 */
		public Builder withSampleRate( int aSampleRate ) {
			// No range check happens here. A rate below 1 is rejected only when build() runs.
			_sampleRate = aSampleRate;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ChannelSelector getChannelSelector() {
			return _channelSelector;
		}

		/**
		 * Sets the channel selection.
		 *
		 * @param aChannelSelector The channel selection.
		 * 
		 * @return This builder.
		 */
		public Builder withChannelSelector( ChannelSelector aChannelSelector ) {
			_channelSelector = aChannelSelector;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Optional<C64RomTapeMetrics> getRomMetrics() {
			return Optional.ofNullable( _romMetrics );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Optional<C64FastloadTapeMetrics> getFastloadMetrics() {
			return Optional.ofNullable( _fastloadMetrics );
		}

		/**
		 * Sets custom ROM pulse metrics.
		 *
		 * @param aMetrics The ROM tape metrics.
		 * 
		 * @return This builder.
		 */
		public Builder withRomMetrics( C64RomTapeMetrics aMetrics ) {
			// Checks the mode that is already set, so the builder must come from builder(...) or
			// withMetrics first. Clearing the fastloader metrics keeps exactly one specialized
			// metrics object set.
			if ( ( _tapeMode != C64TapeMode.ROM_PAL ) && ( _tapeMode != C64TapeMode.ROM_NTSC ) ) {
				throw new IllegalArgumentException( "Custom ROM metrics require a ROM tape mode." );
			}
			_romMetrics = Objects.requireNonNull( aMetrics, "The ROM tape metrics must not be null." );
			_fastloadMetrics = null;
			return this;
		}

		/**
		 * Sets custom Turbo Tape or Novaload pulse metrics.
		 *
		 * @param aMetrics The fastloader tape metrics.
		 * 
		 * @return This builder.
		 */
		public Builder withFastloadMetrics( C64FastloadTapeMetrics aMetrics ) {
			// Clearing the ROM metrics keeps exactly one specialized metrics object set.
			if ( ( _tapeMode != C64TapeMode.TURBO_TAPE_64 ) && ( _tapeMode != C64TapeMode.NOVALOAD_SPECIAL ) ) {
				throw new IllegalArgumentException( "Custom fastloader metrics require a fastloader tape mode." );
			}
			_fastloadMetrics = Objects.requireNonNull( aMetrics, "The fastloader tape metrics must not be null." );
			_romMetrics = null;
			return this;
		}

		/**
		 * Sets all configuration values from the given metrics.
		 *
		 * @param aMetrics The C64 tape metrics.
		 * 
		 * @return This builder.
		 */
		public Builder withMetrics( C64TapeMetrics aMetrics ) {
			final C64TapeMetrics theMetrics = Objects.requireNonNull( aMetrics, "The C64 tape metrics must not be null." );
			_tapeMode = theMetrics.getTapeMode();
			_sampleRate = theMetrics.getSampleRate();
			_channelSelector = theMetrics.getChannelSelector();
			_romMetrics = theMetrics.getRomMetrics().orElse( null );
			_fastloadMetrics = theMetrics.getFastloadMetrics().orElse( null );
			return this;
		}

		/**
		 * Creates the validated C64 tape configuration.
		 *
		 * @return The validated C64 tape configuration.
		 */
		public C64TapeConfiguration build() {
			// The builder passes itself as the metrics, so all validation happens here and nowhere
			// earlier.
			return new C64TapeConfiguration( this );
		}
	}
}
