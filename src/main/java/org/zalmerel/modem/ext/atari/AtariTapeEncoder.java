/*
 * Builds one writer, for the mode the metrics select, on the shared PCM destination, and sends
 * each file to that writer after checking that the file's mode matches. The configuration supplies
 * the sample rate, the channel selector and the metrics for that mode, and the writer fields of
 * the other modes stay null.
 */
package org.zalmerel.modem.ext.atari;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.TapeEncoder;
import org.zalmerel.modem.TapeFile;

/**
 * Encodes Atari tape files into PCM with the writer of the configured mode.
 */
public final class AtariTapeEncoder implements TapeEncoder<AtariTapeMode, TapeFile<AtariTapeMode>> {

	/**
	 * Only the configured mode's writer is non-null.
	 */
	private final AtariTapeConfiguration _configuration;
	private final AtariFskTapeEncoder _fskEncoder;
	private final Turbo2000TapeEncoder _turbo2000Encoder;
	private final AtariSuperTurboTapeEncoder _superTurboEncoder;

	public AtariTapeEncoder( AtariTapeMetrics aMetrics, ShortsSource aShortsSource ) {
		_configuration = new AtariTapeConfiguration( aMetrics );
		Objects.requireNonNull( aShortsSource, "The PCM destination must not be null." );
		final int theSampleRate = _configuration.getSampleRate();
		// orElseThrow throws NoSuchElementException if the configuration gives no FSK metrics for
		// the FSK mode.
		_fskEncoder = _configuration.getTapeMode() == AtariTapeMode.ATARI_FSK ? new AtariFskTapeEncoder( _configuration.getFskMetrics().orElseThrow(), theSampleRate, _configuration.getChannelSelector(), aShortsSource ) : null;
		_turbo2000Encoder = _configuration.getTapeMode() == AtariTapeMode.TURBO_2000 ? new Turbo2000TapeEncoder( _configuration.getTurboMetrics().orElseThrow(), theSampleRate, _configuration.getChannelSelector(), aShortsSource ) : null;
		// Only Super Turbo takes a pilot length, and it uses the encoder's default.
		_superTurboEncoder = _configuration.getTapeMode() == AtariTapeMode.ATARI_SUPER_TURBO ? new AtariSuperTurboTapeEncoder( _configuration.getTurboMetrics().orElseThrow(), theSampleRate, _configuration.getChannelSelector(), aShortsSource, AtariSuperTurboTapeEncoder.DEFAULT_PILOT_PULSES ) : null;
	}

	@Override
	public void encode( TapeFile<AtariTapeMode> aFile ) throws IOException {
		final TapeFile<AtariTapeMode> theFile = Objects.requireNonNull( aFile, "The Atari tape file must not be null." );
		if ( theFile.getTapeMode() != _configuration.getTapeMode() ) {
			// Without this check, a file of another mode would reach a null writer in the switch
			// below.
			throw new IllegalArgumentException( "Tape file mode <" + theFile.getTapeMode() + "> differs from encoder mode <" + _configuration.getTapeMode() + ">." );
		}
		// The mode check above makes the writer of a matching file type non-null.
		switch ( theFile ) {
		case AtariFskTapeFile theFskFile -> _fskEncoder.encode( theFskFile );
		case Turbo2000TapeFile theTurbo2000File -> _turbo2000Encoder.encode( theTurbo2000File );
		case AtariSuperTurboTapeFile theSuperTurboFile -> _superTurboEncoder.encode( theSuperTurboFile );
		// A file whose mode matches but whose class is none of the three still ends up here.
		default -> throw new IllegalArgumentException( "Unsupported Atari tape file type <" + theFile.getClass().getName() + ">." );
		}
	}

	@Override
	public void close() throws IOException {
		// Only the one writer that exists is closed. The chain falls through to the Super Turbo
		// writer whenever the other two are null.
		if ( _fskEncoder != null ) {
			_fskEncoder.close();
		}
		else if ( _turbo2000Encoder != null ) {
			_turbo2000Encoder.close();
		}
		else {
			_superTurboEncoder.close();
		}
	}
}
