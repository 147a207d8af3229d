package org.zalmerel.audio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.zalmerel.io.ShortsReceiver;

/**
 * Reads a PCM WAV file of any bit depth, rate and channel count that Java Sound reads, as signed
 * 16-bit little-endian samples at the file's own rate and channel count. Readable once built.
 */
public final class WavShortsReceiver implements ShortsReceiver, AutoCloseable {

	/**
	 * available() reads ahead about this many samples, in whole frames, so callers that take
	 * everything available get bounded chunks.
	 */
	private static final int SAMPLES_PER_READ = 4096;

	private final AudioFormat _sourceAudioFormat;
	private final AudioInputStream _pcmStream;
	private final byte[] _readBuffer;
	private short[] _samples = new short[0];
	private int _sampleOffset;
	private boolean _isEndOfFile;
	private boolean _isClosed;

	/**
	 * Opens the given WAV file.
	 *
	 * @param aFile
	 *            The WAV file to read.
	 *
	 * @throws IOException
	 *             Thrown when the file cannot be read or Java Sound cannot convert it to 16-bit
	 *             PCM.
	 */
	public WavShortsReceiver( File aFile ) throws IOException {
		AudioInputStream theSourceStream;
		try {
			theSourceStream = AudioSystem.getAudioInputStream( aFile );
		}
		catch ( UnsupportedAudioFileException e ) {
			throw new IOException( "Unable to read the audio file <" + aFile + ">.", e );
		}
		_sourceAudioFormat = theSourceStream.getFormat();
		int theChannels = _sourceAudioFormat.getChannels();
		AudioFormat thePcmFormat = new AudioFormat( _sourceAudioFormat.getSampleRate(), 16, theChannels, true, false );
		try {
			_pcmStream = AudioSystem.getAudioInputStream( thePcmFormat, theSourceStream );
		}
		catch ( IllegalArgumentException e ) {
			theSourceStream.close();
			throw new IOException( "Unable to convert the audio file <" + aFile + "> of format <" + _sourceAudioFormat + "> to 16-bit PCM.", e );
		}
		_readBuffer = new byte[Math.max( 1, SAMPLES_PER_READ / theChannels ) * thePcmFormat.getFrameSize()];
	}

	public int getChannelCount() {
		return _pcmStream.getFormat().getChannels();
	}

	public int getSamplingRate() {
		return Math.round( _pcmStream.getFormat().getSampleRate() );
	}

	/**
	 * Returns the format of the file itself, before conversion to 16-bit PCM.
	 */
	public AudioFormat getSourceAudioFormat() {
		return _sourceAudioFormat;
	}

	/**
	 * Returns the samples left in the current chunk, reading the next chunk from the file once it
	 * is used up; 0 only at the end of the file.
	 */
	@Override
	public int available() throws IOException {
		if ( _isClosed ) {
			throw new IOException( "The WAV sample receiver is closed." );
		}
		// Loops because a read may return no bytes before the end; AudioInputStream reads whole frames.
		while ( _sampleOffset == _samples.length && !_isEndOfFile ) {
			int theLength = _pcmStream.read( _readBuffer, 0, _readBuffer.length );
			if ( theLength < 0 ) {
				_isEndOfFile = true;
			}
			else {
				_samples = Pcm16LittleEndian.toShorts( _readBuffer, 0, theLength );
				_sampleOffset = 0;
			}
		}
		return _samples.length - _sampleOffset;
	}

	@Override
	public short receiveShort() throws IOException {
		if ( available() == 0 ) {
			throw new EOFException( "The WAV file has no more samples." );
		}
		return _samples[_sampleOffset++];
	}

	@Override
	public short[] receiveShorts( int aLength ) throws IOException {
		int theLength = Math.max( 0, Math.min( aLength, available() ) );
		short[] theShorts = Arrays.copyOfRange( _samples, _sampleOffset, _sampleOffset + theLength );
		_sampleOffset += theLength;
		return theShorts;
	}

	/**
	 * True once the file has been read to its end and every sample has been received.
	 */
	public boolean isExhausted() throws IOException {
		return available() == 0;
	}

	@Override
	public void close() throws IOException {
		if ( !_isClosed ) {
			_isClosed = true;
			_pcmStream.close();
		}
	}
}
