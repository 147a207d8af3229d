/*
 * Decodes International Morse into characters from an InputStream, a short array or a live
 * ShortsReceiver. The stream and array paths decode everything at construction: they obtain
 * metrics (supplied, or probed from leading samples), turn the whole PCM into symbols with
 * MorseSignalAnalyzer, and preload and close a SymbolReceiver. MorseDecoder then reads characters
 * from that receiver. The ShortsReceiver path is incremental: available(), receive() and
 * receiveText() pull whatever samples are waiting. When probing, those samples are buffered until
 * enough exist to acquire metrics, and only then fed to the analyzer. Symbols are forwarded only
 * at character or word gaps, and finish() flushes the rest and ends the symbol stream.
 */
package org.zalmerel.modem.ext.morse;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.zalmerel.codec.MorseDecoder;
import org.zalmerel.component.AbstractConnectableAutomaton;
import org.zalmerel.data.MorseSymbol;
import org.zalmerel.io.AbstractDatagramsReceiver;
import org.zalmerel.io.ShortsReceiver;
import org.zalmerel.modem.DemodulatorStatus;
import org.zalmerel.modem.ModemDecoder;
import org.zalmerel.modem.ModulationFormat;

/**
 * Decodes International Morse transmissions from PCM input streams, PCM-16
 * sample arrays or streaming short receivers.
 */
public final class MorseModemDecoder extends AbstractConnectableAutomaton implements ModemDecoder<Character> {

	/**
	 * Stays null in incremental probing mode until acquireMetrics succeeds, which is why it is not
	 * final.
	 */
	private MorseModemMetrics _modemMetrics;
	/**
	 * Closed by close() after the decoder; for array input it is a no-op.
	 */
	private final Closeable _source;
	private final MorseDecoder _decoder;
	/**
	 * Non-null only in incremental mode, and most public methods branch on it.
	 */
	private final ShortsReceiver _shortsReceiver;
	/**
	 * Non-null only when an incremental decoder must probe its own metrics.
	 */
	private final MorseProbeConfiguration _probeMetrics;
	private final SymbolReceiver _symbolReceiver;
	/**
	 * Symbols seen since the last gap, held back so the symbol receiver only ever receives
	 * complete characters or words.
	 */
	private final List<MorseSymbol> _pendingSymbols = new ArrayList<>();
	/**
	 * Null for pre-decoded input, and in incremental probing mode until metrics are acquired.
	 */
	private MorseSignalAnalyzer _signalAnalyzer;
	private DemodulatorStatus _status = DemodulatorStatus.IDLE;
	/**
	 * Samples waiting for probing, capped by appendProbeSamples at the probe limit and emptied
	 * once they are decoded.
	 */
	private short[] _probeSamples = new short[] {};
	private long _sampleCount;
	/**
	 * Set by finish(); afterwards no further samples are pulled.
	 */
	private boolean _isFinished;

	/**
	 * Decodes PCM with automatically probed metrics.
	 */
	public MorseModemDecoder( InputStream aInputStream ) throws IOException {
		this( new MorseProbeInputStream( aInputStream ) );
	}

	/**
	 * Decodes PCM with metrics probed using the given probe metrics.
	 */
	public MorseModemDecoder( InputStream aInputStream, MorseProbeMetrics aProbeMetrics ) throws IOException {
		this( new MorseProbeInputStream( aInputStream, aProbeMetrics ) );
	}

	/**
	 * Decodes PCM with the metrics supplied by the probing stream.
	 */
	public MorseModemDecoder( MorseProbeInputStream aInputStream ) throws IOException {
		// The probing stream supplies the metrics, and decode then reads the PCM bytes through
		// that same stream.
		this( decode( aInputStream, aInputStream.getModemMetrics() ) );
	}

	/**
	 * Decodes PCM with externally provided metrics.
	 */
	public MorseModemDecoder( MorseModemMetrics aMetrics, InputStream aInputStream ) throws IOException {
		this( decode( aInputStream, aMetrics ) );
	}

	/**
	 * Decodes PCM samples with automatically probed metrics.
	 */
	public MorseModemDecoder( short[] aShorts ) throws IOException {
		this( aShorts, MorseProbeMode.STANDARD );
	}

	/**
	 * Decodes PCM samples with metrics probed using the given probe metrics.
	 */
	public MorseModemDecoder( short[] aShorts, MorseProbeMetrics aProbeMetrics ) throws IOException {
		this( decode( aShorts, aProbeMetrics ) );
	}

	/**
	 * Decodes PCM samples with externally provided metrics.
	 */
	public MorseModemDecoder( MorseModemMetrics aMetrics, short[] aShorts ) throws IOException {
		this( decode( aShorts, new MorseModemConfiguration( aMetrics ) ) );
	}

	/**
	 * Decodes a streaming short receiver source with automatically probed
	 * metrics.
	 */
	public MorseModemDecoder( ShortsReceiver aShortsReceiver ) throws IOException {
		this( MorseProbeMode.STANDARD, aShortsReceiver );
	}

	/**
	 * Decodes a streaming short receiver source with externally provided
	 * metrics.
	 */
	public MorseModemDecoder( MorseModemMetrics aMetrics, ShortsReceiver aShortsReceiver ) throws IOException {
		// Fixed metrics make the decoder ready to analyze from the first sample, with no probing.
		this( new MorseModemConfiguration( aMetrics ), null, aShortsReceiver );
	}

	/**
	 * Decodes a streaming short receiver source with metrics probed using the
	 * given probe metrics.
	 */
	public MorseModemDecoder( MorseProbeMetrics aProbeMetrics, ShortsReceiver aShortsReceiver ) throws IOException {
		this( null, new MorseProbeConfiguration( aProbeMetrics ), aShortsReceiver );
	}

	private MorseModemDecoder( MorseModemConfiguration aMetrics, MorseProbeConfiguration aProbeMetrics, ShortsReceiver aShortsReceiver ) throws IOException {
		// A ShortsReceiver delivers signed 16-bit samples, so any metrics or probe settings for
		// another format are rejected.
		if ( ( aMetrics != null && aMetrics.getModulationFormat() != ModulationFormat.SHORT ) || ( aProbeMetrics != null && aProbeMetrics.getModulationFormat() != ModulationFormat.SHORT ) ) {
			throw new IllegalArgumentException( "A short receiver requires signed PCM-16 Morse metrics." );
		}
		_modemMetrics = aMetrics;
		_probeMetrics = aProbeMetrics;
		_shortsReceiver = Objects.requireNonNull( aShortsReceiver, "The short receiver must not be null." );
		_source = _shortsReceiver::close;
		_symbolReceiver = new SymbolReceiver();
		_decoder = new MorseDecoder( _symbolReceiver );
		// With known metrics the analyzer exists at once and the status is IDLE; without them the
		// status is SEARCHING_SIGNAL until probing succeeds.
		_signalAnalyzer = aMetrics != null ? new MorseSignalAnalyzer( aMetrics ) : null;
		_status = aMetrics != null ? DemodulatorStatus.IDLE : DemodulatorStatus.SEARCHING_SIGNAL;
		open();
	}

	private MorseModemDecoder( Decoded aDecoded ) throws IOException {
		_modemMetrics = aDecoded._metrics;
		_source = aDecoded._source;
		_shortsReceiver = null;
		_probeMetrics = null;
		// This receiver is already filled and closed, so MorseDecoder sees a finite symbol stream;
		// the analyzer stays null and the status stays IDLE.
		_symbolReceiver = new SymbolReceiver( aDecoded._symbols );
		_decoder = new MorseDecoder( _symbolReceiver );
		open();
	}

	/**
	 * Returns the decoder status.
	 */
	@Override
	public DemodulatorStatus getDemodulatorStatus() {
		return _status;
	}

	/**
	 * Returns the acquired metrics.
	 */
	@Override
	public MorseModemMetrics getModemMetrics() {
		if ( _modemMetrics == null ) {
			throw new IllegalStateException( "The Morse modem metrics have not been acquired yet." );
		}
		return _modemMetrics;
	}

	/**
	 * Receives the next decoded character.
	 */
	@Override
	public Character receive() throws IOException {
		// In incremental mode, available() first decodes any newly received samples, and an empty
		// result raises EOFException instead of reading from the decoder.
		if ( _shortsReceiver != null && available() == 0 ) {
			throw new EOFException( "No decoded Morse character is available." );
		}
		return _decoder.receive();
	}

	/**
	 * Receives all currently available decoded characters as text.
	 */
	public String receiveText() throws IOException {
		if ( _shortsReceiver == null ) {
			return _decoder.receiveText();
		}
		StringBuilder theText = new StringBuilder();
		// Each call to available() pulls and decodes fresh samples, so the loop also takes
		// characters completed by newly arrived audio.
		while ( available() > 0 ) {
			theText.append( _decoder.receive() );
		}
		return theText.toString();
	}

	/**
	 * Returns the number of currently available decoded characters after
	 * decoding all received PCM samples.
	 */
	@Override
	public int available() throws IOException {
		// Once finished, the sample source is no longer consulted and only characters already
		// decoded remain.
		if ( _shortsReceiver != null && !_isFinished ) {
			decodeAvailableSamples();
		}
		return _decoder.available();
	}

	/**
	 * Finishes an open-ended PCM stream and flushes the final decoded symbols.
	 */
	public void finish() throws IOException {
		if ( _shortsReceiver == null || _isFinished ) {
			return;
		}
		// Samples still waiting are pulled before the final flush.
		decodeAvailableSamples();
		// If probing never completed, it is forced now with whatever samples are buffered, even
		// below the limit; it throws when nothing was received or when the probe fails.
		if ( _signalAnalyzer == null ) {
			acquireMetrics( true );
			acceptSymbols( _signalAnalyzer.decode( _probeSamples ) );
			_probeSamples = new short[] {};
		}
		// The analyzer may still hold a trailing element with no following gap, and finishing
		// emits it.
		acceptSymbols( _signalAnalyzer.finish() );
		// Symbols after the last gap are pushed anyway, so the final character is not lost.
		if ( !_pendingSymbols.isEmpty() ) {
			_symbolReceiver.accept( _pendingSymbols.toArray( MorseSymbol[]::new ) );
			_pendingSymbols.clear();
		}
		// Closing the symbol receiver marks the end of input for MorseDecoder.
		_symbolReceiver.finish();
		_isFinished = true;
		_status = DemodulatorStatus.IDLE;
	}

	/**
	 * Returns the number of signed PCM-16 samples received so far.
	 */
	public long getSampleCount() {
		return _sampleCount;
	}

	/**
	 * Closes the decoder and its underlying source.
	 */
	@Override
	public void close() throws IOException {
		closeConnection( this::closeSources );
	}

	// /////////////////////////////////////////////////////////////////////////
	// INTERNALS:
	// /////////////////////////////////////////////////////////////////////////

	private void decodeAvailableSamples() throws IOException {
		final int theAvailable = _shortsReceiver.available();
		if ( theAvailable <= 0 ) {
			return;
		}
		final short[] theSamples = _shortsReceiver.receiveShorts( theAvailable );
		// addExact raises ArithmeticException rather than wrapping the count past Long.MAX_VALUE.
		_sampleCount = Math.addExact( _sampleCount, theSamples.length );
		if ( _signalAnalyzer == null ) {
			// Probing is retried on every pull while the analyzer is missing; once it succeeds,
			// the whole buffered window is decoded first, so no probed audio is skipped.
			appendProbeSamples( theSamples );
			acquireMetrics( false );
			if ( _signalAnalyzer == null ) {
				return;
			}
			acceptSymbols( _signalAnalyzer.decode( _probeSamples ) );
			_probeSamples = new short[] {};
		}
		else {
			acceptSymbols( _signalAnalyzer.decode( theSamples ) );
		}
		// DECODING means at least one character is ready; otherwise the status returns to IDLE.
		_status = _decoder.available() > 0 ? DemodulatorStatus.DECODING : DemodulatorStatus.IDLE;
	}

	private void appendProbeSamples( short[] aSamples ) {
		// The probe limit is given in bytes, and halving it gives PCM-16 samples: 96000 bytes
		// means 48000 samples.
		final int theProbeSampleLimit = _probeMetrics.toProbeByteLimit() / Short.BYTES;
		final int theLength = Math.addExact( _probeSamples.length, aSamples.length );
		if ( theLength <= theProbeSampleLimit ) {
			final int theOffset = _probeSamples.length;
			_probeSamples = Arrays.copyOf( _probeSamples, theLength );
			System.arraycopy( aSamples, 0, _probeSamples, theOffset, aSamples.length );
		}
		else {
			// Keep only the most recent samples up to the probe limit:
			final short[] theSamples = new short[theProbeSampleLimit];
			// Example with a limit of 10, a buffer of 6 and 7 new samples: 3 are retained, so
			// buffer indexes 3 to 5 move to 0 to 2. With 12 new samples, 0 are retained.
			final int theRetained = Math.max( 0, theProbeSampleLimit - aSamples.length );
			if ( theRetained > 0 ) {
				System.arraycopy( _probeSamples, _probeSamples.length - theRetained, theSamples, 0, theRetained );
			}
			final int theCopied = Math.min( aSamples.length, theProbeSampleLimit );
			// The newest samples fill the tail: 7 new samples go to indexes 3 to 9, and of 12 new
			// samples only the last 10 (from index 2) are kept.
			System.arraycopy( aSamples, aSamples.length - theCopied, theSamples, theProbeSampleLimit - theCopied, theCopied );
			_probeSamples = theSamples;
		}
	}

	private void acquireMetrics( boolean isFinished ) throws IOException {
		final int theProbeSampleLimit = _probeMetrics.toProbeByteLimit() / Short.BYTES;
		if ( _probeSamples.length == 0 ) {
			if ( isFinished ) {
				throw new IOException( "No Morse PCM samples were received for automatic probing." );
			}
			return;
		}
		// While streaming, probing waits for a full window; at finish it probes whatever is
		// buffered.
		if ( !isFinished && _probeSamples.length < theProbeSampleLimit ) {
			_status = DemodulatorStatus.SEARCHING_SIGNAL;
			return;
		}
		try {
			// The window is trimmed to the limit so that the probe never sees more than the probe
			// settings allow.
			final short[] theProbe = Arrays.copyOf( _probeSamples, Math.min( _probeSamples.length, theProbeSampleLimit ) );
			_modemMetrics = MorseSignalAnalyzer.probe( theProbe, _probeMetrics );
			_signalAnalyzer = new MorseSignalAnalyzer( _modemMetrics );
			_status = DemodulatorStatus.DECODING;
		}
		catch ( IOException e ) {
			if ( isFinished ) {
				throw e;
			}
			_status = DemodulatorStatus.SEARCHING_SIGNAL;
		}
	}

	/**
	 * Symbols are batched up to each character or word gap, and the gap itself is included in the
	 * batch sent.
	 */
	private void acceptSymbols( MorseSymbol[] aSymbols ) throws IOException {
		for ( MorseSymbol eSymbol : aSymbols ) {
			_pendingSymbols.add( eSymbol );
			if ( eSymbol == MorseSymbol.CHARACTER_GAP || eSymbol == MorseSymbol.WORD_GAP ) {
				_symbolReceiver.accept( _pendingSymbols.toArray( MorseSymbol[]::new ) );
				_pendingSymbols.clear();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// SUPPORTING METHODS / CLASSES:
	// /////////////////////////////////////////////////////////////////////////

	private static final class Decoded {

		private final Closeable _source;
		private final MorseModemConfiguration _metrics;
		private final MorseSymbol[] _symbols;

		private Decoded( Closeable aSource, MorseModemConfiguration aMetrics, MorseSymbol[] aSymbols ) {
			_source = aSource;
			_metrics = aMetrics;
			_symbols = aSymbols;
		}
	}

	/**
	 * Bridges symbol batches into the datagram receiver that MorseDecoder reads from; a closed
	 * receiver signals the end of symbols.
	 */
	private static final class SymbolReceiver extends AbstractDatagramsReceiver<MorseSymbol> {

		private SymbolReceiver() throws IOException {
			open();
		}

		private SymbolReceiver( MorseSymbol[] aSymbols ) throws IOException {
			// The capacity is kept at least 1, so an empty symbol array still yields a valid
			// receiver.
			super( Math.max( 1, aSymbols.length ) );
			open();
			accept( aSymbols );
			// The receiver is closed at once, so the preloaded symbols are the complete input.
			finish();
		}

		private void accept( MorseSymbol[] aSymbols ) throws IOException {
			pushDatagrams( aSymbols );
		}

		private void finish() throws IOException {
			close();
		}
	}

	private static Decoded decode( InputStream aInputStream, MorseModemMetrics aMetrics ) throws IOException {
		if ( aInputStream == null ) {
			throw new NullPointerException( "The input stream must not be null." );
		}
		final MorseModemConfiguration theMetrics;
		try {
			// Invalid metrics close the stream before the exception propagates, so a failed
			// constructor does not leave the stream open.
			theMetrics = new MorseModemConfiguration( aMetrics );
		}
		catch ( RuntimeException e ) {
			closeAfterFailure( aInputStream, e );
			throw e;
		}
		try {
			final byte[] thePcm = aInputStream.readAllBytes();
			return new Decoded( aInputStream, theMetrics, MorseSignalAnalyzer.decode( thePcm, theMetrics ) );
		}
		catch ( IllegalArgumentException e ) {
			final IOException theException = new IOException( "The PCM stream does not contain a valid International Morse message.", e );
			closeAfterFailure( aInputStream, theException );
			throw theException;
		}
		catch ( IOException | RuntimeException e ) {
			closeAfterFailure( aInputStream, e );
			throw e;
		}
	}

	private static Decoded decode( short[] aShorts, MorseProbeMetrics aProbeMetrics ) throws IOException {
		if ( aShorts == null ) {
			throw new NullPointerException( "The PCM samples must not be null." );
		}
		final MorseProbeConfiguration theProbeMetrics = new MorseProbeConfiguration( aProbeMetrics );
		// Only the leading samples up to the probe limit are used to derive metrics, but the full
		// array is decoded.
		final short[] theProbe = Arrays.copyOf( aShorts, Math.min( aShorts.length, theProbeMetrics.toProbeSampleLimit() ) );
		final MorseModemConfiguration theMetrics = MorseSignalAnalyzer.probe( theProbe, theProbeMetrics );
		return decode( aShorts, theMetrics );
	}

	private static Decoded decode( short[] aShorts, MorseModemMetrics aMetrics ) throws IOException {
		if ( aShorts == null ) {
			throw new NullPointerException( "The PCM samples must not be null." );
		}
		final MorseModemConfiguration theMetrics = new MorseModemConfiguration( aMetrics );
		try {
			// Array input owns nothing that needs closing, so its source is a no-op closeable.
			return new Decoded( () -> {}, theMetrics, MorseSignalAnalyzer.decode( aShorts, theMetrics ) );
		}
		catch ( IllegalArgumentException e ) {
			throw new IOException( "The PCM samples do not contain a valid International Morse message.", e );
		}
	}

	/**
	 * Both resources are always attempted: the first failure is thrown and a later one is attached
	 * as suppressed.
	 */
	private void closeSources() throws IOException {
		IOException theException = null;
		try {
			_decoder.close();
		}
		catch ( IOException e ) {
			theException = e;
		}
		try {
			_source.close();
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
	 * A failure to close is attached to the original exception so that it does not hide the real
	 * cause.
	 */
	private static void closeAfterFailure( Closeable aSource, Exception aException ) {
		try {
			aSource.close();
		}
		catch ( IOException e ) {
			aException.addSuppressed( e );
		}
	}
}
