package org.zalmerel.modem.ext.morse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.zalmerel.io.ShortsReceiver;

/**
 * Text goes in as Main sends it, one char at a time, and comes back as Main receives it.
 */
class MorseModemRoundTripTest {

	private static final String TEXT = "Hé, 73  de\nK1 ok";
	private static final String EXPECTED = "HÉ, 73 DE K1 OK";
	// A WAV file is read in chunks of 4096 samples, live capture in far smaller ones.
	private static final int[] CHUNKS = { 4096, 441 };

	@Test
	void decodesEveryModeExactly() throws IOException {
		for ( MorseModemMode eMode : MorseModemMode.values() ) {
			final short[] thePcm = toPcm( eMode, TEXT, 0 );
			// The finite path ends a word with a lone word gap and the text with no gap at all.
			assertEquals( EXPECTED, new MorseModemDecoder( eMode, thePcm ).receiveText(), eMode.name() );
			for ( int eChunk : CHUNKS ) {
				assertEquals( EXPECTED, receive( new MorseModemDecoder( eMode, toReceiver( thePcm, eChunk ) ) ), eMode + " in chunks of " + eChunk );
			}
		}
	}

	@Test
	void decodesWhenProbedUnderEveryProbeMode() throws IOException {
		// With silence before and after, as a live capture has, the recording outlasts every probe
		// window, so probing happens while streaming; the short one is probed at finish.
		final short[] theLongPcm = toPcm( MorseModemMode.STANDARD_20_WPM, TEXT, 44100 );
		final short[] theShortPcm = toPcm( MorseModemMode.STANDARD_20_WPM, "É  e\nk", 0 );
		for ( MorseProbeMode eMode : MorseProbeMode.values() ) {
			for ( int eChunk : CHUNKS ) {
				assertEquals( EXPECTED, receive( new MorseModemDecoder( eMode, toReceiver( theLongPcm, eChunk ) ) ), eMode + " in chunks of " + eChunk );
				assertEquals( "É E K", receive( new MorseModemDecoder( eMode, toReceiver( theShortPcm, eChunk ) ) ), eMode + " in chunks of " + eChunk );
			}
		}
	}

	@Test
	void decodesWhenProbedLiveAfterSilenceLongerThanTheProbeWindow() throws IOException {
		// The sender starts 7 s late: the 5 s probe window first holds silence and a few marks only.
		final short[] thePcm = toPcm( MorseModemMode.STANDARD_20_WPM, TEXT, 7 * 44100 );
		assertEquals( EXPECTED, receive( new MorseModemDecoder( MorseProbeMode.STANDARD, toReceiver( thePcm, 441 ) ) ) );
	}

	@Test
	void rejectsUnsupportedCharactersAndSendsNothingForWhitespace() throws IOException {
		final ByteArrayOutputStream thePcm = new ByteArrayOutputStream();
		final MorseModemEncoder theEncoder = new MorseModemEncoder( MorseModemMode.STANDARD_20_WPM, ( aShorts, aOffset, aLength ) -> thePcm.write( 0 ) );
		assertThrows( IOException.class, () -> theEncoder.transmit( '#' ) );
		// Main passes whitespace-only input on before it refuses it.
		for ( char eCharacter : " \t\r\n".toCharArray() ) {
			theEncoder.transmit( eCharacter );
		}
		theEncoder.close();
		assertEquals( 0, thePcm.size() );
	}

	private static short[] toPcm( MorseModemMode aMode, String aText, int aSilenceSamples ) throws IOException {
		final ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		final DataOutputStream theOutput = new DataOutputStream( theBytes );
		theOutput.write( new byte[2 * aSilenceSamples] );
		final MorseModemEncoder theEncoder = new MorseModemEncoder( aMode, ( aShorts, aOffset, aLength ) -> {
			for ( int i = aOffset; i < aOffset + aLength; i++ ) {
				theOutput.writeShort( aShorts[i] );
			}
		} );
		for ( char eCharacter : aText.toCharArray() ) {
			theEncoder.transmit( eCharacter );
		}
		theEncoder.close();
		theOutput.write( new byte[2 * aSilenceSamples] );
		final short[] thePcm = new short[theBytes.size() / 2];
		ByteBuffer.wrap( theBytes.toByteArray() ).asShortBuffer().get( thePcm );
		return thePcm;
	}

	private static ShortsReceiver toReceiver( short[] aPcm, int aChunk ) {
		return new ShortsReceiver() {

			private int _offset;

			@Override
			public int available() {
				return Math.min( aChunk, aPcm.length - _offset );
			}

			@Override
			public short receiveShort() {
				return aPcm[_offset++];
			}

			@Override
			public short[] receiveShorts( int aLength ) {
				final int theLength = Math.min( aLength, available() );
				_offset += theLength;
				return Arrays.copyOfRange( aPcm, _offset - theLength, _offset );
			}

			@Override
			public void close() {}
		};
	}

	/**
	 * Polls like Main until the samples are used up, then finishes and drains.
	 */
	private static String receive( MorseModemDecoder aDecoder ) throws IOException {
		final StringBuilder theText = new StringBuilder();
		long theSamples;
		do {
			theSamples = aDecoder.getSampleCount();
			while ( aDecoder.available() > 0 ) {
				theText.append( aDecoder.receive() );
			}
		} while ( aDecoder.getSampleCount() > theSamples );
		aDecoder.finish();
		while ( aDecoder.available() > 0 ) {
			theText.append( aDecoder.receive() );
		}
		aDecoder.close();
		return theText.toString();
	}
}
