/*
 * Records PCM from an encoder into a growing short array, replays an array as a ShortsDestination
 * that offers it in chunks, and round-trips PCM by decoding it to pulses, letting the caller alter
 * the pulse list, and encoding that list onto a new buffer.
 */
package org.zalmerel.modem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.zalmerel.io.ShortsDestination;
import org.zalmerel.io.ShortsSource;

/**
 * Test helper: collects PCM samples and hands them back.
 */
public final class PcmBuffer implements ShortsSource {

	private short[] _shorts = new short[4096];
	private int _length;

	@Override
	public void transmitShorts( short[] aShorts, int aOffset, int aLength ) {
		if ( _length + aLength > _shorts.length ) {
			// Grows to twice the needed size, not twice the old size, so one large write still
			// fits; for example, 4000 held plus 200 new gives 8400.
			_shorts = Arrays.copyOf( _shorts, 2 * ( _length + aLength ) );
		}
		System.arraycopy( aShorts, aOffset, _shorts, _length, aLength );
		_length += aLength;
	}

	public short[] toShorts() {
		return Arrays.copyOf( _shorts, _length );
	}

	/**
	 * A destination offering at most aChunk samples at a time.
	 */
	public static ShortsDestination toDestination( short[] aShorts, int aChunk ) {
		return new ShortsDestination() {
			private int _index;

			@Override
			public int available() {
				// Caps each offer at aChunk so the decoder sees the data split as in a stream. The
				// offer is zero once every sample has been read.
				return Math.min( aChunk, aShorts.length - _index );
			}

			@Override
			public short receiveShort() {
				return aShorts[_index++];
			}
		};
	}

	/**
	 * Plays the pulses of the PCM, damaged, onto a new tape.
	 */
	public static short[] rerecord( PwmPulseMetrics aMetrics, short[] aShorts, Consumer<List<PwmPulse>> aDamage ) throws IOException {
		final List<PwmPulse> thePulses = new ArrayList<>();
		new PwmPulseDecoder( aMetrics ).decode( aShorts, thePulses::add );
		aDamage.accept( thePulses );
		final PcmBuffer theBuffer = new PcmBuffer();
		final PwmPulseEncoder theEncoder = new PwmPulseEncoder( aMetrics, theBuffer );
		theEncoder.beginTransmission();
		theEncoder.transmit( thePulses.toArray( PwmPulse[]::new ), 0, thePulses.size() );
		theEncoder.endTransmission();
		return theBuffer.toShorts();
	}
}
