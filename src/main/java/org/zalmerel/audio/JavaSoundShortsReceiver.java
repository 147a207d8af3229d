package org.zalmerel.audio;

import java.io.EOFException;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.zalmerel.component.ConnectionStatus;
import org.zalmerel.io.AbstractShortsReceiver;

/**
 * Captures PCM frames from one Java Sound {@link TargetDataLine} and publishes
 * signed 16-bit little-endian samples through the shared short queue.
 */
public final class JavaSoundShortsReceiver extends AbstractShortsReceiver implements AutoCloseable {

	/**
	 * Each read asks for this many frames. The read buffer is this value times the frame size; for
	 * 16-bit stereo that is 1024 * 4 = 4096 bytes. The same value is the default queue capacity.
	 */
	private static final int SAMPLES_PER_READ = 1024;
	/**
	 * Upper bound for how long close() waits for the capture thread to end.
	 */
	private static final long CAPTURE_THREAD_STOP_MILLIS = 1000L;
	/**
	 * Bounded wait, so receiveShort() rechecks for errors and closing about ten times a second.
	 */
	private static final long RECEIVE_POLL_MILLIS = 100L;

	private final TargetDataLine _line;
	private final AudioFormat _audioFormat;
	private final byte[] _readBuffer;

	private String _deviceDescription;
	private volatile boolean _isReceiving;
	private volatile IOException _captureException;
	/**
	 * Written only by the capture thread and read by callers on other threads.
	 */
	private volatile int _rootMeanSquareAmplitude;
	private volatile long _capturedSamples;
	private Thread _receiverThread;

	/**
	 * Creates a Java Sound receiver for the Java Sound default device or one
	 * selected target line.
	 *
	 * @param aAudioFormat
	 *            The exact PCM input format.
	 * @param aDeviceSelector
	 *            Null or empty for the default input device, otherwise a mixer
	 *            name/display name.
	 *
	 * @throws LineUnavailableException
	 *             Thrown when the selected device cannot open the line.
	 */
	public JavaSoundShortsReceiver( AudioFormat aAudioFormat, String aDeviceSelector ) throws LineUnavailableException {
		this( aAudioFormat, aDeviceSelector, SAMPLES_PER_READ );
	}

	/**
	 * Creates a Java Sound receiver with one explicit bounded queue capacity.
	 *
	 * @param aAudioFormat
	 *            The exact PCM input format.
	 * @param aDeviceSelector
	 *            Null or empty for the default input device, otherwise a mixer
	 *            name/display name.
	 * @param aQueueCapacity
	 *            The maximum number of captured samples retained.
	 *
	 * @throws LineUnavailableException
	 *             Thrown when the selected device cannot provide the line.
	 */
	public JavaSoundShortsReceiver( AudioFormat aAudioFormat, String aDeviceSelector, int aQueueCapacity ) throws LineUnavailableException {
		super( aQueueCapacity );
		// The format is validated before any line is acquired, so an unsupported format fails
		// without touching a device.
		Pcm16LittleEndian.validate( aAudioFormat );
		_audioFormat = aAudioFormat;
		_line = JavaSoundDeviceProvider.toTargetDataLine( aAudioFormat, aDeviceSelector );
		_readBuffer = new byte[SAMPLES_PER_READ * aAudioFormat.getFrameSize()];
		// The line is not yet open here, so it cannot be found on a mixer. The description comes
		// from the selector or the default and is resolved again in open().
		_deviceDescription = JavaSoundDeviceProvider.toDeviceDescription( _line, aDeviceSelector );
	}

	/**
	 * Creates a receiver around one given target line.
	 */
	JavaSoundShortsReceiver( AudioFormat aAudioFormat, TargetDataLine aLine, String aDeviceDescription, int aQueueCapacity ) {
		super( aQueueCapacity );
		Pcm16LittleEndian.validate( aAudioFormat );
		_audioFormat = aAudioFormat;
		_line = Objects.requireNonNull( aLine, "The Java Sound input line must not be null." );
		_readBuffer = new byte[SAMPLES_PER_READ * aAudioFormat.getFrameSize()];
		_deviceDescription = Objects.requireNonNull( aDeviceDescription, "The device description must not be null." );
	}

	/**
	 * Returns the resolved Java Sound input device, or the system default for
	 * an unconfigured receiver.
	 *
	 * @return The resolved device description.
	 */
	public String getDeviceDescription() {
		return _deviceDescription;
	}

	/**
	 * Returns the number of samples captured by the background stream.
	 *
	 * @return The captured sample count.
	 */
	public long getCapturedSamples() {
		return _capturedSamples;
	}

	/**
	 * Returns the root-mean-square amplitude of the most recently captured
	 * sample block.
	 *
	 * @return The most recent RMS amplitude.
	 */
	public int getRootMeanSquareAmplitude() {
		return _rootMeanSquareAmplitude;
	}

	@Override
	public synchronized void open() throws IOException {
		if ( !isOpenable() ) {
			throw new IOException( "Unable to start audio capture while the receiver is in connection status <" + getConnectionStatus() + ">." );
		}
		// Records whether super.open() changed the status, so the failure path resets only a
		// status this method set.
		boolean isConnectionOpened = false;
		try {
			_line.open( _audioFormat );
			// Once the line is open it can be found on its mixer. The earlier description serves
			// as the fallback selector.
			_deviceDescription = JavaSoundDeviceProvider.toDeviceDescription( _line, _deviceDescription );
			super.open();
			isConnectionOpened = true;
			// Discards samples and state left from an earlier session before capture starts again.
			_datagramQueue.clear();
			_captureException = null;
			_capturedSamples = 0;
			_rootMeanSquareAmplitude = 0;
			// Must be set before the thread starts, or the capture loop would end at once.
			_isReceiving = true;
			_receiverThread = new Thread( this::captureSamples, JavaSoundShortsReceiver.class.getSimpleName() );
			// A daemon thread, so an unclosed receiver does not keep the JVM running.
			_receiverThread.setDaemon( true );
			// The line is started before the capture thread begins reading from it.
			_line.start();
			_receiverThread.start();
		}
		catch ( LineUnavailableException | RuntimeException e ) {
			_isReceiving = false;
			if ( _line.isOpen() ) {
				_line.close();
			}
			if ( isConnectionOpened ) {
				setConnectionStatus( ConnectionStatus.CLOSED );
			}
			throw new IOException( "Unable to start Java Sound input capture.", e );
		}
	}

	@Override
	public int available() throws IOException {
		int theAvailable = super.available();
		// A capture failure is reported only after all samples queued before it have been taken.
		if ( theAvailable == 0 && _captureException != null ) {
			throw _captureException;
		}
		return theAvailable;
	}

	@Override
	public short receiveShort() throws IOException {
		while ( true ) {
			// The queue is drained first, so samples captured before a failure or a close are
			// still delivered.
			Short theSample = _datagramQueue.poll();
			if ( theSample != null ) {
				return theSample;
			}
			if ( _captureException != null ) {
				throw _captureException;
			}
			// Closed with an empty queue means end of stream, so this throws EOFException rather
			// than a plain IOException.
			if ( isClosed() ) {
				throw new EOFException( "The Java Sound input capture is closed and no samples are available." );
			}
			if ( !isOpened() ) {
				throw new IOException( "Unable to receive samples while the receiver is in connection status <" + getConnectionStatus() + ">." );
			}
			try {
				Short thePolledSample = _datagramQueue.poll( RECEIVE_POLL_MILLIS, TimeUnit.MILLISECONDS );
				if ( thePolledSample != null ) {
					return thePolledSample;
				}
			}
			catch ( InterruptedException e ) {
				// Restores the interrupt flag for the caller before rethrowing.
				Thread.currentThread().interrupt();
				throw new IOException( "Interrupted while waiting for a captured sample.", e );
			}
		}
	}

	@Override
	public synchronized void close() throws IOException {
		closeConnection( () -> {
			// Cleared first, so an exception the capture thread gets from the stopped line is
			// ignored rather than recorded as an error.
			_isReceiving = false;
			if ( _line.isOpen() ) {
				_line.stop();
				_line.close();
			}
			if ( _receiverThread != null ) {
				_receiverThread.interrupt();
			}
			awaitCaptureThread();
			_receiverThread = null;
		} );
	}

	private void captureSamples() {
		try {
			// Ends when receiving is switched off or the thread is interrupted.
			while ( _isReceiving && !Thread.currentThread().isInterrupted() ) {
				int theLength = _line.read( _readBuffer, 0, _readBuffer.length );
				if ( theLength > 0 ) {
					short[] theSamples = Pcm16LittleEndian.toShorts( _readBuffer, 0, theLength );
					// Counts samples, not frames. For example, 1024 stereo frames add 2048.
					_capturedSamples += theSamples.length;
					_rootMeanSquareAmplitude = toRootMeanSquareAmplitude( theSamples );
					pushDatagrams( theSamples );
				}
			}
		}
		catch ( IOException | RuntimeException e ) {
			// Exceptions raised after close() has begun are dropped, so closing never leaves the
			// receiver in ERROR.
			if ( _isReceiving ) {
				_captureException = e instanceof IOException theIoException ? theIoException : new IOException( "Unable to capture samples from the Java Sound input line.", e );
				_isReceiving = false;
				setConnectionStatus( ConnectionStatus.ERROR );
			}
		}
	}

	/**
	 * Example: samples 3 and -4 give (9 + 16) / 2 = 12.5, whose root is about 3.54, rounded to 4.
	 * The sum is kept in a long because 1024 squares of -32768 (2^40 in total) overflow an int.
	 */
	static int toRootMeanSquareAmplitude( short[] aSamples ) {
		if ( aSamples.length == 0 ) {
			return 0;
		}
		long theSquareSum = 0;
		for ( short eSample : aSamples ) {
			theSquareSum += ( long ) eSample * eSample;
		}
		return ( int ) Math.round( Math.sqrt( ( ( double ) theSquareSum ) / aSamples.length ) );
	}

	private void awaitCaptureThread() throws IOException {
		Thread theReceiverThread = _receiverThread;
		// Skips joining when close() runs on the capture thread itself, since a thread cannot wait
		// for its own end.
		if ( theReceiverThread != null && theReceiverThread != Thread.currentThread() ) {
			try {
				theReceiverThread.join( CAPTURE_THREAD_STOP_MILLIS );
				if ( theReceiverThread.isAlive() ) {
					throw new IOException( "Java Sound input capture did not stop within <" + CAPTURE_THREAD_STOP_MILLIS + "> ms." );
				}
			}
			catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();
				throw new IOException( "Interrupted while waiting for Java Sound input capture to stop.", e );
			}
		}
	}
}
