package org.zalmerel.modem.ext.atari;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.FskModemConfiguration;
import org.zalmerel.modem.FskModemEncoder;

/**
 * Encodes an {@link AtariFskTapeFile} in standard cassette records: full records of 128 bytes, a
 * partial record for the rest and the end record, each preceded by mark tone, the first by the
 * long leader.
 */
public final class AtariFskTapeEncoder implements AutoCloseable {

	/**
	 * Twenty seconds of mark tone, the leader the operating system writes before a file.
	 */
	public static final int LEADER_BITS = 12_000;
	/**
	 * A quarter second of mark tone between records, as in the short inter-record gap mode.
	 */
	public static final int GAP_BITS = 150;
	/**
	 * Mark bits after each record, so the last one is followed by tone, not cut off.
	 */
	private static final int POSTAMBLE_BITS = 6;

	private final FskModemEncoder _leaderEncoder;
	private final FskModemEncoder _recordEncoder;

	public AtariFskTapeEncoder( AtariFskTapeMetrics aMetrics, int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource ) {
		final FskModemConfiguration.Builder theBuilder = FskModemConfiguration.builder().withMetrics( Objects.requireNonNull( aMetrics, "The Atari FSK metrics must not be null." ) ).withSampleRate( aSampleRate ).withChannelSelector( aChannelSelector ).withPostambleBits( POSTAMBLE_BITS ).withSilenceBits( 0 ).withContinuousPhase( true );
		// The encoders borrow the destination, as the turbo writers do, so closing them leaves it
		// open for the caller.
		final ShortsSource theDestination = Objects.requireNonNull( aShortsSource, "The PCM destination must not be null." )::transmitShorts;
		// Each record is one FSK block, whose preamble is the mark tone before the record.
		_leaderEncoder = toEncoder( theBuilder.withPreambleBits( LEADER_BITS - POSTAMBLE_BITS ).build(), theDestination );
		_recordEncoder = toEncoder( theBuilder.withPreambleBits( GAP_BITS - POSTAMBLE_BITS ).build(), theDestination );
	}

	public void encode( AtariFskTapeFile aFile ) throws IOException {
		final byte[] theBytes = Objects.requireNonNull( aFile, "The Atari FSK file must not be null." ).toHostBytes();
		FskModemEncoder theEncoder = _leaderEncoder;
		for ( int eOffset = 0; eOffset < theBytes.length; eOffset += AtariFskTapeBlock.DATA_LENGTH ) {
			final int theLength = Math.min( AtariFskTapeBlock.DATA_LENGTH, theBytes.length - eOffset );
			transmit( theEncoder, theLength == AtariFskTapeBlock.DATA_LENGTH ? AtariFskTapeBlock.FULL_RECORD : AtariFskTapeBlock.PARTIAL_RECORD, theBytes, eOffset, theLength );
			theEncoder = _recordEncoder;
		}
		transmit( theEncoder, AtariFskTapeBlock.END_OF_FILE, theBytes, 0, 0 );
	}

	@Override
	public void close() throws IOException {
		_leaderEncoder.close();
		_recordEncoder.close();
	}

	private static FskModemEncoder toEncoder( FskModemConfiguration aConfiguration, ShortsSource aShortsSource ) {
		try {
			return new FskModemEncoder( aConfiguration, aShortsSource );
		}
		catch ( IOException e ) {
			throw new IllegalStateException( "Unable to open the Atari FSK encoder.", e );
		}
	}

	/**
	 * A partial record counts its bytes in its last data byte; unused data bytes stay zero.
	 */
	private void transmit( FskModemEncoder aEncoder, int aControl, byte[] aBytes, int aOffset, int aLength ) throws IOException {
		final byte[] theRecord = new byte[AtariFskTapeBlock.RECORD_LENGTH];
		theRecord[0] = 0x55;
		theRecord[1] = 0x55;
		theRecord[2] = (byte) aControl;
		System.arraycopy( aBytes, aOffset, theRecord, 3, aLength );
		if ( aControl == AtariFskTapeBlock.PARTIAL_RECORD ) {
			theRecord[3 + AtariFskTapeBlock.DATA_LENGTH - 1] = (byte) aLength;
		}
		theRecord[theRecord.length - 1] = (byte) AtariFskTapeBlock.toChecksum( theRecord, theRecord.length - 1 );
		aEncoder.transmitBytes( theRecord, 0, theRecord.length );
	}
}
