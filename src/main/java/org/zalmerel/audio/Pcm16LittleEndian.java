package org.zalmerel.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

/**
 * Checks for and converts signed 16-bit little-endian PCM, the only sample format of this package.
 */
final class Pcm16LittleEndian {

	private Pcm16LittleEndian() {}

	/**
	 * Throws an {@link IllegalArgumentException} unless the format is signed 16-bit
	 * little-endian PCM with frames of 2 bytes per channel.
	 */
	static void validate( AudioFormat aAudioFormat ) {
		if ( aAudioFormat == null || !AudioFormat.Encoding.PCM_SIGNED.equals( aAudioFormat.getEncoding() ) || aAudioFormat.getSampleSizeInBits() != 16 || aAudioFormat.isBigEndian() || aAudioFormat.getChannels() < 1 || aAudioFormat.getFrameSize() != 2 * aAudioFormat.getChannels() ) {
			throw new IllegalArgumentException( "The audio format <" + aAudioFormat + "> is not signed 16-bit little-endian PCM." );
		}
	}

	/**
	 * Converts the given bytes, two per sample, into samples.
	 */
	static short[] toShorts( byte[] aBytes, int aOffset, int aLength ) {
		if ( aLength % 2 != 0 ) {
			throw new IllegalArgumentException( "The PCM byte length <" + aLength + "> is not a whole number of 16-bit samples." );
		}
		short[] theShorts = new short[aLength / 2];
		ByteBuffer.wrap( aBytes, aOffset, aLength ).order( ByteOrder.LITTLE_ENDIAN ).asShortBuffer().get( theShorts );
		return theShorts;
	}

	/**
	 * Converts the given samples into two bytes each.
	 */
	static byte[] toBytes( short[] aShorts, int aOffset, int aLength ) {
		ByteBuffer theBytes = ByteBuffer.allocate( aLength * 2 ).order( ByteOrder.LITTLE_ENDIAN );
		theBytes.asShortBuffer().put( aShorts, aOffset, aLength );
		return theBytes.array();
	}
}
