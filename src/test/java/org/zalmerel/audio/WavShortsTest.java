/*
 * Tests WavShortsSource writing 16-bit samples to a WAV file and WavShortsReceiver reading them
 * back. One test writes a stereo signal and reads it in bounded chunks, another writes half a
 * frame and checks the formats the writer rejects, and a third reads 8-bit and 24-bit files
 * written by Java Sound as 16-bit samples. toSignal and concat build and join the sample arrays.
 */
package org.zalmerel.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WavShortsTest {

	@TempDir
	Path _directory;

	/**
	 * Writes 10000 interleaved samples, 5000 stereo frames, and reads them back.
	 */
	@Test
	void testRoundTrip() throws IOException {
		short[] theSamples = toSignal( 10000 );
		File theFile = _directory.resolve( "round.wav" ).toFile();
		WavShortsSource theSource = new WavShortsSource( theFile, new AudioFormat( 22050, 16, 2, true, false ) );
		// One sample per call, as the Morse encoder sends, then the rest from an offset.
		theSource.transmitShort( theSamples[0] );
		theSource.transmitShorts( theSamples, 1, theSamples.length - 1 );
		// The second close must not throw.
		theSource.close();
		theSource.close();
		try ( WavShortsReceiver theReceiver = new WavShortsReceiver( theFile ) ) {
			assertEquals( 22050, theReceiver.getSamplingRate() );
			assertEquals( 2, theReceiver.getChannelCount() );
			short[] theRead = new short[0];
			// Stops one sample short so the last receive asks for more than remains; when each
			// call returns all it asks for, the requests are 3000, 3000, 3000 and 999.
			while ( theRead.length < theSamples.length - 1 ) {
				int theAvailable = theReceiver.available();
				// Bounded read-ahead that never splits a frame.
				assertTrue( theAvailable > 0 && theAvailable <= 8192 && theAvailable % 2 == 0, "available " + theAvailable );
				assertFalse( theReceiver.isExhausted() );
				short[] theChunk = theReceiver.receiveShorts( Math.min( 3000, theSamples.length - 1 - theRead.length ) );
				assertTrue( theChunk.length > 0 && theChunk.length <= 3000 );
				theRead = concat( theRead, theChunk );
			}
			// The last sample is still to be handed out.
			assertFalse( theReceiver.isExhausted() );
			// Asks for 100 but gets the single sample left, after which the receiver is exhausted
			// with nothing available.
			theRead = concat( theRead, theReceiver.receiveShorts( 100 ) );
			assertTrue( theReceiver.isExhausted() );
			assertEquals( 0, theReceiver.available() );
			assertArrayEquals( theSamples, theRead );
		}
	}

	/**
	 * Three samples into a two-channel file leave half a frame, which makes close throw.
	 */
	@Test
	void testIncompleteFrame() throws IOException {
		File theFile = _directory.resolve( "partial.wav" ).toFile();
		WavShortsSource theSource = new WavShortsSource( theFile, new AudioFormat( 8000, 16, 2, true, false ) );
		theSource.transmitShorts( new short[] { 1, 2, 3 } );
		assertThrows( IOException.class, theSource::close );
		try ( WavShortsReceiver theReceiver = new WavShortsReceiver( theFile ) ) {
			// The file still holds the complete first frame; the leftover sample is not read back.
			assertArrayEquals( new short[] { 1, 2 }, theReceiver.receiveShorts( 10 ) );
			assertTrue( theReceiver.isExhausted() );
		}
		// A big-endian 16-bit format and an 8-bit format are both refused when the writer is
		// created.
		assertThrows( IllegalArgumentException.class, () -> new WavShortsSource( theFile, new AudioFormat( 8000, 16, 1, true, true ) ) );
		assertThrows( IllegalArgumentException.class, () -> new WavShortsSource( theFile, new AudioFormat( 8000, 8, 1, true, false ) ) );
	}

	/**
	 * Files of other depths, written by Java Sound itself, read back as the same signal in 16 bits.
	 */
	@Test
	void testOtherBitDepths() throws IOException {
		short[] theSamples = toSignal( 3001 );
		byte[] theUnsigned8 = new byte[theSamples.length];
		byte[] theSigned24 = new byte[theSamples.length * 3];
		for ( int i = 0; i < theSamples.length; i++ ) {
			// Unsigned 8-bit keeps only the high byte, offset by 128: 30000 is 0x7530, so 0x75 =
			// 117 becomes 245.
			theUnsigned8[i] = ( byte ) ( ( theSamples[i] >> 8 ) + 128 );
			// Little-endian 24-bit with a zero low byte, so each value is the sample times 256.
			theSigned24[3 * i + 1] = ( byte ) theSamples[i];
			theSigned24[3 * i + 2] = ( byte ) ( theSamples[i] >> 8 );
		}
		short[] the8Bits = readBack( theUnsigned8, new AudioFormat( AudioFormat.Encoding.PCM_UNSIGNED, 11025, 8, 1, 1, 11025, false ) );
		short[] the24Bits = readBack( theSigned24, new AudioFormat( 11025, 24, 1, true, false ) );
		assertEquals( theSamples.length, the8Bits.length );
		assertEquals( theSamples.length, the24Bits.length );
		for ( int i = 0; i < theSamples.length; i++ ) {
			// The 8-bit tolerance of 256 covers the lost low byte; 24-bit keeps all 16 bits, so 1
			// is enough.
			assertEquals( theSamples[i], the8Bits[i], 256, "8-bit sample " + i );
			assertEquals( theSamples[i], the24Bits[i], 1, "24-bit sample " + i );
		}
	}

	private short[] readBack( byte[] aBytes, AudioFormat aFormat ) throws IOException {
		File theFile = _directory.resolve( aFormat.getSampleSizeInBits() + ".wav" ).toFile();
		// The frame length is the byte count over the frame size, 1 byte for 8-bit mono and 3 for
		// 24-bit mono.
		AudioSystem.write( new AudioInputStream( new ByteArrayInputStream( aBytes ), aFormat, aBytes.length / aFormat.getFrameSize() ), AudioFileFormat.Type.WAVE, theFile );
		try ( WavShortsReceiver theReceiver = new WavShortsReceiver( theFile ) ) {
			assertEquals( aFormat.getSampleSizeInBits(), theReceiver.getSourceAudioFormat().getSampleSizeInBits() );
			assertEquals( 11025, theReceiver.getSamplingRate() );
			short[] theRead = new short[0];
			while ( !theReceiver.isExhausted() ) {
				// Asks for as many samples as possible until the receiver reports it is exhausted.
				theRead = concat( theRead, theReceiver.receiveShorts( Integer.MAX_VALUE ) );
			}
			return theRead;
		}
	}

	private static short[] toSignal( int aLength ) {
		short[] theSamples = new short[aLength];
		for ( int i = 0; i < aLength; i++ ) {
			// Adding i % 7 to the sine varies the low bits, so a low byte put in the wrong place
			// shows up; the largest value, 30006, still fits a short.
			theSamples[i] = ( short ) ( 30000 * Math.sin( i * 0.05 ) + ( i % 7 ) );
		}
		return theSamples;
	}

	private static short[] concat( short[] aFirst, short[] aSecond ) {
		short[] theShorts = Arrays.copyOf( aFirst, aFirst.length + aSecond.length );
		System.arraycopy( aSecond, 0, theShorts, aFirst.length, aSecond.length );
		return theShorts;
	}
}
