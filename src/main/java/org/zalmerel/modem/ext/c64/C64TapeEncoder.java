package org.zalmerel.modem.ext.c64;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.TapeEncoder;
import org.zalmerel.modem.TapeFile;

/**
 * Streaming Commodore 64 file-level tape encoder. Complete
 * {@link C64RomTapeFile} and {@link C64FastloadTapeFile} artifacts are
 * encoded into modulated PCM samples using the configured encoding mode.
 */
public final class C64TapeEncoder implements TapeEncoder<C64TapeMode, TapeFile<C64TapeMode>> {

	private final C64TapeConfiguration _configuration;
	private final C64RomTapeEncoder _romEncoder;
	private final C64FastloadTapeEncoder _fastloadEncoder;

	/**
	 * Creates an encoder for the given C64 tape mode preset.
	 *
	 * @param aTapeMode The C64 tape mode preset.
	 * @param aShortsSource The consumer for the encoded PCM samples.
	 */
	public C64TapeEncoder( C64TapeMode aTapeMode, ShortsSource aShortsSource ) {
		this( C64TapeConfiguration.builder( aTapeMode ).build(), aShortsSource );
	}

	/**
	 * Creates an encoder for the given C64 tape mode preset and target format.
	 *
	 * @param aTapeMode The C64 tape mode preset.
	 * @param aSampleRate The output sample rate in Hertz.
	 * @param aChannelSelector The output channel selection.
	 * @param aShortsSource The consumer for the encoded PCM samples.
	 */
	public C64TapeEncoder( C64TapeMode aTapeMode, int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource ) {
		this( C64TapeConfiguration.builder( aTapeMode ).withSampleRate( aSampleRate ).withChannelSelector( aChannelSelector ).build(), aShortsSource );
	}

	/**
	 * Creates an encoder from complete C64 tape metrics.
	 *
	 * @param aMetrics The C64 tape metrics.
	 * @param aShortsSource The consumer for the encoded PCM samples.
	 */
	public C64TapeEncoder( C64TapeMetrics aMetrics, ShortsSource aShortsSource ) {
		_configuration = new C64TapeConfiguration( aMetrics );
		// The configuration is validated before the destination, so inconsistent metrics fail
		// first even when the destination is also null.
		Objects.requireNonNull( aShortsSource, "The PCM destination must not be null." );
		if ( _configuration.getRomMetrics().isPresent() ) {
			_romEncoder = new C64RomTapeEncoder( _configuration.getRomMetrics().orElseThrow(), _configuration.getSampleRate(), _configuration.getChannelSelector(), aShortsSource, C64RomTapeEncoder.DEFAULT_HEADER_PILOT_PULSES, C64RomTapeEncoder.DEFAULT_DATA_PILOT_PULSES, C64RomTapeEncoder.DEFAULT_INTER_COPY_PULSES );
			_fastloadEncoder = null;
		}
		else {
			_romEncoder = null;
			_fastloadEncoder = new C64FastloadTapeEncoder( _configuration.getTapeMode(), _configuration.getFastloadMetrics().orElseThrow(), _configuration.getSampleRate(), _configuration.getChannelSelector(), aShortsSource );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void encode( TapeFile<C64TapeMode> aFile ) throws IOException {
		final TapeFile<C64TapeMode> theFile = Objects.requireNonNull( aFile, "The C64 tape file must not be null." );
		// The modes must be identical, so an NTSC ROM encoder rejects a PAL ROM file even though
		// both are ROM files.
		if ( theFile.getTapeMode() != _configuration.getTapeMode() ) {
			throw new IllegalArgumentException( "Tape file mode <" + theFile.getTapeMode() + "> differs from encoder mode <" + _configuration.getTapeMode() + ">." );
		}
		// @formatter:off
		if ( theFile instanceof C64RomTapeFile theRomFile && ( _romEncoder != null ) ) {
			// Exactly one encoder is non-null, set from whether ROM metrics are present.
			_romEncoder.encode( theRomFile );
		}
		else if ( theFile instanceof C64FastloadTapeFile theFastloadFile && ( _fastloadEncoder != null ) ) {
			_fastloadEncoder.encode( theFastloadFile );
		}
		// @formatter:on
		else {
			throw new IllegalArgumentException( "Unsupported C64 tape file type <" + theFile.getClass().getName() + "> for mode <" + _configuration.getTapeMode() + ">." );
		}
	}

	/**
	 * Encodes a C64 ROM tape file.
	 *
	 * @param aFile The C64 ROM tape file.
	 * 
	 * @throws IOException Thrown when writing to the sample destination fails.
	 */
	public void encode( C64RomTapeFile aFile ) throws IOException {
		// Generic tape-file encoding performs the same mode, null, and type validation:
		encode( (TapeFile<C64TapeMode>) aFile );
	}

	/**
	 * Encodes a C64 fastloader tape file.
	 *
	 * @param aFile The C64 fastloader tape file.
	 * 
	 * @throws IOException Thrown when writing to the sample destination fails.
	 */
	public void encode( C64FastloadTapeFile aFile ) throws IOException {
		// Generic tape-file encoding performs the same mode, null, and type validation:
		encode( (TapeFile<C64TapeMode>) aFile );
	}

	/**
	 * Encodes a C64 program using the configured tape mode. ROM modes create a
	 * BASIC ROM file and fastloader modes create the corresponding fastloader
	 * file.
	 *
	 * @param aProgram The C64 program.
	 * 
	 * @throws IOException Thrown when writing to the sample destination fails.
	 */
	public void encode( C64Program aProgram ) throws IOException {
		final C64Program theProgram = Objects.requireNonNull( aProgram, "The C64 program must not be null." );
		// Deciding by which encoder exists is the same as deciding by mode, because ROM metrics
		// are present exactly for ROM modes.
		if ( _romEncoder != null ) {
			// The file takes the encoder's own mode, so the mode check in encode always passes for
			// files built here.
			encode( C64RomTapeFile.builder().withTapeMode( _configuration.getTapeMode() ).withProgram( theProgram ).build() );
		}
		else {
			encode( C64FastloadTapeFile.builder( _configuration.getTapeMode() ).withProgram( theProgram ).build() );
		}
	}

	/**
	 * Returns the validated configuration of this encoder.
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
	public void close() throws IOException {
		// Only the encoder that was created is closed. The other one is always null.
		if ( _romEncoder != null ) {
			_romEncoder.close();
		}
		else {
			_fastloadEncoder.close();
		}
	}
}
