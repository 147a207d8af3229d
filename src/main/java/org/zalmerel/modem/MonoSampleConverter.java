package org.zalmerel.modem;

import java.util.Objects;

/**
 * Turns interleaved PCM into mono samples for a channel selector: LEFT and RIGHT keep their slot,
 * STEREO takes the mean of both. Bytes are read as the modulation format gives them: unsigned
 * 8-bit, or little-endian signed 16-bit. What a call leaves over, an odd stereo sample or the low
 * byte of a 16-bit sample, waits for the next call.
 */
public final class MonoSampleConverter {

	private final ChannelSelector _channelSelector;
	private final ModulationFormat _modulationFormat;
	private boolean _hasLeftSample;
	private int _leftSample;
	private int _lowByte = -1;

	public MonoSampleConverter( ChannelSelector aChannelSelector, ModulationFormat aModulationFormat ) {
		_channelSelector = Objects.requireNonNull( aChannelSelector, "The channel selector must not be null." );
		_modulationFormat = Objects.requireNonNull( aModulationFormat, "The modulation format must not be null." );
	}

	public short[] toMonoSamples( short[] aSamples ) {
		if ( _channelSelector == ChannelSelector.MONO ) {
			return aSamples;
		}
		final short[] theSamples = new short[( aSamples.length + ( _hasLeftSample ? 1 : 0 ) ) / 2];
		int theCount = 0;
		for ( short eSample : aSamples ) {
			if ( !_hasLeftSample ) {
				_leftSample = eSample;
			}
			else {
				theSamples[theCount++] = (short) ( _channelSelector == ChannelSelector.LEFT ? _leftSample : _channelSelector == ChannelSelector.RIGHT ? eSample : ( _leftSample + eSample ) / 2 );
			}
			_hasLeftSample = !_hasLeftSample;
		}
		return theSamples;
	}

	public short[] toMonoSamples( byte[] aBytes ) {
		final boolean isByte = _modulationFormat == ModulationFormat.BYTE;
		final short[] theSamples = new short[isByte ? aBytes.length : ( aBytes.length + ( _lowByte >= 0 ? 1 : 0 ) ) / 2];
		int theCount = 0;
		for ( byte eByte : aBytes ) {
			if ( isByte ) {
				// Unsigned 8-bit PCM: 128 is silence.
				theSamples[theCount++] = (short) ( Byte.toUnsignedInt( eByte ) - 128 );
			}
			else if ( _lowByte < 0 ) {
				_lowByte = Byte.toUnsignedInt( eByte );
			}
			else {
				theSamples[theCount++] = (short) ( eByte << 8 | _lowByte );
				_lowByte = -1;
			}
		}
		return toMonoSamples( theSamples );
	}

	/**
	 * Drops what waits for the next call.
	 */
	public void reset() {
		_hasLeftSample = false;
		_lowByte = -1;
	}
}
