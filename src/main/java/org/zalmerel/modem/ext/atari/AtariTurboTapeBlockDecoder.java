package org.zalmerel.modem.ext.atari;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.PwmPulse;

/**
 * Reads the blocks of a turbo tape from its pulses: a pilot of at least
 * {@link #MINIMUM_PILOT_PULSES}, the sync pulse, then bits until the block is complete or a pulse
 * that is no bit ends it. The subclasses tell block lengths and build the blocks.
 *
 * @param <B> The block type.
 */
abstract class AtariTurboTapeBlockDecoder<B extends AtariTapeBlock> {

	static final int MINIMUM_PILOT_PULSES = 256;

	private final AtariTurboTapeConfiguration _metrics;
	private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
	private int _pilotCount;
	private boolean _isReading;
	private int _blockLength;
	private int _bitCount;
	private int _value;

	AtariTurboTapeBlockDecoder( AtariTurboTapeMetrics aMetrics ) {
		_metrics = new AtariTurboTapeConfiguration( aMetrics );
	}

	public void decode( PwmPulse aPulse, Consumer<B> aBlocks ) {
		if ( _metrics.isPulse( aPulse, _metrics.getPilotPulse() ) ) {
			// A pilot while reading means the block's end was lost.
			end( aBlocks, false );
			_pilotCount++;
			return;
		}
		if ( _pilotCount >= MINIMUM_PILOT_PULSES && _metrics.isPulse( aPulse, _metrics.getSynchronizationPulse() ) ) {
			_pilotCount = 0;
			_isReading = true;
			_blockLength = -1;
			return;
		}
		_pilotCount = 0;
		if ( !_isReading ) {
			return;
		}
		if ( _metrics.getStopPulse().isPresent() && _metrics.isPulse( aPulse, _metrics.getStopPulse().orElseThrow() ) ) {
			end( aBlocks, _bitCount == 0 );
			return;
		}
		final BinaryPwmMetrics.Bit theBit = _metrics.toBit( aPulse );
		if ( theBit == BinaryPwmMetrics.Bit.UNKNOWN ) {
			end( aBlocks, false );
			return;
		}
		_value = _metrics.getBitOrder() == BinaryPwmMetrics.BitOrder.MSB_FIRST ? ( _value << 1 ) | theBit.getValue() : _value | ( theBit.getValue() << _bitCount );
		if ( ++_bitCount == 8 ) {
			_bytes.write( _value );
			if ( _bytes.size() == 1 ) {
				_blockLength = toBlockLength( _value & 0xFF );
			}
			_bitCount = 0;
			_value = 0;
			if ( _bytes.size() == _blockLength ) {
				end( aBlocks, true );
			}
		}
	}

	/**
	 * A block still being read ends incomplete.
	 */
	public void finish( Consumer<B> aBlocks ) {
		end( aBlocks, false );
	}

	/**
	 * @return The length of the block starting with the given byte, or -1 where only a stop
	 *         pulse or the next pilot ends it.
	 */
	abstract int toBlockLength( int aFirstByte );

	abstract B toBlock( byte[] aBytes, boolean isComplete );

	private void end( Consumer<B> aBlocks, boolean isComplete ) {
		if ( _isReading && _bytes.size() != 0 ) {
			aBlocks.accept( toBlock( _bytes.toByteArray(), isComplete ) );
		}
		_bytes.reset();
		_isReading = false;
		_bitCount = 0;
		_value = 0;
	}
}
