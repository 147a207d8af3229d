/*
 * Works from one configuration fixed at construction. fromHostBytes parses host bytes into an
 * executable and wraps it in the file type for the configured mode. createDecoder and
 * createEncoder each hand that same configuration to a new decoder or encoder.
 */
package org.zalmerel.modem.ext.atari;

import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.TapeCodec;
import org.zalmerel.modem.TapeDecoder;
import org.zalmerel.modem.TapeEncoder;
import org.zalmerel.modem.TapeFile;

/**
 * Central manager for the supported Atari tape modes.
 */
public final class AtariTapeCodec implements TapeCodec<AtariTapeMode, AtariTapeBlock, TapeFile<AtariTapeMode>, AtariTapeConfiguration> {

	private final AtariTapeConfiguration _configuration;

	public AtariTapeCodec( AtariTapeMode aTapeMode ) {
		// Takes the builder's defaults for the given mode.
		this( AtariTapeConfiguration.builder( aTapeMode ).build() );
	}

	public AtariTapeCodec( AtariTapeMetrics aMetrics ) {
		_configuration = new AtariTapeConfiguration( aMetrics );
	}

	@Override
	public AtariTapeConfiguration getConfiguration() {
		return _configuration;
	}

	@Override
	public TapeFile<AtariTapeMode> fromHostBytes( byte[] aBytes ) {
		final AtariExecutable theExecutable = AtariExecutable.fromBytes( Objects.requireNonNull( aBytes, "The Atari host file bytes must not be null." ) );
		// With no default branch the switch compiles only while it covers every tape mode, so a
		// new mode needs a case here.
		return switch ( _configuration.getTapeMode() ) {
		case ATARI_FSK -> new AtariFskTapeFile( theExecutable );
		case TURBO_2000 -> Turbo2000TapeFile.builder().withExecutable( theExecutable ).build();
		case ATARI_SUPER_TURBO -> AtariSuperTurboTapeFile.builder().withExecutable( theExecutable ).build();
		};
	}

	@Override
	public TapeDecoder<AtariTapeMode, AtariTapeBlock, TapeFile<AtariTapeMode>> createDecoder() {
		return new AtariTapeDecoder( _configuration );
	}

	@Override
	public TapeEncoder<AtariTapeMode, TapeFile<AtariTapeMode>> createEncoder( ShortsSource aShortsSource ) {
		return new AtariTapeEncoder( _configuration, Objects.requireNonNull( aShortsSource, "The PCM destination must not be null." ) );
	}
}
