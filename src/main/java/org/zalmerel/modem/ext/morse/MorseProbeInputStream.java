package org.zalmerel.modem.ext.morse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.zalmerel.io.ReplayInputStream;
import org.zalmerel.modem.ModemMetricsAccessor;

/**
 * Buffers an arbitrary PCM input stream until Morse metrics have been estimated
 * from the leading sample window.
 */
public final class MorseProbeInputStream extends InputStream implements ModemMetricsAccessor {

	/**
	 * Holds the probed prefix for replay. Its mark is reserved for that purpose.
	 */
	private final ReplayInputStream _inputStream;
	private final MorseModemMetrics _modemMetrics;

	/**
	 * Probes the start of an arbitrary PCM input stream and buffers it until
	 * the metrics have been inferred.
	 *
	 * @param aInputStream The unknown PCM stream.
	 *
	 * @throws IOException Thrown when the stream cannot be read.
	 */
	public MorseProbeInputStream( InputStream aInputStream ) throws IOException {
		this( aInputStream, MorseProbeMode.STANDARD );
	}

	/**
	 * Probes the start of an arbitrary PCM input stream and buffers it until
	 * the metrics have been inferred.
	 *
	 * @param aInputStream The unknown PCM stream.
	 * @param aMetrics The bounded probe configuration.
	 *
	 * @throws IOException Thrown when the stream cannot be read.
	 */
	public MorseProbeInputStream( InputStream aInputStream, MorseProbeMetrics aMetrics ) throws IOException {
		_inputStream = new ReplayInputStream( Objects.requireNonNull( aInputStream, "The input stream must not be null." ) );
		final MorseModemConfiguration theMetrics;
		try {
			// The bounds are validated before any byte is read, and the window is capped at 16 MiB.
			final MorseProbeConfiguration theConfiguration = new MorseProbeConfiguration( aMetrics );
			final int theReadLimit = theConfiguration.toProbeByteLimit();
			// Marks the stream, reads the whole window (fewer bytes if the stream ends sooner),
			// probes, then resets. Readers of this stream therefore still see the data from its
			// first byte.
			_inputStream.mark( theReadLimit );
			try {
				theMetrics = MorseSignalAnalyzer.probe( _inputStream.readNBytes( theReadLimit ), theConfiguration );
			}
			finally {
				_inputStream.reset();
			}
		}
		catch ( IOException | RuntimeException e ) {
			try {
				_inputStream.close();
			}
			catch ( IOException eClose ) {
				e.addSuppressed( eClose );
			}
			throw e;
		}
		_modemMetrics = theMetrics;
	}

	/** {@inheritDoc} */
	@Override
	public int read() throws IOException {
		return _inputStream.read();
	}

	/** {@inheritDoc} */
	@Override
	public int read( byte[] aBytes, int aOffset, int aLength ) throws IOException {
		return _inputStream.read( aBytes, aOffset, aLength );
	}

	/** {@inheritDoc} */
	@Override
	public long skip( long aCount ) throws IOException {
		return _inputStream.skip( aCount );
	}

	/** {@inheritDoc} */
	@Override
	public int available() throws IOException {
		return _inputStream.available();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		_inputStream.close();
	}

	/** {@inheritDoc} */
	@Override
	public boolean markSupported() {
		// An external mark or reset would displace the internal mark that replays the probed
		// prefix. mark is therefore ignored and reset always throws.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void mark( int aReadLimit ) {}

	/** {@inheritDoc} */
	@Override
	public void reset() throws IOException {
		throw new IOException( "MorseProbeInputStream reserves replay for its probed prefix and does not support external reset." );
	}

	/** {@inheritDoc} */
	@Override
	public MorseModemMetrics getModemMetrics() {
		return _modemMetrics;
	}

	/**
	 * Returns the heuristic confidence associated with the decoded metrics.
	 *
	 * @return The confidence of the probed metrics.
	 */
	public double getConfidence() {
		return _modemMetrics.getConfidence();
	}
}
