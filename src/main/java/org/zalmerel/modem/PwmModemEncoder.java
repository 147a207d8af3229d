/*
 * Turns a byte payload into one framed run of PWM pulses written as byte or short PCM. Each
 * constructor passes the metrics through PwmModemConfiguration and gives that same instance to a
 * PwmPulseEncoder, so framing and pulse output read one set of values. transmitBytes sends an
 * alternating preamble, the eight-byte synchronization word, a four-byte big-endian length, the
 * payload and a four-byte CRC-32. Each byte is split into bits by the configured bit order, and
 * each bit is mapped to the zero or one pulse. Status, flush and close calls go to the pulse
 * encoder.
 */
package org.zalmerel.modem;

import java.io.IOException;
import java.util.Objects;
import java.util.zip.CRC32;

import org.zalmerel.component.ConnectionStatus;
import org.zalmerel.io.BytesSource;
import org.zalmerel.io.BytesTransmitter;
import org.zalmerel.io.ShortsSource;
import org.zalmerel.io.ShortsTransmitter;

/**
 * Writes framed binary PWM data to a byte or short PCM destination.
 */
public final class PwmModemEncoder implements BytesModemEncoder {

	/**
	 * Returned by getModemMetrics and read for every frame, so preamble length, sync word, size
	 * limit, bit order and pulses all come from this object.
	 */
	private final PwmModemMetrics _modemMetrics;
	private final PwmPulseEncoder _pulseEncoder;

	public PwmModemEncoder( PwmModemMetrics aMetrics, BytesSource aBytesSource ) {
		_modemMetrics = new PwmModemConfiguration( aMetrics );
		_pulseEncoder = new PwmPulseEncoder( _modemMetrics, Objects.requireNonNull( aBytesSource, "The byte-PCM destination must not be null." ) );
	}

	public PwmModemEncoder( PwmModemMetrics aMetrics, ShortsSource aShortsSource ) {
		_modemMetrics = new PwmModemConfiguration( aMetrics );
		_pulseEncoder = new PwmPulseEncoder( _modemMetrics, Objects.requireNonNull( aShortsSource, "The short-PCM destination must not be null." ) );
	}

	public PwmModemEncoder( PwmModemMetrics aMetrics, BytesTransmitter aBytesTransmitter ) throws IOException {
		_modemMetrics = new PwmModemConfiguration( aMetrics );
		_pulseEncoder = new PwmPulseEncoder( _modemMetrics, Objects.requireNonNull( aBytesTransmitter, "The byte-PCM transmitter must not be null." ) );
	}

	public PwmModemEncoder( PwmModemMetrics aMetrics, ShortsTransmitter aShortsTransmitter ) throws IOException {
		_modemMetrics = new PwmModemConfiguration( aMetrics );
		_pulseEncoder = new PwmPulseEncoder( _modemMetrics, Objects.requireNonNull( aShortsTransmitter, "The short-PCM transmitter must not be null." ) );
	}

	@Override
	public PwmModemMetrics getModemMetrics() {
		return _modemMetrics;
	}

	/**
	 * A frame is the preamble bits plus 64 + 32 + 8 × length + 32 pulses; with a 128-bit preamble
	 * a 300-byte payload gives 128 + 64 + 32 + 2400 + 32 = 2656 pulses.
	 */
	@Override
	public void transmitBytes( byte[] aBytes, int aOffset, int aLength ) throws IOException {
		Objects.requireNonNull( aBytes, "The payload bytes must not be null." );
		Objects.checkFromIndexSize( aOffset, aLength, aBytes.length );
		// An empty payload sends nothing at all, not even a preamble, and leaves the pulse encoder
		// untouched.
		if ( aLength == 0 ) {
			return;
		}
		if ( aLength > _modemMetrics.getMaximumPayloadLength() ) {
			throw new IllegalArgumentException( "The PWM payload length <" + aLength + "> exceeds the configured maximum <" + _modemMetrics.getMaximumPayloadLength() + ">." );
		}
		final byte[] theLength = toIntegerBytes( aLength );
		// The checksum covers the four length bytes and then the payload, so a receiver must hash
		// them in that order to match.
		final CRC32 theChecksum = new CRC32();
		theChecksum.update( theLength );
		theChecksum.update( aBytes, aOffset, aLength );
		_pulseEncoder.beginTransmission();
		try {
			for ( int i = 0; i < _modemMetrics.getPreambleBits(); i++ ) {
				// i & 1 yields 0, 1, 0, 1 and so on, so the preamble starts with a zero pulse.
				transmitBit( i & 1 );
			}
			transmitLong( _modemMetrics.getSynchronizationWord() );
			transmitFrameBytes( theLength );
			for ( int i = aOffset; i < aOffset + aLength; i++ ) {
				transmitFrameByte( aBytes[i] );
			}
			// CRC32 keeps its 32-bit value in a long; the int cast keeps exactly those 32 bits,
			// which toIntegerBytes then sends high byte first.
			transmitFrameBytes( toIntegerBytes( (int) theChecksum.getValue() ) );
			_pulseEncoder.endTransmission();
		}
		catch ( IOException | RuntimeException e ) {
			// A failure inside the frame closes the pulse encoder before the same exception is
			// rethrown, so the output is not left open after a partial frame.
			closeAfterFailure( e );
			throw e;
		}
	}

	@Override
	public ModulatorStatus getModulatorStatus() {
		return _pulseEncoder.getModulatorStatus();
	}

	@Override
	public void flush() throws IOException {
		_pulseEncoder.flush();
	}

	@Override
	public void close() throws IOException {
		_pulseEncoder.close();
	}

	@Override
	public boolean isOpened() {
		return _pulseEncoder.isOpened();
	}

	@Override
	public boolean isClosable() {
		return _pulseEncoder.isClosable();
	}

	@Override
	public boolean isClosed() {
		return _pulseEncoder.isClosed();
	}

	@Override
	public ConnectionStatus getConnectionStatus() {
		return _pulseEncoder.getConnectionStatus();
	}

	private void transmitLong( long aValue ) throws IOException {
		for ( int i = 7; i >= 0; i-- ) {
			transmitFrameByte( (byte) ( aValue >>> ( i * 8 ) ) );
		}
	}

	private void transmitFrameBytes( byte[] aBytes ) throws IOException {
		for ( byte eByte : aBytes ) {
			transmitFrameByte( eByte );
		}
	}

	/**
	 * Example for 0x2C: MSB_FIRST sends 0,0,1,0,1,1,0,0 and any other order sends 0,0,1,1,0,1,0,0;
	 * sign extension of aByte never reaches bits 0 to 7.
	 */
	private void transmitFrameByte( byte aByte ) throws IOException {
		if ( _modemMetrics.getBitOrder() == BinaryPwmMetrics.BitOrder.MSB_FIRST ) {
			for ( int i = 7; i >= 0; i-- ) {
				transmitBit( ( aByte >>> i ) & 0x01 );
			}
		}
		else {
			for ( int i = 0; i < 8; i++ ) {
				transmitBit( ( aByte >>> i ) & 0x01 );
			}
		}
	}

	private void transmitBit( int aBit ) throws IOException {
		_pulseEncoder.transmit( aBit == 0 ? _modemMetrics.getZeroPulse() : _modemMetrics.getOnePulse() );
	}

	/**
	 * A close failure is attached to the original exception as suppressed, so the caller still
	 * sees the first cause.
	 */
	private void closeAfterFailure( Throwable aFailure ) {
		try {
			_pulseEncoder.close();
		}
		catch ( IOException e ) {
			aFailure.addSuppressed( e );
		}
	}

	/**
	 * Big-endian order: 300 becomes 0x00, 0x00, 0x01, 0x2C.
	 */
	private static byte[] toIntegerBytes( int aValue ) {
		return new byte[] { (byte) ( aValue >>> 24 ), (byte) ( aValue >>> 16 ), (byte) ( aValue >>> 8 ), (byte) aValue };
	}
}
