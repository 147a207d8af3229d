package org.zalmerel.modem.ext.morse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.zalmerel.codec.MorseEncoder;
import org.zalmerel.component.AbstractConnectableAutomaton;
import org.zalmerel.data.MorseSymbol;
import org.zalmerel.io.AbstractDatagramsTransmitter;
import org.zalmerel.io.ShortTransmitterDecorator;
import org.zalmerel.io.ShortsSource;
import org.zalmerel.io.ShortsTransmitter;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModemEncoder;
import org.zalmerel.modem.ModulationFormat;
import org.zalmerel.modem.ModulatorStatus;

/**
 * Streams Morse text or symbols as PCM on the modem {@link OutputStream} or
 * signed PCM-16 samples to a {@link ShortsTransmitter}.
 */
public final class MorseModemEncoder extends AbstractConnectableAutomaton implements ModemEncoder<Character> {

	private final MorseModemMetrics _modemMetrics;
	private final OutputStream _outputStream;
	private final ShortsTransmitter _shortsTransmitter;
	private final MorseEncoder _encoder;
	/**
	 * SILENCE while a leading or trailing word gap is written, ENCODING while symbols are written,
	 * and IDLE otherwise, including after a failed write.
	 */
	private ModulatorStatus _status = ModulatorStatus.IDLE;

	/**
	 * Fraction of a frame carried from one symbol to the next, always in [0, 1), so rounding never
	 * builds up into timing drift.
	 */
	private double _frameRemainder;
	/**
	 * Tone phase in radians, kept within [0, 2π). It also advances during gaps, so every mark
	 * continues one unbroken sine timeline.
	 */
	private double _phase;

	/**
	 * Set once the leading word gap has been written. It decides both whether that gap is still
	 * due and whether close writes a trailing one.
	 */
	private boolean _hasWrittenSymbol;

	/**
	 * Creates a standard signed PCM-16 Morse encoder.
	 *
	 * @param aOutputStream The output stream receiving the PCM frames.
	 *
	 * @throws IOException Thrown when opening the Morse stream fails.
	 */
	public MorseModemEncoder( OutputStream aOutputStream ) throws IOException {
		this( MorseModemMode.STANDARD_20_WPM, aOutputStream );
	}

	/**
	 * Creates a standard short PCM Morse encoder.
	 *
	 * @param aShortsSource The short destination receiving generated PCM-16
	 *        frames.
	 *
	 * @throws IOException Thrown when opening the Morse stream fails.
	 */
	public MorseModemEncoder( ShortsSource aShortsSource ) throws IOException {
		this( MorseModemMode.STANDARD_20_WPM, aShortsSource );
	}

	/**
	 * Creates a Morse encoder for the supplied metrics.
	 *
	 * @param aMetrics The Morse modem metrics.
	 * @param aOutputStream The output stream receiving the PCM frames.
	 *
	 * @throws IOException Thrown when opening the Morse stream fails.
	 */
	public MorseModemEncoder( MorseModemMetrics aMetrics, OutputStream aOutputStream ) throws IOException {
		_modemMetrics = new MorseModemConfiguration( aMetrics );
		_outputStream = Objects.requireNonNull( aOutputStream, "The output stream must not be null." );
		_shortsTransmitter = null;
		_encoder = new MorseEncoder( new SymbolTransmitter() );
		open();
	}

	/**
	 * Creates a Morse encoder for the supplied short metrics.
	 *
	 * @param aMetrics The Morse modem metrics.
	 * @param aShortsSource The short destination receiving generated PCM-16
	 *        frames.
	 *
	 * @throws IOException Thrown when opening the Morse stream fails.
	 */
	public MorseModemEncoder( MorseModemMetrics aMetrics, ShortsSource aShortsSource ) throws IOException {
		this( aMetrics, new ShortTransmitterDecorator( Objects.requireNonNull( aShortsSource, "The short destination must not be null." ) ) );
	}

	/**
	 * Creates a Morse encoder writing PCM-16 samples to an open short
	 * transmitter.
	 *
	 * @param aMetrics The Morse modem metrics.
	 * @param aShortsTransmitter The short transmitter receiving generated PCM-16
	 *        frames.
	 *
	 * @throws IOException Thrown when opening the Morse stream fails.
	 */
	public MorseModemEncoder( MorseModemMetrics aMetrics, ShortsTransmitter aShortsTransmitter ) throws IOException {
		_modemMetrics = new MorseModemConfiguration( aMetrics );
		// Samples are handed over as shorts, so any other modulation format is rejected before the
		// transmitter is used.
		if ( _modemMetrics.getModulationFormat() != ModulationFormat.SHORT ) {
			throw new IllegalArgumentException( "A short destination requires signed PCM-16 Morse modem metrics." );
		}
		_outputStream = null;
		_shortsTransmitter = Objects.requireNonNull( aShortsTransmitter, "The short transmitter must not be null." );
		// The transmitter is never opened here. The caller must open it, and close later closes
		// it.
		if ( !_shortsTransmitter.isOpened() ) {
			throw new IOException( "The short transmitter must be open." );
		}
		_encoder = new MorseEncoder( new SymbolTransmitter() );
		open();
	}

	/** {@inheritDoc} */
	@Override
	public void transmit( Character aCharacter ) throws IOException {
		if ( !isOpened() ) {
			throw new IOException( "The Morse modem encoder is not open." );
		}
		_encoder.transmit( aCharacter );
	}

	/** {@inheritDoc} */
	@Override
	public void transmit( Character[] aCharacters, int aOffset, int aLength ) throws IOException {
		if ( !isOpened() ) {
			throw new IOException( "The Morse modem encoder is not open." );
		}
		_encoder.transmit( aCharacters, aOffset, aLength );
	}

	/**
	 * Converts text to Morse symbols and writes the generated PCM frames.
	 *
	 * @param aText The text to transmit.
	 *
	 * @throws IOException Thrown when the text cannot be transmitted or the
	 *         output cannot be written.
	 */
	public void transmitText( CharSequence aText ) throws IOException {
		if ( !isOpened() ) {
			throw new IOException( "The Morse modem encoder is not open." );
		}
		_encoder.transmitText( aText );
	}

	/**
	 * Every symbol is checked for null before a single frame is written, so a bad array leaves the
	 * output untouched.
	 */
	private void transmitSymbols( MorseSymbol[] aSymbols, int aOffset, int aLength ) throws IOException {
		Objects.requireNonNull( aSymbols, "The Morse symbols must not be null." );
		Objects.checkFromIndexSize( aOffset, aLength, aSymbols.length );
		if ( !isOpened() ) {
			throw new IOException( "The Morse modem encoder is not open." );
		}
		// An empty range writes nothing, not even the leading word gap.
		if ( aLength == 0 ) {
			return;
		}
		for ( int i = aOffset; i < aOffset + aLength; i++ ) {
			Objects.requireNonNull( aSymbols[i], "A Morse symbol must not be null." );
		}
		try {
			// The first non-empty call begins with one word gap of silence, starting from zero
			// phase and no carried fraction.
			if ( !_hasWrittenSymbol ) {
				_frameRemainder = 0d;
				_phase = 0d;
				_status = ModulatorStatus.SILENCE;
				writeSymbol( MorseSymbol.WORD_GAP );
				_hasWrittenSymbol = true;
			}
			_status = ModulatorStatus.ENCODING;
			for ( int i = aOffset; i < aOffset + aLength; i++ ) {
				writeSymbol( aSymbols[i] );
			}
		}
		finally {
			// Status falls back to IDLE whether writing succeeded or threw.
			_status = ModulatorStatus.IDLE;
		}
	}

	/** {@inheritDoc} */
	@Override
	public ModulatorStatus getModulatorStatus() {
		return _status;
	}

	/** {@inheritDoc} */
	@Override
	public MorseModemMetrics getModemMetrics() {
		return _modemMetrics;
	}

	/** {@inheritDoc} */
	@Override
	public void flush() throws IOException {
		_encoder.flush();
	}

	/**
	 * Writes a final word gap when symbols were transmitted.
	 *
	 * @throws IOException Thrown when the output stream cannot be closed.
	 */
	@Override
	public void close() throws IOException {
		closeConnection( _encoder::close );
	}

	private void writeSymbol( MorseSymbol aSymbol ) throws IOException {
		// Fractional frames carry forward. If toFrames yields 10.4, the symbol gets 10 frames and
		// 0.4 carries, so the next 10.4 becomes 10.8 (10 frames) and then 11.2 (11 frames).
		final double theExactFrames = _modemMetrics.toFrames( aSymbol.getDurationUnits() ) + _frameRemainder;
		final int theFrames = (int) Math.floor( theExactFrames );
		_frameRemainder = theExactFrames - theFrames;
		for ( int i = 0; i < theFrames; i++ ) {
			final int theSample = aSymbol.isMark() ? (int) Math.round( Math.sin( _phase ) * _modemMetrics.getAmplitude() ) : 0;
			writeFrame( theSample );
			// The step per frame is 2π·tone/rate, about 0.0997 radians at 700 Hz and 44,100 Hz.
			// The phase advances once per frame, not once per channel.
			_phase += ( 2d * Math.PI * _modemMetrics.getToneFrequency() / _modemMetrics.getSampleRate() );
			// Wrapping keeps the argument of sin small, so precision does not degrade on long
			// transmissions.
			if ( _phase >= 2d * Math.PI ) {
				_phase %= 2d * Math.PI;
			}
		}
	}

	private void flushOutput() throws IOException {
		if ( _outputStream != null ) {
			_outputStream.flush();
		}
		else {
			_shortsTransmitter.flush();
		}
	}

	/**
	 * The trailing gap is written only after at least one symbol. The output is closed even when
	 * writing the gap fails, and a close failure is then attached as suppressed to the first one.
	 */
	private void closeOutput() throws IOException {
		IOException theException = null;
		try {
			if ( _hasWrittenSymbol ) {
				_status = ModulatorStatus.SILENCE;
				writeSymbol( MorseSymbol.WORD_GAP );
			}
		}
		catch ( IOException e ) {
			theException = e;
		}
		_status = ModulatorStatus.IDLE;
		try {
			if ( _outputStream != null ) {
				_outputStream.close();
			}
			else {
				_shortsTransmitter.close();
			}
		}
		catch ( IOException e ) {
			if ( theException == null ) {
				theException = e;
			}
			else {
				theException.addSuppressed( e );
			}
		}
		if ( theException != null ) {
			throw theException;
		}
	}

	/**
	 * One frame carries one sample per channel. STEREO duplicates the tone, LEFT silences the
	 * right channel, and any other selector silences the left.
	 */
	private void writeFrame( int aSample ) throws IOException {
		final ChannelSelector theSelector = _modemMetrics.getChannelSelector();
		if ( theSelector == ChannelSelector.MONO ) {
			writeSample( aSample );
		}
		else if ( theSelector == ChannelSelector.STEREO ) {
			writeSample( aSample );
			writeSample( aSample );
		}
		else if ( theSelector == ChannelSelector.LEFT ) {
			writeSample( aSample );
			writeSample( 0 );
		}
		else {
			writeSample( 0 );
			writeSample( aSample );
		}
	}

	private void writeSample( int aSample ) throws IOException {
		if ( _shortsTransmitter != null ) {
			// The cast keeps only the low 16 bits; the value is not clamped.
			_shortsTransmitter.transmitShort( (short) aSample );
			return;
		}
		if ( _modemMetrics.getModulationFormat() == ModulationFormat.BYTE ) {
			// Unsigned 8-bit: the sample is offset by 128 and clamped to 0..255, so 0 becomes 128
			// and −16,000 saturates to 0.
			_outputStream.write( Math.max( 0, Math.min( 255, aSample + 128 ) ) );
		}
		else {
			// Little-endian signed 16-bit, low byte first: −2 is written as 0xFE, 0xFF.
			_outputStream.write( aSample & 0xFF );
			_outputStream.write( aSample >>> 8 & 0xFF );
		}
	}

	/**
	 * Sink handed to the MorseEncoder. Each symbol it receives is rendered as PCM by the enclosing
	 * encoder, and its close delegates to closeOutput.
	 */
	private final class SymbolTransmitter extends AbstractDatagramsTransmitter<MorseSymbol> {

		private SymbolTransmitter() throws IOException {
			open();
		}

		@Override
		public void transmit( MorseSymbol aSymbol ) throws IOException {
			// Single symbols take the same path, so they get the same validation and leading gap.
			transmitSymbols( new MorseSymbol[] { aSymbol }, 0, 1 );
		}

		@Override
		public void transmit( MorseSymbol[] aSymbols, int aOffset, int aLength ) throws IOException {
			transmitSymbols( aSymbols, aOffset, aLength );
		}

		@Override
		public void flush() throws IOException {
			flushOutput();
		}

		@Override
		public void close() throws IOException {
			closeConnection( MorseModemEncoder.this::closeOutput );
		}
	}
}
