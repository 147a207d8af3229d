package org.zalmerel.modem.ext.c64;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.PwmPulseDecoder;
import org.zalmerel.modem.TapeDecoder;
import org.zalmerel.modem.TapeFile;

/**
 * Streaming Commodore 64 tape decoder. Raw PCM is demodulated by the generic
 * pulse decoder and fed into either the ROM or fastloader byte decoder.
 */
public final class C64TapeDecoder implements TapeDecoder<C64TapeMode, C64TapeBlock, TapeFile<C64TapeMode>> {

	private final C64TapeConfiguration _configuration;
	private final PwmPulseDecoder _pwmDecoder;
	private final C64RomTapeDecoder _romDecoder;
	private final C64FastloadTapeDecoder _fastloadDecoder;
	private boolean _isFinished;

	/**
	 * Creates a decoder for the given C64 tape mode preset.
	 *
	 * @param aTapeMode The C64 tape mode preset.
	 */
	public C64TapeDecoder( C64TapeMode aTapeMode ) {
		this( C64TapeConfiguration.builder( aTapeMode ).build() );
	}

	/**
	 * Creates a decoder for the given C64 tape mode preset and source format.
	 *
	 * @param aTapeMode The C64 tape mode preset.
	 * @param aSampleRate The source sample rate in Hertz.
	 * @param aChannelSelector The channel selection.
	 */
	public C64TapeDecoder( C64TapeMode aTapeMode, int aSampleRate, ChannelSelector aChannelSelector ) {
		this( C64TapeConfiguration.builder( aTapeMode ).withSampleRate( aSampleRate ).withChannelSelector( aChannelSelector ).build() );
	}

	/**
	 * Creates a decoder from complete C64 tape metrics.
	 *
	 * @param aMetrics The C64 tape metrics.
	 */
	public C64TapeDecoder( C64TapeMetrics aMetrics ) {
		_configuration = new C64TapeConfiguration( aMetrics );
		// @formatter:off
		final C64TapeMode theMode = _configuration.getTapeMode();
		// The configuration guarantees exactly one specialized metrics object, so the else branch
		// always finds fastloader metrics.
		if ( _configuration.getRomMetrics().isPresent() ) {
			final C64RomTapeMetrics theMetrics = _configuration.getRomMetrics().orElseThrow();
			_pwmDecoder = new PwmPulseDecoder( theMetrics.toPwmPulseConfiguration( _configuration.getSampleRate(), _configuration.getChannelSelector() ) );
			_romDecoder = new C64RomTapeDecoder( theMode, theMetrics, C64RomTapeDecoder.DEFAULT_MINIMUM_PILOT_PULSES );
			_fastloadDecoder = null;
		}
		else {
			final C64FastloadTapeMetrics theMetrics = _configuration.getFastloadMetrics().orElseThrow();
			_pwmDecoder = new PwmPulseDecoder( theMetrics.toPwmPulseConfiguration( _configuration.getSampleRate(), _configuration.getChannelSelector() ) );
			_romDecoder = null;
			_fastloadDecoder = new C64FastloadTapeDecoder( theMode, theMetrics );
		}
		// @formatter:on
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void decode( short[] aSamples, Consumer<C64TapeBlock> aBlocks ) throws IOException {
		Objects.requireNonNull( aSamples, "The PCM samples must not be null." );
		Objects.requireNonNull( aBlocks, "The block consumer must not be null." );
		// Decoding after finish() is an error, while a repeated finish() does nothing.
		if ( _isFinished ) {
			throw new IllegalStateException( "The tape input has already been finished." );
		}
		// Each demodulated pulse goes to the byte decoder of the configured mode. Exactly one of
		// the two byte decoders is non-null.
		_pwmDecoder.decode( aSamples, pulse -> {
			if ( _romDecoder != null ) {
				_romDecoder.decode( pulse, aBlocks::accept );
			}
			else {
				_fastloadDecoder.decode( pulse, aBlocks::accept );
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finish( Consumer<C64TapeBlock> aBlocks ) throws IOException {
		Objects.requireNonNull( aBlocks, "The block consumer must not be null." );
		if ( _isFinished ) {
			return;
		}
		// The flag is set before flushing, so a flush that throws still leaves the decoder
		// finished, and a second finish() returns at once.
		_isFinished = true;
		_pwmDecoder.finish();
		if ( _romDecoder != null ) {
			_romDecoder.finish( aBlocks::accept );
		}
		else {
			_fastloadDecoder.finish( aBlocks::accept );
		}
	}

	/**
	 * Returns the validated configuration of this decoder.
	 *
	 * @return The C64 tape configuration.
	 */
	public C64TapeConfiguration getConfiguration() {
		return _configuration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public C64TapeFileAssembler createFileAssembler() {
		// The assembler takes the same mode the byte decoders were built with, so its mode check
		// accepts their blocks.
		return new C64TapeFileAssembler( _configuration.getTapeMode() );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		// Closing does not call finish(); call finish() first to receive pending blocks.
		_pwmDecoder.close();
	}
}
