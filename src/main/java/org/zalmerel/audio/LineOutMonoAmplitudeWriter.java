package org.zalmerel.audio;

import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The {@link LineOutMonoAmplitudeWriter} writes sound samples (or sound data)
 * to a "line out" line which typically is the speaker of a computing device.
 * <p>
 * You may {@link #writeNext(MonoAmplitude)} or {@link #writeNext(double)} sound
 * data to the "line out" line. The amplitude resolution may be specified on
 * construction, doing {@link #writeNext(MonoAmplitude)} operations with samples
 * having other sampling rates than an opened "line out" line will result in an
 * exception being thrown.<br>
 * <br>
 * Use for example to push some audio samples to the speaker.
 */
public class LineOutMonoAmplitudeWriter extends AbstractLineOutAmplitudeWriter<MonoAmplitude, LineOutMonoAmplitudeWriter> implements MonoAmplitudeWriter<LineOutMonoAmplitudeWriter> {

	// /////////////////////////////////////////////////////////////////////////
	// VARIABLES:
	// /////////////////////////////////////////////////////////////////////////

	private final MonoAmplitudeBuilder _soundSample = new MonoAmplitudeBuilder( 0L, SamplingRate.AUDIO_CD.getSamplesPerSecond() );
	/**
	 * Null until open() or the first write creates the line. After that, the sampling rate and bit
	 * depth must match it.
	 */
	private SourceDataLine _lineOut = null;
	private boolean _isClosed;

	// /////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a {@link LineOutMonoAmplitudeWriter} using the Audio CD sampling
	 * rate by default. The "line out" line is opened with the first sample
	 * writing operation.
	 */
	public LineOutMonoAmplitudeWriter() {}

	/**
	 * Creates a {@link LineOutMonoAmplitudeWriter} using the Audio CD sampling
	 * rate by default. The "line out" line is opened with the first sample
	 * writing operation.
	 *
	 * @param aBitsPerAmplitude The amplitude resolution of the sound data trying
	 *        to be written, has to match with the samples written to the "line
	 *        out".
	 */
	public LineOutMonoAmplitudeWriter( BitsPerAmplitude aBitsPerAmplitude ) {
		setBitsPerAmplitude( aBitsPerAmplitude );
	}

	// /////////////////////////////////////////////////////////////////////////
	// BUILDER:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LineOutMonoAmplitudeWriter withBitsPerAmplitude( BitsPerAmplitude aBitsPerAmplitude ) {
		setBitsPerAmplitude( aBitsPerAmplitude );
		return this;
	}

	@Override
	public void setBitsPerAmplitude( BitsPerAmplitude aBitsPerAmplitude ) {
		// The bit depth may change only while no line exists; setting the same value is always
		// allowed.
		if ( _lineOut != null && aBitsPerAmplitude != getBitsPerAmplitude() ) {
			throw new IllegalStateException( "The bits per amplitude cannot be changed while the audio-out line is open." );
		}
		super.setBitsPerAmplitude( aBitsPerAmplitude );
	}

	// /////////////////////////////////////////////////////////////////////////
	// METHODS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Writes the given mono sound data to the "line out" line of the computing
	 * device.
	 *
	 * @param aAmplitudeData The data to be written.
	 *
	 * @throws IOException The "line out" line reported any anomalies.
	 */
	@Override
	public void writeNext( double aAmplitudeData ) throws IOException {
		_soundSample.setMonoData( aAmplitudeData );
		_soundSample.updateTimeStamp();
		writeNext( _soundSample );
	}

	/**
	 * Writes the given mono sound sample to the "line out" line of the computing
	 * device.
	 *
	 * @param aAmplitude The mono sound sample to be written. Its sampling rate
	 *        has to match the sampling rate of an already opened "line out"
	 *        line.
	 *
	 * @throws IOException The "line out" line reported any anomalies.
	 */
	@Override
	public void writeNext( MonoAmplitude aAmplitude ) throws IOException {
		if ( _isClosed ) {
			throw new IOException( "The audio-out writer is closed." );
		}
		if ( aAmplitude == null ) {
			throw new IllegalArgumentException( "The mono amplitude must not be null." );
		}
		// writeNext(double) passes the internal builder itself, whose fields are already set, so
		// copying is skipped.
		if ( aAmplitude != _soundSample ) {
			// A value of -1 means unset; in that case the writer keeps its own index, rate or
			// timestamp.
			if ( aAmplitude.getIndex() != -1L ) {
				_soundSample.setIndex( aAmplitude.getIndex() );
			}
			if ( aAmplitude.getSamplingRate() != -1 ) {
				// Throws IllegalStateException if a line is open at a different rate.
				setSamplingRate( aAmplitude.getSamplingRate() );
			}
			if ( aAmplitude.getTimeStamp() != -1.0 ) {
				_soundSample.setTimeStamp( aAmplitude.getTimeStamp() );
			}
			else {
				_soundSample.updateTimeStamp();
			}
			_soundSample.setMonoData( aAmplitude.getMonoData() );
		}
		try {
			final SourceDataLine theLineOut = getLineOut();
			// The sample rate must match the open line exactly, because Float.compare allows no
			// tolerance.
			if ( Float.compare( theLineOut.getFormat().getSampleRate(), _soundSample.getSamplingRate() ) != 0 || theLineOut.getFormat().getSampleSizeInBits() != _bitsPerSample.getBitCount() ) {
				throw new IOException( "The amplitude metrics do not match the open audio-out line." );
			}
			final byte[] theFrame = toPcmFrame( _soundSample.getSampleData() );
			theLineOut.write( theFrame, 0, theFrame.length );
		}
		catch ( LineUnavailableException e ) {
			throw new IOException( "The audio-out line" + ( _lineOut != null ? " <" + _lineOut.toString() + ">" : "" ) + " is unavailable!", e );
		}
		// The index advances only after the write call returns without an exception.
		_soundSample.increaseIndex();
	}

	/**
	 * Retrieves the sampling rate used for writing sound data via
	 * {@link #writeNext(double)}.
	 * 
	 * @return The sampling rate used for writing sound data.
	 */
	@Override
	public int getSamplingRate() {
		return _soundSample.getSamplingRate();
	}

	/**
	 * Updates the sampling rate, impacting {@link #getSamplingRate()} and the
	 * sampling rate to write sampling data with via {@link #writeNext(double)}.
	 * 
	 * @param aSamplingRate The sampling rate to use, must be greater than zero
	 *        and must match the sampling rate of an already opened "line out"
	 *        line.
	 */
	@Override
	public void setSamplingRate( int aSamplingRate ) {
		if ( aSamplingRate <= 0 ) {
			throw new IllegalArgumentException( "The sampling rate must be greater than zero." );
		}
		// Setting the same rate again is allowed while the line is open.
		if ( _lineOut != null && Float.compare( _lineOut.getFormat().getSampleRate(), aSamplingRate ) != 0 ) {
			throw new IllegalStateException( "The sampling rate cannot be changed while the audio-out line is open." );
		}
		if ( aSamplingRate != _soundSample.getSamplingRate() ) {
			_soundSample.setSamplingRate( aSamplingRate );
		}
	}

	/**
	 * Sets the given sampling rate and returns the {@link LineOutAmplitudeWriter}
	 * builder.
	 *
	 * @param aSamplingRate The sampling rate to use
	 *
	 * @return This instance as of the builder pattern.
	 */
	@Override
	public LineOutMonoAmplitudeWriter withSamplingRate( int aSamplingRate ) {
		setSamplingRate( aSamplingRate );
		return this;
	}

	@Override
	public void close() throws IOException {
		// Repeated calls do nothing. drain() blocks until queued audio has played.
		if ( !_isClosed ) {
			try {
				if ( _lineOut != null ) {
					_lineOut.drain();
					_lineOut.stop();
					_lineOut.close();
				}
			}
			finally {
				_isClosed = true;
			}
		}
	}

	public void open( BitsPerAmplitude aBitsPerAmplitude, int aSamplingRate ) throws IOException {
		if ( _isClosed ) {
			throw new IOException( "The audio-out writer is closed." );
		}
		// Acts only while no line exists. Later calls change nothing, even with other values.
		if ( _lineOut == null ) {
			try {
				// Set before the line is created, since bit depth may change only while no line
				// exists.
				setBitsPerAmplitude( aBitsPerAmplitude );
				_soundSample.setSamplingRate( aSamplingRate );
				// One channel, because this writer is mono.
				_lineOut = toLineOut( 1, _soundSample.getSamplingRate(), _bitsPerSample );
			}
			catch ( LineUnavailableException e ) {
				throw new IOException( "The audio-out line" + ( _lineOut != null ? " <" + _lineOut.toString() + ">" : "" ) + " is unavailable!", e );
			}
		}
	}

	public LineOutMonoAmplitudeWriter withOpen( BitsPerAmplitude aBitsPerAmplitude, int aSamplingRate ) throws IOException {
		open( aBitsPerAmplitude, aSamplingRate );
		return this;
	}

	// /////////////////////////////////////////////////////////////////////////
	// UTILITY METHODS:
	// /////////////////////////////////////////////////////////////////////////

	protected SourceDataLine getLineOut() throws LineUnavailableException {
		// Created lazily with the rate and bit depth current at the first write.
		if ( _lineOut == null ) {
			_lineOut = toLineOut( _soundSample, _bitsPerSample );
		}
		return _lineOut;
	}
}
