/*
 * Round-trip tests for FskModemEncoder and FskModemDecoder over every mode, both profiles, every
 * sample rate a mode fits, three channel selectors and every byte PCM format, plus checks that
 * silence and noise decode to nothing. encode collects the samples and the modulator status at
 * each hand-over through the encoder's callback. decode feeds the PCM through an in-memory
 * ShortsReceiver whose readable limit grows step by step, as audio arrives, and takes the decoded
 * bytes after each step. Both helpers handle the payload in the chunk sizes the program uses.
 */
package org.zalmerel.modem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.zalmerel.io.BytesDestination;
import org.zalmerel.io.BytesSource;
import org.zalmerel.io.ShortsReceiver;

class FskModemTest {

	/**
	 * All 256 byte values, then 4 KB of random bytes.
	 */
	private static final byte[] PAYLOAD = new byte[256 + 4096];

	static {
		// Fills the whole array at random first; the loop then puts 0 to 255 in the first 256
		// bytes.
		new Random( 1 ).nextBytes( PAYLOAD );
		for ( int i = 0; i < 256; i++ ) {
			PAYLOAD[i] = (byte) i;
		}
	}

	/**
	 * Copied after the static block, which runs first in text order, so it holds the values 0 to
	 * 255.
	 */
	private static final byte[] ALL_VALUES = Arrays.copyOf( PAYLOAD, 256 );

	@ParameterizedTest
	@EnumSource( FskModemMode.class )
	void roundTripsUnderBothProfilesAtEverySampleRateTheModeFits( FskModemMode aMode ) throws IOException {
		for ( boolean isAudio : new boolean[] { true, false } ) {
			for ( SampleRate eRate : SampleRate.values() ) {
				// Skips rates whose half does not exceed the mode's higher frequency: at 8000 Hz a
				// mode must stay below 4000 Hz.
				if ( aMode.getHigherFrequency() < eRate.getValue() / 2d ) {
					final FskModemConfiguration theMetrics = profile( aMode, isAudio ).withSampleRate( eRate ).build();
					// The full 4352-byte payload only at 44.1 kHz, the 256 byte values at every
					// other rate.
					final byte[] thePayload = eRate == SampleRate.HZ_44100 ? PAYLOAD : ALL_VALUES;
					assertArrayEquals( thePayload, decode( theMetrics, encode( theMetrics, thePayload, new ArrayList<>() ), null, EnumSet.noneOf( DemodulatorStatus.class ) ), aMode + " " + eRate + " audio " + isAudio );
				}
			}
		}
	}

	/**
	 * Two transmissions back to back, the second ending right after its last stop bit, decoded in
	 * random chunks of 1 to 200 samples; every byte must come out although nothing follows the
	 * last one.
	 */
	@Test
	void decodesTwoTransmissionsInSmallChunksEachByteOnceItsStopBitIsRead() throws IOException {
		final FskModemConfiguration theFirst = profile( FskModemMode.SOFT_MODEM_1, false ).build();
		// Without postamble and silence the PCM ends with the last stop bit.
		final FskModemConfiguration theSecond = profile( FskModemMode.SOFT_MODEM_1, false ).withContinuousPhase( true ).withPostambleBits( 0 ).withSilenceBits( 0 ).build();
		final List<ModulatorStatus> theStatuses = new ArrayList<>();
		final short[] thePcm1 = encode( theFirst, Arrays.copyOf( PAYLOAD, 300 ), theStatuses );
		final short[] thePcm2 = encode( theSecond, ALL_VALUES, new ArrayList<>() );
		final short[] thePcm = Arrays.copyOf( thePcm1, thePcm1.length + thePcm2.length );
		System.arraycopy( thePcm2, 0, thePcm, thePcm1.length, thePcm2.length );
		final Set<DemodulatorStatus> theDemodulatorStatuses = EnumSet.noneOf( DemodulatorStatus.class );
		// Both transmissions are decoded with the first configuration.
		final byte[] theBytes = decode( theFirst, thePcm, new Random( 2 ), theDemodulatorStatuses );
		final byte[] theExpected = Arrays.copyOf( PAYLOAD, 300 + 256 );
		System.arraycopy( ALL_VALUES, 0, theExpected, 300, 256 );
		assertArrayEquals( theExpected, theBytes );
		// Collected before any input and after each chunk, the statuses must cover every
		// demodulator status.
		assertEquals( EnumSet.allOf( DemodulatorStatus.class ), theDemodulatorStatuses );
		// Two blocks, of 256 and 44 bytes.
		final List<ModulatorStatus> theExpectedStatuses = new ArrayList<>();
		for ( int i = 0; i < 2; i++ ) {
			theExpectedStatuses.addAll( List.of( ModulatorStatus.PRE_CARRIER, ModulatorStatus.ENCODING, ModulatorStatus.POST_CARRIER, ModulatorStatus.SILENCE ) );
		}
		theExpectedStatuses.add( ModulatorStatus.IDLE );
		assertEquals( theExpectedStatuses, theStatuses );
	}

	@Test
	void decodesNothingFromSilenceOrNoise() throws IOException {
		final Random theRandom = new Random( 3 );
		// Silent, quiet and noisy inputs of 22050 samples; none may yield a byte in any mode or
		// profile.
		final short[] theSilence = new short[22_050];
		final short[] theQuiet = new short[22_050];
		final short[] theNoise = new short[22_050];
		for ( int i = 0; i < theNoise.length; i++ ) {
			theQuiet[i] = (short) ( theRandom.nextGaussian() * 500 );
			// Clamping before the cast keeps loud values at the limits; a cast of an out-of-range
			// value would wrap it and change its sign.
			theNoise[i] = (short) Math.max( Short.MIN_VALUE, Math.min( Short.MAX_VALUE, theRandom.nextGaussian() * 6_000 ) );
		}
		for ( FskModemMode eMode : FskModemMode.values() ) {
			for ( boolean isAudio : new boolean[] { true, false } ) {
				final FskModemConfiguration theMetrics = profile( eMode, isAudio ).build();
				for ( short[] ePcm : new short[][] { theSilence, theQuiet, theNoise } ) {
					assertEquals( 0, decode( theMetrics, ePcm, null, EnumSet.noneOf( DemodulatorStatus.class ) ).length, eMode + " audio " + isAudio );
				}
			}
		}
	}

	@ParameterizedTest
	@EnumSource( value = ChannelSelector.class, names = { "STEREO", "LEFT", "RIGHT" } )
	void decodesStereoLeftAndRightFromShortAndBytePcm( ChannelSelector aSelector ) throws IOException {
		// Checks the silent channel, then decodes the short PCM, then repeats the round trip as
		// bytes in every ModulationFormat.
		final FskModemConfiguration theMetrics = profile( FskModemMode.SOFT_MODEM_5, false ).withChannelSelector( aSelector ).build();
		final short[] thePcm = encode( theMetrics, ALL_VALUES, new ArrayList<>() );
		// The other channel stays silent.
		for ( int i = aSelector == ChannelSelector.LEFT ? 1 : 0; aSelector != ChannelSelector.STEREO && i < thePcm.length; i += 2 ) {
			assertEquals( 0, thePcm[i] );
		}
		assertArrayEquals( ALL_VALUES, decode( theMetrics, thePcm, new Random( 4 ), EnumSet.noneOf( DemodulatorStatus.class ) ) );
		for ( ModulationFormat eFormat : ModulationFormat.values() ) {
			// Copies the metrics and changes only the byte format and its silence threshold.
			final FskModemConfiguration theBytesMetrics = FskModemConfiguration.builder().withMetrics( theMetrics ).withModulationFormat( eFormat ).withSilenceThreshold( eFormat.getSilenceThreshold() ).build();
			final ByteArrayOutputStream theOutput = new ByteArrayOutputStream();
			new FskModemEncoder( theBytesMetrics, (BytesSource) theOutput::write ).transmitBytes( ALL_VALUES, 0, 256 );
			final ByteArrayInputStream theInput = new ByteArrayInputStream( theOutput.toByteArray() );
			final FskModemDecoder theDecoder = new FskModemDecoder( theBytesMetrics, new BytesDestination() {

				@Override
				public int available() {
					return theInput.available();
				}

				@Override
				public byte receiveByte() {
					return (byte) theInput.read();
				}
			} );
			// Everything is encoded before decoding starts, so a single call takes all 256 bytes.
			assertArrayEquals( ALL_VALUES, theDecoder.receiveBytes( theDecoder.available() ), eFormat.name() );
		}
	}

	/**
	 * The metrics AudioLineSettings.toFskModemMetrics gives for the AUDIO and LINE profiles.
	 */
	private static FskModemConfiguration.Builder profile( FskModemMode aMode, boolean isAudio ) {
		// AUDIO uses 600 preamble bits, threshold 60 and silence threshold 1000; LINE uses 3
		// preamble bits, threshold 20 and silence threshold 2000.
		return FskModemConfiguration.builder().withMetrics( aMode ).withFrequencyThreshold( isAudio ? FrequencyThreshold.THRESHOLD_60 : FrequencyThreshold.THRESHOLD_20 ).withPreambleBits( isAudio ? 600 : 3 ).withSilenceThreshold( isAudio ? 1_000 : 2_000 );
	}

	/**
	 * Transmits the payload in chunks of 256 bytes, as the program does, and records the
	 * modulator status at every hand-over and after the last chunk.
	 */
	private static short[] encode( FskModemMetrics aMetrics, byte[] aPayload, List<ModulatorStatus> aStatuses ) throws IOException {
		final List<short[]> theChunks = new ArrayList<>();
		// A one-element holder lets the callback reach the encoder that is being built.
		final FskModemEncoder[] theEncoder = new FskModemEncoder[1];
		theEncoder[0] = new FskModemEncoder( aMetrics, ( short[] aShorts, int aOffset, int aLength ) -> {
			// Copies the slice handed over, so later writes to the encoder's array cannot change a
			// stored chunk.
			theChunks.add( Arrays.copyOfRange( aShorts, aOffset, aOffset + aLength ) );
			aStatuses.add( theEncoder[0].getModulatorStatus() );
		} );
		// Chunks of 256 bytes: 300 bytes go out as 256 and 44.
		for ( int i = 0; i < aPayload.length; i += 256 ) {
			theEncoder[0].transmitBytes( aPayload, i, Math.min( 256, aPayload.length - i ) );
		}
		aStatuses.add( theEncoder[0].getModulatorStatus() );
		// Closed before the chunks are joined, so any samples close emits are included, with their
		// statuses.
		theEncoder[0].close();
		short[] theResult = new short[0];
		for ( short[] eChunk : theChunks ) {
			theResult = Arrays.copyOf( theResult, theResult.length + eChunk.length );
			System.arraycopy( eChunk, 0, theResult, theResult.length - eChunk.length, eChunk.length );
		}
		return theResult;
	}

	/**
	 * Lets the PCM arrive all at once, or in random chunks of 1 to 200 samples, and takes the
	 * decoded bytes after each as the program does.
	 */
	private static byte[] decode( FskModemMetrics aMetrics, short[] aPcm, Random aChunks, Set<DemodulatorStatus> aStatuses ) throws IOException {
		// The receiver reads this limit; raising it makes more samples available to the decoder.
		final int[] theLimit = { 0 };
		final FskModemDecoder theDecoder = new FskModemDecoder( aMetrics, new ShortsReceiver() {

			private int _position;

			@Override
			public int available() {
				return theLimit[0] - _position;
			}

			@Override
			public short receiveShort() {
				return aPcm[_position++];
			}

			@Override
			public short[] receiveShorts( int aLength ) {
				final int theStart = _position;
				// Clamped to what is available, so the decoder never reads past the current limit.
				_position += Math.min( aLength, available() );
				return Arrays.copyOfRange( aPcm, theStart, _position );
			}

			@Override
			public void close() {}
		} );
		final ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		aStatuses.add( theDecoder.getDemodulatorStatus() );
		while ( theLimit[0] < aPcm.length ) {
			// Without a Random one step delivers everything; otherwise 1 + nextInt(200) delivers 1
			// to 200 samples.
			theLimit[0] = Math.min( aPcm.length, theLimit[0] + ( aChunks == null ? aPcm.length : 1 + aChunks.nextInt( 200 ) ) );
			theBytes.write( theDecoder.receiveBytes( theDecoder.available() ) );
			aStatuses.add( theDecoder.getDemodulatorStatus() );
		}
		// Bytes are only taken in the loop, so anything the decoder hands out only at close is not
		// collected.
		theDecoder.close();
		return theBytes.toByteArray();
	}
}
