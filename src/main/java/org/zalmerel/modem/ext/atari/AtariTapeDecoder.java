/*
 * Turns chunks of PCM samples into AtariTapeBlock objects along one of two paths fixed at
 * construction. ATARI_FSK samples go straight to an AtariFskTapeDecoder. TURBO_2000 and
 * ATARI_SUPER_TURBO samples go to a PwmPulseDecoder, and the private decode(PwmPulse, ...) routes
 * its pulses to the matching block decoder. Callers feed decode() repeatedly and then call
 * finish() to flush; decode() after finish() throws.
 */
package org.zalmerel.modem.ext.atari;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseDecoder;
import org.zalmerel.modem.TapeDecoder;
import org.zalmerel.modem.TapeFile;

/**
 * Decodes Atari tape PCM samples into tape blocks. Atari FSK uses an
 * {@link AtariFskTapeDecoder}; the PWM modes use a {@link PwmPulseDecoder}
 * whose pulses are handed to the mode specific block decoder.
 */
public final class AtariTapeDecoder implements TapeDecoder<AtariTapeMode, AtariTapeBlock, TapeFile<AtariTapeMode>> {

	/**
	 * Only the decoders for the configured mode are non-null, and decode, finish and close choose
	 * their path by null checks.
	 */
	private final AtariTapeConfiguration _configuration;
	private final AtariFskTapeDecoder _fskDecoder;
	private final PwmPulseDecoder _pwmDecoder;
	private final Turbo2000TapeDecoder _turbo2000Decoder;
	private final AtariSuperTurboTapeDecoder _atariSuperTurboDecoder;
	/**
	 * Set by the first finish(); later finish() calls then return at once and later decode() calls
	 * throw.
	 */
	private boolean _isFinished;

	public AtariTapeDecoder( final AtariTapeMode aTapeMode ) {
		this( AtariTapeConfiguration.builder( aTapeMode ).build() );
	}

	public AtariTapeDecoder( final AtariTapeMode aTapeMode, final int aSampleRate, final ChannelSelector aChannelSelector ) {
		this( AtariTapeConfiguration.builder( aTapeMode ).withSampleRate( aSampleRate ).withChannelSelector( aChannelSelector ).build() );
	}

	public AtariTapeDecoder( final AtariTapeMetrics aMetrics ) {
		// The metrics are copied and validated first, so invalid settings throw before any decoder
		// exists, and the orElseThrow calls below can rely on validate() having ensured the
		// matching metrics.
		_configuration = new AtariTapeConfiguration( aMetrics );
		AtariFskTapeDecoder theFskDecoder = null;
		PwmPulseDecoder thePwmDecoder = null;
		Turbo2000TapeDecoder theTurbo2000Decoder = null;
		AtariSuperTurboTapeDecoder theAtariSuperTurboDecoder = null;
		switch ( _configuration.getTapeMode() ) {
		case ATARI_FSK -> {
			final AtariFskTapeMetrics theMetrics = _configuration.getFskMetrics().orElseThrow();
			theFskDecoder = new AtariFskTapeDecoder( theMetrics, _configuration.getSampleRate(), _configuration.getChannelSelector() );
		}
		case TURBO_2000 -> {
			final AtariTurboTapeMetrics theMetrics = _configuration.getTurboMetrics().orElseThrow();
			// The pulse decoder's settings come from the turbo metrics converted at the configured
			// sample rate and channel.
			thePwmDecoder = new PwmPulseDecoder( theMetrics.toPwmPulseConfiguration( _configuration.getSampleRate(), _configuration.getChannelSelector() ) );
			theTurbo2000Decoder = new Turbo2000TapeDecoder( theMetrics );
		}
		case ATARI_SUPER_TURBO -> {
			final AtariTurboTapeMetrics theMetrics = _configuration.getTurboMetrics().orElseThrow();
			thePwmDecoder = new PwmPulseDecoder( theMetrics.toPwmPulseConfiguration( _configuration.getSampleRate(), _configuration.getChannelSelector() ) );
			theAtariSuperTurboDecoder = new AtariSuperTurboTapeDecoder( theMetrics );
		}
		default -> {
			// Every tape mode is explicitly covered above.
		}
		}
		_fskDecoder = theFskDecoder;
		_pwmDecoder = thePwmDecoder;
		_turbo2000Decoder = theTurbo2000Decoder;
		_atariSuperTurboDecoder = theAtariSuperTurboDecoder;
	}

	@Override
	public void decode( final short[] aSamples, final Consumer<AtariTapeBlock> aBlocks ) throws IOException {
		Objects.requireNonNull( aSamples, "The PCM samples must not be null." );
		Objects.requireNonNull( aBlocks, "The Atari tape block consumer must not be null." );
		if ( _isFinished ) {
			throw new IllegalStateException( "The Atari tape input has already been finished." );
		}
		if ( _fskDecoder != null ) {
			_fskDecoder.decode( aSamples, aBlocks::accept );
			return;
		}

		// Each pulse is routed to the block decoder as it arrives, so blocks may reach aBlocks
		// during this call.
		_pwmDecoder.decode( aSamples, aPulse -> decode( aPulse, aBlocks ) );
	}

	@Override
	public void finish( final Consumer<AtariTapeBlock> aBlocks ) throws IOException {
		Objects.requireNonNull( aBlocks, "The Atari tape block consumer must not be null." );
		if ( _isFinished ) {
			return;
		}
		// The flag is set before delegating, so a second finish() returns at once even if the
		// first one threw.
		_isFinished = true;
		if ( _fskDecoder != null ) {
			_fskDecoder.finish( aBlocks::accept );
			return;
		}

		// Pulse decoding is finished before the block decoder flushes.
		_pwmDecoder.finish();
		if ( _turbo2000Decoder != null ) {
			_turbo2000Decoder.finish( aBlocks::accept );
		}
		else {
			_atariSuperTurboDecoder.finish( aBlocks::accept );
		}
	}

	public AtariTapeConfiguration getConfiguration() {
		return _configuration;
	}

	@Override
	public AtariTapeFileAssembler createFileAssembler() {
		return new AtariTapeFileAssembler( _configuration.getTapeMode() );
	}

	@Override
	public void close() throws IOException {
		// Only the PWM pulse decoder is closed; in FSK mode close() does nothing.
		if ( _pwmDecoder != null ) {
			_pwmDecoder.close();
		}
	}

	private void decode( final PwmPulse aPulse, final Consumer<AtariTapeBlock> aBlocks ) {
		// On the PWM path only one block decoder was created, so the else branch serves
		// ATARI_SUPER_TURBO.
		if ( _turbo2000Decoder != null ) {
			_turbo2000Decoder.decode( aPulse, aBlocks::accept );
		}
		else {
			_atariSuperTurboDecoder.decode( aPulse, aBlocks::accept );
		}
	}
}
