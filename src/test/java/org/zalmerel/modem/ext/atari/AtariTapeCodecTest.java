/*
 * Round-trips a two-segment Atari executable through AtariTapeCodec in each AtariTapeMode. encode
 * writes the PCM into a PcmBuffer, and decode feeds it back in slices and collects the finished
 * files. Further tests resample the FSK tape to 5% off speed, damage a record or a turbo block and
 * expect no file, reject host bytes that are no executable, and check segment parsing and the
 * record checksum directly.
 */
package org.zalmerel.modem.ext.atari;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.PcmBuffer;
import org.zalmerel.modem.TapeRecordingDecoder;

class AtariTapeCodecTest {

	private static final int SAMPLE_RATE = 44_100;

	@Test
	void roundTripsAnExecutableInEachMode() throws IOException {
		for ( AtariTapeMode eMode : AtariTapeMode.values() ) {
			final List<byte[]> theFiles = decode( eMode, encode( eMode ) );
			assertEquals( 1, theFiles.size(), eMode.name() );
			assertArrayEquals( toExecutable(), theFiles.getFirst(), eMode.name() );
		}
	}

	@Test
	void readsAtariFskTapeRunningFivePercentOff() throws IOException {
		final short[] thePcm = encode( AtariTapeMode.ATARI_FSK );
		// A step of 1.05 shortens the tape as if it ran 5% fast; 0.95 lengthens it.
		for ( double eSpeed : new double[] { 1.05, 0.95 } ) {
			final List<byte[]> theFiles = decode( AtariTapeMode.ATARI_FSK, resample( thePcm, eSpeed ) );
			assertEquals( 1, theFiles.size(), "speed " + eSpeed );
			assertArrayEquals( toExecutable(), theFiles.getFirst(), "speed " + eSpeed );
		}
	}

	/**
	 * Atari FSK loses ten milliseconds within its last data record; in the turbo modes a wide
	 * pulse near the end of the last block becomes a narrow one, turning a one into a zero.
	 */
	@Test
	void dropsTheFileOfADamagedRecordOrBlock() throws IOException {
		final short[] theFskPcm = encode( AtariTapeMode.ATARI_FSK );
		// theFrom lies 3.5 s before the end, which is 154350 samples. SAMPLE_RATE / 100 zeroes 441
		// samples from there.
		final int theFrom = theFskPcm.length - (int) ( SAMPLE_RATE * 3.5 );
		Arrays.fill( theFskPcm, theFrom, theFrom + SAMPLE_RATE / 100, (short) 0 );
		assertTrue( decode( AtariTapeMode.ATARI_FSK, theFskPcm ).isEmpty() );
		for ( AtariTapeMode eMode : new AtariTapeMode[] { AtariTapeMode.TURBO_2000, AtariTapeMode.ATARI_SUPER_TURBO } ) {
			final AtariTurboTapeMetrics theMetrics = eMode.getTurboMetrics().orElseThrow();
			final short[] thePcm = PcmBuffer.rerecord( theMetrics.toPwmPulseConfiguration( SAMPLE_RATE, ChannelSelector.MONO ), encode( eMode ), aPulses -> {
				// Starts 100 pulses before the end and stops at the first pulse that the metrics
				// take as wide, so the damage lands near the end of the tape.
				int i = aPulses.size() - 100;
				while ( !theMetrics.isPulse( aPulses.get( i ), theMetrics.getWidePulse() ) ) {
					i++;
				}
				aPulses.set( i, theMetrics.getNarrowPulse() );
			} );
			assertTrue( decode( eMode, thePcm ).isEmpty(), eMode.name() );
		}
	}

	@Test
	void refusesAFileThatIsNoExecutable() {
		final AtariTapeCodec theCodec = new AtariTapeCodec( AtariTapeMode.ATARI_FSK );
		final byte[] theTruncated = Arrays.copyOf( toExecutable(), 20 );
		// The cases are: empty input, text, only the FF FF header, the executable cut inside its
		// first 100-byte payload, and a segment whose end 1FFF lies before its start 2000.
		for ( byte[] eBytes : new byte[][] { {}, "10 PRINT".getBytes(), { -1, -1 }, theTruncated, { -1, -1, 0, 0x20, -1, 0x1F } } ) {
			assertNotNull( assertThrows( IllegalArgumentException.class, () -> theCodec.fromHostBytes( eBytes ) ).getMessage() );
		}
	}

	/**
	 * FF FF may come again before a later segment; the checksum of a record adds with end-around
	 * carry.
	 */
	@Test
	void followsTheFormatRules() {
		// The first segment is 2000 to 2001 with payload 7 8. A second FF FF then precedes a
		// segment at 02E0 to 02E1 that holds 00 20.
		final AtariExecutable theExecutable = AtariExecutable.fromBytes( new byte[] { -1, -1, 0, 0x20, 1, 0x20, 7, 8, -1, -1, (byte) 0xE0, 2, (byte) 0xE1, 2, 0, 0x20 } );
		assertEquals( 2, theExecutable.getSegments().size() );
		assertEquals( 0x02E0, theExecutable.getSegments().get( 1 ).getStartAddress() );
		assertArrayEquals( new byte[] { 7, 8 }, theExecutable.getSegments().getFirst().getPayload() );
		// 55 + 55 + FC = 1A6, which wraps to A6 + 1.
		final byte[] theRecord = new byte[AtariFskTapeBlock.RECORD_LENGTH];
		theRecord[0] = 0x55;
		theRecord[1] = 0x55;
		theRecord[2] = (byte) AtariFskTapeBlock.FULL_RECORD;
		theRecord[131] = (byte) 0xA7;
		assertTrue( new AtariFskTapeBlock( theRecord ).isValid() );
		theRecord[131] = (byte) 0xA6;
		assertFalse( new AtariFskTapeBlock( theRecord ).isValid() );
	}

	/**
	 * Two code segments and the run address between them, so the last block holds code.
	 */
	private static byte[] toExecutable() {
		// Layout: FF FF, segment 2000 to 2063 (100 bytes), segment 02E0 to 02E1 holding run
		// address 2000, then segment 3000 to 312B (300 bytes). That totals 416 bytes.
		final byte[] theBytes = new byte[2 + 4 + 100 + 4 + 2 + 4 + 300];
		int theOffset = 0;
		for ( int eValue : new int[] { 0xFF, 0xFF, 0x00, 0x20, 0x63, 0x20 } ) {
			theBytes[theOffset++] = (byte) eValue;
		}
		for ( int i = 0; i < 100; i++ ) {
			theBytes[theOffset++] = (byte) ( i * 7 );
		}
		for ( int eValue : new int[] { 0xE0, 0x02, 0xE1, 0x02, 0x00, 0x20, 0x00, 0x30, 0x2B, 0x31 } ) {
			theBytes[theOffset++] = (byte) eValue;
		}
		for ( int i = 0; i < 300; i++ ) {
			theBytes[theOffset++] = (byte) ( i * 13 + 5 );
		}
		return theBytes;
	}

	private static short[] encode( AtariTapeMode aMode ) throws IOException {
		final PcmBuffer theBuffer = new PcmBuffer();
		new AtariTapeCodec( aMode ).encodeHostBytes( toExecutable(), theBuffer );
		return theBuffer.toShorts();
	}

	/**
	 * Feeds the PCM in chunks of at most 8192 samples, as the program does.
	 */
	private static List<byte[]> decode( AtariTapeMode aMode, short[] aPcm ) throws IOException {
		try ( TapeRecordingDecoder<AtariTapeMode, AtariTapeBlock, ?> theDecoder = new AtariTapeCodec( aMode ).createRecordingDecoder() ) {
			// The last slice is shorter; for example, 20000 samples give 8192, 8192 and 3616.
			for ( int eOffset = 0; eOffset < aPcm.length; eOffset += 8192 ) {
				theDecoder.decode( Arrays.copyOfRange( aPcm, eOffset, Math.min( aPcm.length, eOffset + 8192 ) ) );
			}
			// Files are taken only after every slice was decoded; try-with-resources then closes
			// the decoder.
			return theDecoder.finishHostBytes();
		}
	}

	/**
	 * A tape running at the given speed: linear interpolation at that step.
	 */
	private static short[] resample( short[] aPcm, double aSpeed ) {
		// The length (n - 1) / speed keeps the last position i * speed at most n - 1. At 1.05, a
		// 44101-sample tape becomes 42000 samples.
		final short[] theResult = new short[(int) ( ( aPcm.length - 1 ) / aSpeed )];
		for ( int i = 0; i < theResult.length; i++ ) {
			final double thePosition = i * aSpeed;
			final int theIndex = (int) thePosition;
			// Interpolates between the sample at the floor of the position and the next one,
			// clamped to the last index. Position 2.25 between 100 and 200 gives 125.
			theResult[i] = (short) Math.round( aPcm[theIndex] + ( thePosition - theIndex ) * ( aPcm[Math.min( theIndex + 1, aPcm.length - 1 )] - aPcm[theIndex] ) );
		}
		return theResult;
	}
}
