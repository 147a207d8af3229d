package org.zalmerel.modem.ext.c64;

import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.TapeCodec;
import org.zalmerel.modem.TapeDecoder;
import org.zalmerel.modem.TapeEncoder;
import org.zalmerel.modem.TapeFile;

/**
 * Defines a Commodore 64 tape codec converting {@link C64Program} host bytes
 * to tape files of the configured tape mode and creating the according tape
 * decoders and encoders.
 */
public final class C64TapeCodec implements TapeCodec<C64TapeMode, C64TapeBlock, TapeFile<C64TapeMode>, C64TapeConfiguration> {

	private final C64TapeConfiguration _configuration;

	/**
	 * Constructs a codec using the default configuration for the given tape
	 * mode.
	 *
	 * @param aTapeMode The Commodore 64 loading implementation.
	 */
	public C64TapeCodec( C64TapeMode aTapeMode ) {
		this( C64TapeConfiguration.builder( aTapeMode ).build() );
	}

	/**
	 * Constructs a codec using a custom Commodore 64 loading implementation.
	 *
	 * @param aMetrics The Commodore 64 loading implementation.
	 */
	public C64TapeCodec( C64TapeMetrics aMetrics ) {
		_configuration = new C64TapeConfiguration( aMetrics );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public C64TapeConfiguration getConfiguration() {
		return _configuration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TapeFile<C64TapeMode> fromHostBytes( byte[] aBytes ) {
		// The host bytes supply the load address and payload for either file kind.
		C64Program theProgram = C64Program.fromBytes( Objects.requireNonNull( aBytes, "The Commodore 64 host file bytes must not be null." ) );
		// The tape mode decides the file kind: ROM modes build standard files, and the turbo modes
		// build fastload files. This switch has no default, so adding a new mode fails to compile
		// until it is handled here.
		return switch ( _configuration.getTapeMode() ) {
			case ROM_PAL, ROM_NTSC -> C64RomTapeFile.builder().withTapeMode( _configuration.getTapeMode() ).withProgram( theProgram ).build();
			case TURBO_TAPE_64, NOVALOAD_SPECIAL -> C64FastloadTapeFile.builder( _configuration.getTapeMode() ).withProgram( theProgram ).build();
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TapeDecoder<C64TapeMode, C64TapeBlock, TapeFile<C64TapeMode>> createDecoder() {
		return new C64TapeDecoder( _configuration );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TapeEncoder<C64TapeMode, TapeFile<C64TapeMode>> createEncoder( ShortsSource aShortsSource ) {
		// The null check fails here at creation instead of later during encoding.
		return new C64TapeEncoder( _configuration, Objects.requireNonNull( aShortsSource, "The PCM destination must not be null." ) );
	}
}
