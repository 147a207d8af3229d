package org.zalmerel.modem.ext.atari;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import org.zalmerel.io.AbstractShortsReceiver;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.FskModemConfiguration;
import org.zalmerel.modem.FskModemDecoder;
import org.zalmerel.modem.FskModemSynchronizer;
import org.zalmerel.modem.FskSynchronization;
import org.zalmerel.modem.ModulationFormat;
import org.zalmerel.modem.MonoSampleConverter;

/**
 * Decodes standard Atari cassette records. Each record is acquired on its 55 55 prefix, which
 * measures the record's baud rate and tones, so a tape running fast or slow still reads; its
 * bytes are then decoded on the measured configuration.
 */
public final class AtariFskTapeDecoder {

	private static final byte[] PREFIX = { 0x55, 0x55 };
	/**
	 * Record data never holds ten mark bits in a row, so this much mark before the prefix comes
	 * only from the tone between records.
	 */
	private static final int MARK_BITS = 20;
	private static final int RECORD_BITS = AtariFskTapeBlock.RECORD_LENGTH * 10;

	private final MonoSampleConverter _monoSampleConverter;
	private final FskModemSynchronizer _synchronizer;
	/**
	 * The mono samples not yet searched or decoded.
	 */
	private short[] _samples = new short[0x10000];
	private int _length;
	private FskSynchronization _synchronization;

	public AtariFskTapeDecoder( AtariFskTapeMetrics aMetrics, int aSampleRate, ChannelSelector aChannelSelector ) {
		Objects.requireNonNull( aMetrics, "The Atari FSK metrics must not be null." );
		_monoSampleConverter = new MonoSampleConverter( aChannelSelector, ModulationFormat.SHORT );
		final FskModemConfiguration theConfiguration = FskModemConfiguration.builder().withMetrics( aMetrics ).withSampleRate( aSampleRate ).build();
		_synchronizer = new FskModemSynchronizer( theConfiguration, PREFIX, MARK_BITS, aMetrics.getAcquisitionTolerance() );
	}

	/**
	 * Decodes interleaved samples as the channel selector expects them.
	 */
	public void decode( short[] aSamples, Consumer<AtariFskTapeBlock> aBlocks ) throws IOException {
		Objects.requireNonNull( aBlocks, "The Atari FSK record consumer must not be null." );
		for ( short eSample : _monoSampleConverter.toMonoSamples( aSamples ) ) {
			append( eSample );
		}
		decodeRecords( aBlocks, false );
	}

	/**
	 * Decodes a record cut short by the end of the input as far as it goes.
	 */
	public void finish( Consumer<AtariFskTapeBlock> aBlocks ) throws IOException {
		Objects.requireNonNull( aBlocks, "The Atari FSK record consumer must not be null." );
		decodeRecords( aBlocks, true );
	}

	private void decodeRecords( Consumer<AtariFskTapeBlock> aBlocks, boolean isFinish ) throws IOException {
		while ( true ) {
			if ( _synchronization == null ) {
				_synchronization = _synchronizer.findSynchronization( _samples, 0, _length );
				if ( _synchronization == null ) {
					// Keeps what a prefix starting near the end still needs: its mark before and
					// the look-ahead after.
					discard( _length - _synchronizer.getLookAheadSamples() - _synchronizer.getHistorySamples() );
					return;
				}
			}
			final FskModemConfiguration theConfiguration = _synchronization.getConfiguration();
			final double theSamplesPerBit = theConfiguration.toSamplesPerBit();
			final double theStart = _synchronization.getSampleOffset();
			// Two bits past the record's last stop bit, unless the input has ended.
			final int theEnd = (int) Math.ceil( theStart + ( RECORD_BITS + 2 ) * theSamplesPerBit );
			if ( theEnd > _length && !isFinish ) {
				return;
			}
			// The decoder sees the mark before the record and two bits of silence after it.
			final int theFrom = Math.max( 0, (int) ( theStart - MARK_BITS * theSamplesPerBit ) );
			final short[] theRecord = Arrays.copyOfRange( _samples, theFrom, Math.min( theEnd, _length ) + (int) ( 2 * theSamplesPerBit ) );
			Arrays.fill( theRecord, Math.min( theEnd, _length ) - theFrom, theRecord.length, (short) 0 );
			final FskModemDecoder theDecoder = new FskModemDecoder( theConfiguration, new RecordReceiver( theRecord ) );
			theDecoder.available();
			final byte[] theBytes = theDecoder.receiveBytes( AtariFskTapeBlock.RECORD_LENGTH );
			theDecoder.close();
			aBlocks.accept( new AtariFskTapeBlock( theBytes ) );
			discard( Math.min( _length, (int) ( theStart + ( RECORD_BITS - 1 ) * theSamplesPerBit ) ) );
			_synchronization = null;
		}
	}

	private void append( short aSample ) {
		if ( _length == _samples.length ) {
			_samples = Arrays.copyOf( _samples, _length * 2 );
		}
		_samples[_length++] = aSample;
	}

	private void discard( int aCount ) {
		if ( aCount > 0 ) {
			System.arraycopy( _samples, aCount, _samples, 0, _length - aCount );
			_length -= aCount;
		}
	}

	/**
	 * Hands one record's samples to the FSK decoder; closed, it ends with them.
	 */
	private static final class RecordReceiver extends AbstractShortsReceiver {

		private RecordReceiver( short[] aSamples ) throws IOException {
			super( 0 );
			open();
			pushDatagrams( aSamples );
			close();
		}
	}
}
