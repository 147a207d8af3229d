package org.zalmerel.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;

import org.zalmerel.component.Closable;
import org.zalmerel.component.Flushable;
import org.zalmerel.io.ShortsSource;

/**
 * Writes signed 16-bit little-endian samples to a RIFF/WAVE file. The total length is unknown
 * until the end, so the RIFF and data chunk sizes are written on close.
 */
public final class WavShortsSource implements ShortsSource, Closable, Flushable, AutoCloseable {

	private static final int HEADER_BYTES = 44;

	private final FileOutputStream _fileStream;
	// Buffered because the Morse encoder transmits one sample per call.
	private final OutputStream _output;
	private final int _channels;
	private long _sampleCount;
	private boolean _isClosed;

	/**
	 * Creates (or replaces) the given WAV file for the given PCM format.
	 *
	 * @param aFile
	 *            The WAV file to write.
	 * @param aAudioFormat
	 *            The signed 16-bit little-endian PCM format of the samples.
	 *
	 * @throws IOException
	 *             Thrown when the file cannot be written.
	 */
	public WavShortsSource( File aFile, AudioFormat aAudioFormat ) throws IOException {
		Pcm16LittleEndian.validate( aAudioFormat );
		_channels = aAudioFormat.getChannels();
		int theSampleRate = Math.round( aAudioFormat.getSampleRate() );
		int theBlockAlign = aAudioFormat.getFrameSize();
		ByteBuffer theHeader = ByteBuffer.allocate( HEADER_BYTES ).order( ByteOrder.LITTLE_ENDIAN );
		// RIFF header, 16-byte fmt chunk (format 1 = PCM, channels, rate, byte rate, block align,
		// bits) and data chunk header. The two sizes stay 0 until close().
		theHeader.put( "RIFF".getBytes( StandardCharsets.US_ASCII ) ).putInt( 0 ).put( "WAVEfmt ".getBytes( StandardCharsets.US_ASCII ) ).putInt( 16 );
		theHeader.putShort( ( short ) 1 ).putShort( ( short ) _channels ).putInt( theSampleRate ).putInt( theSampleRate * theBlockAlign );
		theHeader.putShort( ( short ) theBlockAlign ).putShort( ( short ) 16 ).put( "data".getBytes( StandardCharsets.US_ASCII ) ).putInt( 0 );
		_fileStream = new FileOutputStream( aFile );
		// The header only fills the buffer, so this cannot fail and leave the file open.
		_output = new BufferedOutputStream( _fileStream );
		_output.write( theHeader.array() );
	}

	@Override
	public void transmitShorts( short[] aShorts, int aOffset, int aLength ) throws IOException {
		if ( _isClosed ) {
			throw new IOException( "The WAV sample source is closed." );
		}
		_output.write( Pcm16LittleEndian.toBytes( aShorts, aOffset, aLength ) );
		_sampleCount += aLength;
	}

	@Override
	public void flush() throws IOException {
		if ( !_isClosed ) {
			_output.flush();
		}
	}

	/**
	 * Writes the chunk sizes and closes the file. As for {@link JavaSoundShortsSource}, a trailing
	 * incomplete frame is dropped and reported as an IOException once the file is closed.
	 */
	@Override
	public void close() throws IOException {
		if ( _isClosed ) {
			return;
		}
		_isClosed = true;
		long theDataBytes = ( _sampleCount - _sampleCount % _channels ) * 2;
		try ( _fileStream ) {
			_output.flush();
			FileChannel theChannel = _fileStream.getChannel();
			theChannel.truncate( HEADER_BYTES + theDataBytes );
			writeSize( theChannel, 4, 36 + theDataBytes );
			writeSize( theChannel, 40, theDataBytes );
		}
		if ( _sampleCount % _channels != 0 ) {
			throw new IOException( "The WAV sample stream ended with an incomplete channel frame." );
		}
	}

	private static void writeSize( FileChannel aChannel, long aPosition, long aSize ) throws IOException {
		aChannel.write( ByteBuffer.allocate( 4 ).order( ByteOrder.LITTLE_ENDIAN ).putInt( 0, ( int ) aSize ), aPosition );
	}
}
