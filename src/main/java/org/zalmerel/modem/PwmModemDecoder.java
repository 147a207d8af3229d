/*
 * Turns PCM audio into payload bytes: a PwmPulseDecoder yields pulses, each is classified as a
 * bit, and a state machine finds the 64-bit synchronization word, then reads a 4-byte big-endian
 * length, the payload and a 4-byte CRC32. Only frames whose checksum matches are pushed into the
 * inherited byte queue that the receive methods drain. Decoding happens only when available or a
 * receive method asks. An unclassifiable pulse or a bad length drops the partial frame and
 * restarts the search.
 */
package org.zalmerel.modem;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.CRC32;

import org.zalmerel.io.AbstractBytesReceiver;
import org.zalmerel.io.BytesDestination;
import org.zalmerel.io.BytesReceiver;
import org.zalmerel.io.BytesReceiverDecorator;
import org.zalmerel.io.ShortsDestination;
import org.zalmerel.io.ShortsReceiver;
import org.zalmerel.io.ShortsReceiverDecorator;

public final class PwmModemDecoder extends AbstractBytesReceiver implements BytesModemDecoder {

	/**
	 * States advance in declaration order within one frame; resetFrame returns to the search after
	 * each finished or dropped frame.
	 */
	private enum FrameStatus {
		SEARCHING_SYNCHRONIZATION,
		READING_LENGTH,
		READING_PAYLOAD,
		READING_CHECKSUM
	}

	private static final int LENGTH_BYTES = 4;
	private static final int CHECKSUM_BYTES = 4;

	private final PwmModemMetrics _modemMetrics;
	private final PwmPulseDecoder _pulseDecoder;
	/**
	 * The synchronization word in arrival order, so each new bit needs only one comparison with
	 * the shift register.
	 */
	private final long _wireSynchronizationWord;

	private FrameStatus _frameStatus = FrameStatus.SEARCHING_SYNCHRONIZATION;
	private long _synchronizationBits;
	private int _synchronizationBitCount;
	private int _currentByte;
	private int _currentBitCount;
	private int _length;
	private int _lengthByteCount;
	private byte[] _payload;
	private int _payloadIndex;
	private int _checksum;
	private int _checksumByteCount;

	public PwmModemDecoder( PwmModemMetrics aMetrics, BytesDestination aBytesDestination ) {
		this( aMetrics, new BytesReceiverDecorator( aBytesDestination ) );
	}

	public PwmModemDecoder( PwmModemMetrics aMetrics, ShortsDestination aShortsDestination ) {
		this( aMetrics, new ShortsReceiverDecorator( aShortsDestination ) );
	}

	public PwmModemDecoder( PwmModemMetrics aMetrics, BytesReceiver aBytesReceiver ) {
		super( 0 );
		// Copying into a PwmModemConfiguration validates the settings before anything else is
		// built; the wire word must be computed after this, since it reads _modemMetrics.
		_modemMetrics = new PwmModemConfiguration( aMetrics );
		_pulseDecoder = new PwmPulseDecoder( _modemMetrics, Objects.requireNonNull( aBytesReceiver, "The byte-PCM receiver must not be null." ) );
		_wireSynchronizationWord = toWireSynchronizationWord();
		openDecoder();
	}

	public PwmModemDecoder( PwmModemMetrics aMetrics, ShortsReceiver aShortsReceiver ) {
		super( 0 );
		_modemMetrics = new PwmModemConfiguration( aMetrics );
		_pulseDecoder = new PwmPulseDecoder( _modemMetrics, Objects.requireNonNull( aShortsReceiver, "The short-PCM receiver must not be null." ) );
		_wireSynchronizationWord = toWireSynchronizationWord();
		openDecoder();
	}

	@Override
	public PwmModemMetrics getModemMetrics() {
		return _modemMetrics;
	}

	@Override
	public int available() throws IOException {
		if ( !isOpened() ) {
			throw new IOException( "Unable to decode data while the PWM modem decoder is not open." );
		}
		// Decodes only when the queue is empty, so 0 means the pulse decoder had no further pulses
		// at this moment.
		decodeUntilPayloadAvailable();
		return super.available();
	}

	@Override
	public byte receiveByte() throws IOException {
		if ( available() > 0 ) {
			return super.receiveByte();
		}
		throw new EOFException( "No decoded PWM modem byte is available." );
	}

	@Override
	public byte[] receiveBytes( int aLength ) throws IOException {
		if ( aLength < 0 ) {
			return receiveAllBytes();
		}
		if ( aLength == 0 ) {
			return new byte[0];
		}
		byte[] theBytes = new byte[aLength];
		int theLength = 0;
		while ( theLength < aLength && available() > 0 ) {
			int theAvailable = Math.min( aLength - theLength, super.available() );
			byte[] theChunk = super.receiveBytes( theAvailable );
			System.arraycopy( theChunk, 0, theBytes, theLength, theChunk.length );
			theLength += theChunk.length;
		}
		return Arrays.copyOf( theBytes, theLength );
	}

	@Override
	public byte[] receiveAllBytes() throws IOException {
		ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		while ( true ) {
			decodeUntilPayloadAvailable();
			byte[] theChunk = super.receiveAllBytes();
			if ( theChunk.length == 0 ) {
				return theBytes.toByteArray();
			}
			theBytes.write( theChunk );
		}
	}

	@Override
	public DemodulatorStatus getDemodulatorStatus() {
		DemodulatorStatus theStatus = _pulseDecoder.getDemodulatorStatus();
		// Reports DECODING while a frame is partly read even though the pulse level is idle, e.g.
		// between payload pulses.
		return theStatus == DemodulatorStatus.IDLE && _frameStatus != FrameStatus.SEARCHING_SYNCHRONIZATION ? DemodulatorStatus.DECODING : theStatus;
	}

	@Override
	public void close() throws IOException {
		closeConnection( _pulseDecoder::close );
	}

	/**
	 * Consumes the whole batch of pulses reported as available, even after a frame completes
	 * partway, so later frames in that batch are queued too.
	 */
	private void decodeUntilPayloadAvailable() throws IOException {
		while ( super.available() == 0 ) {
			int theAvailable = _pulseDecoder.available();
			if ( theAvailable == 0 ) {
				return;
			}
			for ( int i = 0; i < theAvailable; i++ ) {
				BinaryPwmMetrics.Bit eBit = _modemMetrics.toBit( _pulseDecoder.receive() );
				// A pulse that is neither bit breaks the frame's run of bits, including a
				// synchronization search in progress.
				if ( eBit == BinaryPwmMetrics.Bit.UNKNOWN ) {
					resetFrame();
				}
				else {
					acceptBit( eBit.getValue() );
				}
			}
		}
	}

	private void acceptBit( int aBit ) throws IOException {
		if ( _frameStatus == FrameStatus.SEARCHING_SYNCHRONIZATION ) {
			_synchronizationBits = ( _synchronizationBits << 1 ) | aBit;
			// The count stops at 64, so a match is accepted only after a full window of real bits
			// and not from a short prefix padded with zeros.
			if ( _synchronizationBitCount < Long.SIZE ) {
				_synchronizationBitCount++;
			}
			if ( _synchronizationBitCount == Long.SIZE && _synchronizationBits == _wireSynchronizationWord ) {
				_frameStatus = FrameStatus.READING_LENGTH;
				_currentByte = 0;
				_currentBitCount = 0;
			}
			return;
		}

		// For bits 1,0,0,0,0,0,0,0, MSB_FIRST yields 0x80 and LSB_FIRST yields 0x01.
		if ( _modemMetrics.getBitOrder() == BinaryPwmMetrics.BitOrder.MSB_FIRST ) {
			_currentByte = ( _currentByte << 1 ) | aBit;
		}
		else {
			_currentByte |= ( aBit << _currentBitCount );
		}
		_currentBitCount++;

		if ( _currentBitCount == Byte.SIZE ) {
			acceptByte( (byte) _currentByte );
			_currentByte = 0;
			_currentBitCount = 0;
		}
	}

	private void acceptByte( byte aByte ) throws IOException {
		switch ( _frameStatus ) {
		// acceptBit returns early while searching, so this branch only guards the state machine.
		case SEARCHING_SYNCHRONIZATION -> throw new IllegalStateException( "A synchronized PWM byte is required." );
		case READING_LENGTH -> {
			// Most significant byte first, e.g. 00 00 01 00 gives 256.
			_length = ( _length << Byte.SIZE ) | Byte.toUnsignedInt( aByte );
			_lengthByteCount++;
			if ( _lengthByteCount == LENGTH_BYTES ) {
				// A set top bit makes the value negative and fails the first test; oversized
				// lengths are dropped before any array is allocated.
				if ( _length <= 0 || _length > _modemMetrics.getMaximumPayloadLength() ) {
					resetFrame();
				}
				else {
					_payload = new byte[_length];
					_frameStatus = FrameStatus.READING_PAYLOAD;
				}
			}
		}
		case READING_PAYLOAD -> {
			_payload[_payloadIndex++] = aByte;
			if ( _payloadIndex == _payload.length ) {
				_frameStatus = FrameStatus.READING_CHECKSUM;
			}
		}
		case READING_CHECKSUM -> {
			_checksum = ( _checksum << Byte.SIZE ) | Byte.toUnsignedInt( aByte );
			_checksumByteCount++;
			if ( _checksumByteCount == CHECKSUM_BYTES ) {
				completeFrame();
			}
		}
		}
	}

	private void completeFrame() throws IOException {
		CRC32 theChecksum = new CRC32();
		theChecksum.update( toIntegerBytes( _length ) );
		theChecksum.update( _payload );
		// The CRC covers the length rebuilt as four big-endian bytes plus the payload; casting its
		// unsigned 32-bit value to int makes both sides the same bit pattern, and a mismatch drops
		// the frame without an error.
		if ( (int) theChecksum.getValue() == _checksum ) {
			for ( byte eByte : _payload ) {
				pushDatagram( eByte );
			}
		}
		resetFrame();
	}

	// Arranges the synchronization word's bits in the order they arrive on the wire for the configured bit order.
	private long toWireSynchronizationWord() {
		long theResult = 0;
		// Bytes stay most significant first and only the bits within each byte are reordered, e.g.
		// under LSB_FIRST a top byte of 0x01 becomes 0x80.
		for ( int i = Long.BYTES - 1; i >= 0; i-- ) {
			byte eByte = (byte) ( _modemMetrics.getSynchronizationWord() >>> ( i * Byte.SIZE ) );
			if ( _modemMetrics.getBitOrder() == BinaryPwmMetrics.BitOrder.MSB_FIRST ) {
				for ( int eBit = Byte.SIZE - 1; eBit >= 0; eBit-- ) {
					theResult = ( theResult << 1 ) | ( ( eByte >>> eBit ) & 1 );
				}
			}
			else {
				for ( int eBit = 0; eBit < Byte.SIZE; eBit++ ) {
					theResult = ( theResult << 1 ) | ( ( eByte >>> eBit ) & 1 );
				}
			}
		}
		return theResult;
	}

	/**
	 * Also clears the shift register, so a new match needs 64 fresh bits.
	 */
	private void resetFrame() {
		_frameStatus = FrameStatus.SEARCHING_SYNCHRONIZATION;
		_synchronizationBits = 0;
		_synchronizationBitCount = 0;
		_currentByte = 0;
		_currentBitCount = 0;
		_length = 0;
		_lengthByteCount = 0;
		_payload = null;
		_payloadIndex = 0;
		_checksum = 0;
		_checksumByteCount = 0;
	}

	/**
	 * Wraps the checked IOException so the constructors need not declare it.
	 */
	private void openDecoder() {
		try {
			open();
		}
		catch ( IOException e ) {
			throw new IllegalStateException( "Unable to initialize the PWM modem decoder.", e );
		}
	}

	/**
	 * Shifts by 24, 16, 8 and 0, e.g. 300 gives 00 00 01 2C.
	 */
	private static byte[] toIntegerBytes( int aValue ) {
		return new byte[] {
			(byte) ( aValue >>> ( Integer.BYTES * 8 - 8 ) ),
			(byte) ( aValue >>> ( Integer.BYTES * 8 - 16 ) ),
			(byte) ( aValue >>> ( Integer.BYTES * 8 - 24 ) ),
			(byte) aValue
		};
	}
}
