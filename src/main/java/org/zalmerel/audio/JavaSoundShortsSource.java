package org.zalmerel.audio;

import java.io.IOException;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.zalmerel.component.Closable;
import org.zalmerel.component.Flushable;
import org.zalmerel.io.ShortsSource;

/**
 * Writes signed 16-bit little-endian samples to one Java Sound
 * {@link SourceDataLine}. Incoming samples are muxed into complete audio-channel frames before being written to
 * the underlying line.
 */
public final class JavaSoundShortsSource implements ShortsSource, Closable, Flushable, AutoCloseable {

	private final SourceDataLine _line;
	private final String _deviceDescription;
	/**
	 * Holds one partial channel frame between calls. _frameOffset counts the samples in it and is
	 * between 0 and channels - 1 after each call.
	 */
	private final short[] _frame;
	private int _frameOffset;
	private boolean _isClosed;

	/**
	 * Creates a Java Sound source for the Java Sound default device or one
	 * selected output line.
	 *
	 * @param aAudioFormat
	 *            The exact PCM output format.
	 * @param aDeviceSelector
	 *            Null or empty for the default output device, otherwise a
	 *            mixer name/display name.
	 *
	 * @throws LineUnavailableException
	 *             Thrown when the selected device cannot open the line.
	 */
	public JavaSoundShortsSource( AudioFormat aAudioFormat, String aDeviceSelector ) throws LineUnavailableException {
		Pcm16LittleEndian.validate( aAudioFormat );
		_line = JavaSoundDeviceProvider.toSourceDataLine( aAudioFormat, aDeviceSelector );
		try {
			_line.open( aAudioFormat );
			// Resolved after open(), so the mixer owning the line can be found.
			_deviceDescription = JavaSoundDeviceProvider.toDeviceDescription( _line, aDeviceSelector );
			_line.start();
		}
		catch ( LineUnavailableException | RuntimeException | Error e ) {
			if ( _line.isOpen() ) {
				_line.close();
			}
			throw e;
		}
		// One slot per channel; stereo gives 2.
		_frame = new short[aAudioFormat.getChannels()];
	}

	/**
	 * Creates a source around one already opened output line.
	 */
	JavaSoundShortsSource( AudioFormat aAudioFormat, SourceDataLine aLine, String aDeviceDescription ) {
		Pcm16LittleEndian.validate( aAudioFormat );
		_line = Objects.requireNonNull( aLine, "The Java Sound output line must not be null." );
		_deviceDescription = Objects.requireNonNull( aDeviceDescription, "The device description must not be null." );
		_frame = new short[aAudioFormat.getChannels()];
	}

	/**
	 * Returns the resolved Java Sound output device, or the system default for
	 * an unconfigured source.
	 *
	 * @return The resolved device description.
	 */
	public String getDeviceDescription() {
		return _deviceDescription;
	}

	@Override
	public void transmitShorts( short[] aShorts, int aOffset, int aLength ) throws IOException {
		if ( _isClosed ) {
			throw new IOException( "The Java Sound sample source is closed." );
		}
		Objects.requireNonNull( aShorts, "The PCM samples must not be null." );
		// Written as aOffset > length - aLength so the bounds check cannot overflow, as aOffset +
		// aLength could.
		if ( aOffset < 0 || aLength < 0 || aOffset > aShorts.length - aLength ) {
			throw new IndexOutOfBoundsException( "Invalid offset <" + aOffset + "> or length <" + aLength + "> for sample length <" + aShorts.length + ">." );
		}
		int eOffset = aOffset;
		int eLength = aLength;
		// A frame left partly filled by the previous call is completed first, keeping channel
		// order intact across calls.
		while ( _frameOffset != 0 && eLength > 0 ) {
			_frame[_frameOffset++] = aShorts[eOffset++];
			eLength--;
			if ( _frameOffset == _frame.length ) {
				writeSamples( _frame, 0, _frame.length );
				_frameOffset = 0;
			}
		}
		// Only whole frames are written directly. For example, 2 channels and 7 remaining samples
		// write 6 and keep 1.
		int theCompleteLength = eLength - ( eLength % _frame.length );
		if ( theCompleteLength > 0 ) {
			writeSamples( aShorts, eOffset, theCompleteLength );
			eOffset += theCompleteLength;
			eLength -= theCompleteLength;
		}
		// Fewer samples than one frame remain; they wait for the next call.
		while ( eLength-- > 0 ) {
			_frame[_frameOffset++] = aShorts[eOffset++];
		}
	}

	@Override
	public void flush() {
		if ( _line.isOpen() ) {
			_line.drain();
		}
	}

	@Override
	public void close() throws IOException {
		if ( _isClosed ) {
			return;
		}
		// An incomplete frame is noted before shutdown but thrown only after the line is closed.
		// Its buffered samples are discarded.
		IOException theException = _frameOffset == 0 ? null : new IOException( "The Java Sound sample stream ended with an incomplete channel frame." );
		try {
			if ( _line.isOpen() ) {
				// An interrupted thread discards queued audio instead of blocking in drain().
				if ( Thread.currentThread().isInterrupted() ) {
					_line.flush();
				}
				else {
					flush();
				}
				_line.stop();
			}
		}
		finally {
			try {
				_line.close();
			}
			finally {
				// Marked closed even if closing the line throws, so a repeated close() does
				// nothing.
				_isClosed = true;
			}
		}
		if ( theException != null ) {
			throw theException;
		}
	}

	private void writeSamples( short[] aShorts, int aOffset, int aLength ) throws IOException {
		byte[] thePcmData = Pcm16LittleEndian.toBytes( aShorts, aOffset, aLength );
		int eOffset = 0;
		while ( eOffset < thePcmData.length ) {
			int theWritten = _line.write( thePcmData, eOffset, thePcmData.length - eOffset );
			// Treats a write that accepts nothing as a failure, which keeps this loop from
			// spinning forever.
			if ( theWritten <= 0 ) {
				throw new IOException( "The Java Sound output line did not accept PCM samples." );
			}
			eOffset += theWritten;
		}
	}
}
