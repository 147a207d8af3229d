package org.zalmerel.modem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.component.AbstractConnectableAutomaton;
import org.zalmerel.component.Closable;
import org.zalmerel.component.ConnectionStatus;
import org.zalmerel.component.Flushable;
import org.zalmerel.io.BytesSource;
import org.zalmerel.io.BytesTransmitter;
import org.zalmerel.io.ShortTransmitterDecorator;
import org.zalmerel.io.ShortsSource;
import org.zalmerel.io.ShortsTransmitter;

/**
 * Writes bytes as binary FSK to a byte or short PCM destination. Each call of
 * {@link #transmitBytes(byte[], int, int)} is one block: the preamble of mark bits, every byte
 * as start bit, eight data bits least significant first and stop bit, the postamble of mark bits
 * and bit times of silence.
 */
public final class FskModemEncoder extends AbstractConnectableAutomaton implements BytesModemEncoder {

	/**
	 * Peak amplitude of a PCM-16 sample, about half of full scale as in Morse; PCM-8 takes its
	 * high byte.
	 */
	private static final int AMPLITUDE = 16_000;
	private static final int SILENCE = -1;

	private final FskModemConfiguration _modemMetrics;
	private final BytesSource _bytesSource;
	private final ShortsTransmitter _shortsTransmitter;
	private ModulatorStatus _status = ModulatorStatus.IDLE;
	/**
	 * Samples of a section, one per frame, handed over when the status changes.
	 */
	private short[] _samples = new short[1024];
	private int _sampleCount;
	/**
	 * Fraction of a frame carried from one bit to the next, so bit lengths do not drift.
	 */
	private double _frameRemainder;
	/**
	 * The tone's phase in cycles, and the bit it belongs to.
	 */
	private double _phase;
	private int _bit = SILENCE;

	public FskModemEncoder( FskModemMetrics aMetrics, BytesSource aBytesSource ) {
		_modemMetrics = new FskModemConfiguration( aMetrics );
		_bytesSource = Objects.requireNonNull( aBytesSource, "The byte-PCM destination must not be null." );
		_shortsTransmitter = null;
		setConnectionStatus( ConnectionStatus.OPENED );
	}

	public FskModemEncoder( FskModemMetrics aMetrics, ShortsSource aShortsSource ) throws IOException {
		this( aMetrics, new ShortTransmitterDecorator( Objects.requireNonNull( aShortsSource, "The short-PCM destination must not be null." ) ) );
	}

	public FskModemEncoder( FskModemMetrics aMetrics, BytesTransmitter aBytesTransmitter ) throws IOException {
		this( aMetrics, (BytesSource) aBytesTransmitter );
	}

	public FskModemEncoder( FskModemMetrics aMetrics, ShortsTransmitter aShortsTransmitter ) throws IOException {
		_modemMetrics = new FskModemConfiguration( aMetrics );
		_bytesSource = null;
		_shortsTransmitter = Objects.requireNonNull( aShortsTransmitter, "The short-PCM transmitter must not be null." );
		setConnectionStatus( ConnectionStatus.OPENED );
	}

	@Override
	public FskModemMetrics getModemMetrics() {
		return _modemMetrics;
	}

	@Override
	public ModulatorStatus getModulatorStatus() {
		return _status;
	}

	@Override
	public void transmitBytes( byte[] aBytes, int aOffset, int aLength ) throws IOException {
		Objects.requireNonNull( aBytes, "The payload bytes must not be null." );
		Objects.checkFromIndexSize( aOffset, aLength, aBytes.length );
		if ( !isOpened() ) {
			throw new IOException( "The FSK modem encoder is not open." );
		}
		if ( aLength == 0 ) {
			return;
		}
		try {
			_status = ModulatorStatus.PRE_CARRIER;
			writeBits( 1, _modemMetrics.getPreambleBits() );
			beginSection( ModulatorStatus.ENCODING );
			for ( int i = aOffset; i < aOffset + aLength; i++ ) {
				writeBits( 0, 1 );
				for ( int eBit = 0; eBit < Byte.SIZE; eBit++ ) {
					writeBits( aBytes[i] >>> eBit & 1, 1 );
				}
				writeBits( 1, 1 );
			}
			beginSection( ModulatorStatus.POST_CARRIER );
			writeBits( 1, _modemMetrics.getPostambleBits() );
			beginSection( ModulatorStatus.SILENCE );
			writeBits( SILENCE, _modemMetrics.getSilenceBits() );
			beginSection( ModulatorStatus.IDLE );
		}
		finally {
			_sampleCount = 0;
			_status = ModulatorStatus.IDLE;
		}
	}

	@Override
	public void flush() throws IOException {
		if ( _shortsTransmitter != null ) {
			_shortsTransmitter.flush();
		}
		else if ( _bytesSource instanceof Flushable theFlushable ) {
			theFlushable.flush();
		}
	}

	@Override
	public void close() throws IOException {
		closeConnection( () -> {
			if ( _shortsTransmitter != null ) {
				_shortsTransmitter.close();
			}
			else if ( _bytesSource instanceof Closable theClosable ) {
				theClosable.close();
			}
		} );
	}

	/**
	 * Hands over the samples of the finished section, so the status tells what is being written.
	 */
	private void beginSection( ModulatorStatus aStatus ) throws IOException {
		writeSamples();
		_status = aStatus;
	}

	/**
	 * Writes the bit, or silence, the given number of times.
	 */
	private void writeBits( int aBit, int aCount ) throws IOException {
		final double theFrequency = aBit == 1 ? _modemMetrics.getHigherFrequency() : _modemMetrics.getLowerFrequency();
		for ( int i = 0; i < aCount; i++ ) {
			final double theExactFrames = _modemMetrics.toSamplesPerBit() + _frameRemainder;
			final int theFrames = (int) theExactFrames;
			_frameRemainder = theExactFrames - theFrames;
			if ( _sampleCount + theFrames > _samples.length ) {
				_samples = Arrays.copyOf( _samples, Math.max( _samples.length * 2, _sampleCount + theFrames ) );
			}
			// Without continuous phase, a tone starts at phase zero wherever the tone changes.
			// Restarting it on every bit would put a glitch into each run of equal bits.
			if ( aBit != _bit && !_modemMetrics.isContinuousPhase() ) {
				_phase = 0;
			}
			_bit = aBit;
			for ( int j = 0; j < theFrames; j++ ) {
				_samples[_sampleCount++] = aBit == SILENCE ? 0 : (short) Math.round( Math.sin( 2 * Math.PI * _phase ) * AMPLITUDE );
				_phase = ( _phase + theFrequency / _modemMetrics.getSampleRate() ) % 1;
			}
		}
	}

	/**
	 * Hands over the buffered samples, one per frame, on the channels of the channel selector:
	 * STEREO duplicates them, LEFT and RIGHT silence the other channel.
	 */
	private void writeSamples() throws IOException {
		final ChannelSelector theSelector = _modemMetrics.getChannelSelector();
		final int theChannels = theSelector.getChannelCount();
		final short[] theShorts = new short[_sampleCount * theChannels];
		for ( int i = 0; i < _sampleCount; i++ ) {
			if ( theSelector != ChannelSelector.RIGHT ) {
				theShorts[i * theChannels] = _samples[i];
			}
			if ( theSelector == ChannelSelector.STEREO || theSelector == ChannelSelector.RIGHT ) {
				theShorts[i * theChannels + 1] = _samples[i];
			}
		}
		_sampleCount = 0;
		if ( _shortsTransmitter != null ) {
			_shortsTransmitter.transmitShorts( theShorts, 0, theShorts.length );
			return;
		}
		final boolean isByte = _modemMetrics.getModulationFormat() == ModulationFormat.BYTE;
		final byte[] theBytes = new byte[theShorts.length * ( isByte ? 1 : 2 )];
		for ( int i = 0; i < theShorts.length; i++ ) {
			if ( isByte ) {
				// Unsigned PCM-8 is the high byte offset by 128, so 0 becomes 128.
				theBytes[i] = (byte) ( ( theShorts[i] >> 8 ) + 128 );
			}
			else {
				// Little-endian PCM-16, low byte first.
				theBytes[2 * i] = (byte) theShorts[i];
				theBytes[2 * i + 1] = (byte) ( theShorts[i] >> 8 );
			}
		}
		_bytesSource.transmitBytes( theBytes, 0, theBytes.length );
	}
}
