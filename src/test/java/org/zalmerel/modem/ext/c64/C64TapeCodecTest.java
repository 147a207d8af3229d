/*
 * Encodes two 258-byte programs onto one tape with C64TapeCodec in each C64TapeMode and expects
 * both back in order, decoding in 1000-sample slices. The damage tests re-record the tape through
 * PcmBuffer.rerecord, using pulse settings from the mode's ROM metrics or else its fast-load
 * metrics. They alter chosen pulses and count the files that survive.
 */
package org.zalmerel.modem.ext.c64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.PcmBuffer;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseConfiguration;
import org.zalmerel.modem.TapeRecordingDecoder;

class C64TapeCodecTest {

	// Whole pages at page boundaries, as Novaload needs them.
	private static final byte[] FIRST = program( 0x10, 1 );
	private static final byte[] SECOND = program( 0x20, 7 );

	@Test
	void eachModeGivesBackTwoProgramsOfOneTape() throws IOException {
		for ( C64TapeMode eMode : C64TapeMode.values() ) {
			final C64TapeCodec theCodec = codec( eMode );
			final PcmBuffer theTape = new PcmBuffer();
			theCodec.encodeHostBytes( FIRST, theTape );
			theCodec.encodeHostBytes( SECOND, theTape );
			final List<byte[]> theFiles = decode( theCodec, theTape.toShorts() );
			assertEquals( 2, theFiles.size(), eMode.name() );
			assertArrayEquals( FIRST, theFiles.get( 0 ), eMode.name() );
			assertArrayEquals( SECOND, theFiles.get( 1 ), eMode.name() );
		}
	}

	@Test
	void damagedBlocksAreDropped() throws IOException {
		// ROM: swapping the pulses of two bits of a copy's checksum byte keeps its parity but
		// breaks its checksum. The checksum byte's first bit lies 18 pulses before the copy's
		// closing long-short pair.
		final Consumer<List<PwmPulse>> theOriginalData = aPulses -> swapChecksumBits( aPulses, 2 );
		// With only the copy at index 2 damaged, the program still decodes. Damaging the copy at
		// index 3 as well leaves no file.
		assertEquals( 1, damage( C64TapeMode.ROM_PAL, theOriginalData, FIRST ).size() );
		assertEquals( 0, damage( C64TapeMode.ROM_PAL, theOriginalData.andThen( aPulses -> swapChecksumBits( aPulses, 3 ) ), FIRST ).size() );
		// Turbo Tape: the last pulse is a bit of the checksum.
		assertEquals( 0, damage( C64TapeMode.TURBO_TAPE_64, aPulses -> aPulses.set( aPulses.size() - 1, new PwmPulse( aPulses.getLast().getDurationMicros() < 280.0d ? 346.0d : 213.0d ) ), FIRST ).size() );
		// Novaload: a pulse fitting no bit inside the first program loses it, not the second.
		final List<byte[]> theFiles = damage( C64TapeMode.NOVALOAD_SPECIAL, aPulses -> aPulses.set( 1_200, new PwmPulse( 1_500.0d ) ), FIRST, SECOND );
		assertEquals( 1, theFiles.size() );
		assertArrayEquals( SECOND, theFiles.getFirst() );
	}

	private static List<byte[]> damage( C64TapeMode aMode, Consumer<List<PwmPulse>> aDamage, byte[]... aPrograms ) throws IOException {
		final C64TapeCodec theCodec = codec( aMode );
		final PcmBuffer theTape = new PcmBuffer();
		for ( byte[] eProgram : aPrograms ) {
			theCodec.encodeHostBytes( eProgram, theTape );
		}
		final C64TapeConfiguration theConfiguration = theCodec.getConfiguration();
		// ROM modes re-record with the ROM pulse metrics and fast-load modes with the fast-load
		// metrics. Both use 44.1 kHz mono, as codec() does.
		final PwmPulseConfiguration theMetrics = theConfiguration.getRomMetrics().isPresent() ? theConfiguration.getRomMetrics().orElseThrow().toPwmPulseConfiguration( 44_100, ChannelSelector.MONO ) : theConfiguration.getFastloadMetrics().orElseThrow().toPwmPulseConfiguration( 44_100, ChannelSelector.MONO );
		return decode( theCodec, PcmBuffer.rerecord( theMetrics, theTape.toShorts(), aDamage ) );
	}

	private static void swapChecksumBits( List<PwmPulse> aPulses, int aCopy ) {
		int theCopy = 0;
		for ( int i = 0; i < aPulses.size() - 1; i++ ) {
			// A pulse over 620 µs followed by one under 460 µs ends a copy. Because && skips the
			// increment for other pulses, theCopy counts only these pairs, from zero, and exactly
			// one pair matches aCopy.
			if ( aPulses.get( i ).getDurationMicros() > 620.0d && aPulses.get( i + 1 ).getDurationMicros() < 460.0d && theCopy++ == aCopy ) {
				// Each swap exchanges the two pulses of one bit, which flips that bit.
				Collections.swap( aPulses, i - 18, i - 17 );
				Collections.swap( aPulses, i - 16, i - 15 );
			}
		}
	}

	private static C64TapeCodec codec( C64TapeMode aMode ) {
		return new C64TapeCodec( C64TapeConfiguration.builder( aMode ).withSampleRate( 44_100 ).withChannelSelector( ChannelSelector.MONO ).build() );
	}

	private static List<byte[]> decode( C64TapeCodec aCodec, short[] aShorts ) throws IOException {
		try ( TapeRecordingDecoder<?, ?, ?> theDecoder = aCodec.createRecordingDecoder() ) {
			// Small slices make the decoder carry its state across many calls; a 2500-sample tape
			// gives slices of 1000, 1000 and 500.
			for ( int i = 0; i < aShorts.length; i += 1_000 ) {
				theDecoder.decode( Arrays.copyOfRange( aShorts, i, Math.min( aShorts.length, i + 1_000 ) ) );
			}
			return theDecoder.finishHostBytes();
		}
	}

	private static byte[] program( int aPage, int aStep ) {
		final byte[] theBytes = new byte[258];
		// Index 0 stays zero, so the load address is the start of page aPage, for example 0x1000
		// for FIRST. The 256 data bytes fill that page exactly.
		theBytes[1] = (byte) aPage;
		for ( int i = 0; i < 256; i++ ) {
			theBytes[2 + i] = (byte) ( i * aStep );
		}
		// Makes the XOR checksum 0x02, which Turbo Tape holds back as a possible pilot byte.
		theBytes[257] ^= 0x02;
		return theBytes;
	}
}
