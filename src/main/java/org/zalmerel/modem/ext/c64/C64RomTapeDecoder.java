package org.zalmerel.modem.ext.c64;

import java.io.ByteArrayOutputStream;
import java.util.Objects;
import java.util.function.Consumer;

import org.zalmerel.modem.PwmPulse;

/**
 * Streaming decoder for the standard Commodore 64 KERNAL tape input format.
 *
 * <p>
 * It accepts PWM pulses in processing order.
 */
public final class C64RomTapeDecoder {

	/** Number of countdown sync bytes preceding each copy. */
	private static final int SYNC_LENGTH = 9;

	/** Minimum pilot pulses before an initial marker is accepted. */
	public static final int DEFAULT_MINIMUM_PILOT_PULSES = 32;

	/**
	 * PILOT counts short pulses. MARKER_FIRST expects a long pulse. MARKER_SECOND expects a medium
	 * pulse, which starts a byte, or a short pulse, which ends the copy. The two DIPOLE states
	 * collect one bit as a pulse pair.
	 */
	private static enum State {
		PILOT, MARKER_FIRST, MARKER_SECOND, DIPOLE_FIRST, DIPOLE_SECOND
	}

	private final C64RomTapeConfiguration _metrics;
	private final C64TapeMode _tapeMode;
	private final int _minimumPilotPulses;
	/**
	 * This holds only the bytes after the nine sync bytes. It is cleared by resetAcquisition().
	 */
	private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

	private State _state = State.PILOT;
	private C64RomTapeBlockCopy _copy;
	private C64RomTapePulse _firstPulse;
	private int _pilotPulses;
	private double _pilotDuration;
	private double _speedScale = 1;
	private int _syncIndex;
	private int _bitIndex;
	private int _value;
	/**
	 * Parity is ANDed across all bytes of a copy, so a single bad byte marks the whole emitted
	 * block.
	 */
	private boolean _isParityValid = true;
	private boolean _isFinished;

	/**
	 * Creates a decoder for the PAL ROM header.
	 */
	public C64RomTapeDecoder() {
		this( C64TapeMode.ROM_PAL.getRomMetrics().orElseThrow() );
	}

	/**
	 * Creates a decoder with an explicit ROM metrics configuration.
	 *
	 * @param aMetrics The tolerance, threshold, edge and nominal metrics.
	 */
	public C64RomTapeDecoder( final C64RomTapeMetrics aMetrics ) {
		this( aMetrics, DEFAULT_MINIMUM_PILOT_PULSES );
	}

	/**
	 * Creates a decoder with explicit metrics and pilot acquisition threshold.
	 *
	 * @param aMetrics The tolerance, threshold, edge and nominal metrics.
	 * @param aMinimumPilotPulses Pilot pulses required before the initial
	 *        marker.
	 */
	public C64RomTapeDecoder( final C64RomTapeMetrics aMetrics, final int aMinimumPilotPulses ) {
		this( C64TapeMode.ROM_PAL, aMetrics, aMinimumPilotPulses );
	}

	/**
	 * Creates a decoder with an explicit supported C64 tape mode.
	 *
	 * @param aTapeMode The tape mode to record in emitted blocks.
	 * @param aMetrics The tolerance, threshold, edge and nominal metrics.
	 * @param aMinimumPilotPulses Pilot pulses required before the initial marker.
	 */
	C64RomTapeDecoder( final C64TapeMode aTapeMode, final C64RomTapeMetrics aMetrics, final int aMinimumPilotPulses ) {
		_tapeMode = Objects.requireNonNull( aTapeMode, "The tape mode must not be null." );
		// Invalid metrics fail here, because wrapping them in a configuration validates them.
		_metrics = new C64RomTapeConfiguration( aMetrics );
		if ( aMinimumPilotPulses <= 0 ) {
			throw new IllegalArgumentException( "The minimum pilot-pulse count must be positive." );
		}
		_minimumPilotPulses = aMinimumPilotPulses;
	}

	/**
	 * Submits one PWM pulse and emits every completed block.
	 *
	 * @param aPulse The PCM-derived pulse.
	 * @param aBlocks Receives decoded blocks as soon as they are available.
	 */
	public void decode( final PwmPulse aPulse, final Consumer<C64RomTapeBlock> aBlocks ) {
		Objects.requireNonNull( aPulse, "The pulse must not be null." );
		Objects.requireNonNull( aBlocks, "The block consumer must not be null." );
		// Once finish() has run, further pulses throw. finish() itself may be called repeatedly.
		if ( _isFinished ) {
			throw new IllegalStateException( "The tape input has already been finished." );
		}

		final C64RomTapePulse thePulse = classify( aPulse );
		switch ( _state ) {
			case PILOT -> acquire( aPulse, thePulse );
			case MARKER_FIRST -> decodeFirstMarkerPulse( aPulse, thePulse, aBlocks );
			case MARKER_SECOND -> decodeSecondMarkerPulse( aPulse, thePulse, aBlocks );
			case DIPOLE_FIRST -> decodeFirstDipolePulse( aPulse, thePulse, aBlocks );
			case DIPOLE_SECOND -> decodeSecondDipolePulse( aPulse, thePulse, aBlocks );
		}
	}

	/**
	 * Submits several PWM pulses in order.
	 *
	 * @param aPulses Pulses in processing order.
	 * @param aBlocks Receives decoded blocks.
	 */
	public void decode( final Iterable<PwmPulse> aPulses, final Consumer<C64RomTapeBlock> aBlocks ) {
		Objects.requireNonNull( aPulses, "The pulses must not be null." );
		for ( PwmPulse ePulse : aPulses ) {
			decode( ePulse, aBlocks );
		}
	}

	/**
	 * Closes the stream and emits an incomplete block if an interrupted transfer
	 * has been observed.
	 *
	 * @param aBlocks Receives the final decoded state.
	 */
	public void finish( final Consumer<C64RomTapeBlock> aBlocks ) {
		Objects.requireNonNull( aBlocks, "The block consumer must not be null." );
		if ( !_isFinished ) {
			_isFinished = true;
			emitIncomplete( aBlocks );
		}
	}

	/**
	 * Returns the immutable thresholds used by this decoder.
	 *
	 * @return The PWM metrics.
	 */
	public C64RomTapeConfiguration getMetrics() {
		return _metrics;
	}

	private void acquire( final PwmPulse aPulse, final C64RomTapePulse aClassification ) {
		// During the pilot the speed scale is 1, so pilot pulses are classified against the
		// nominal durations.
		if ( aClassification == C64RomTapePulse.SHORT ) {
			_pilotPulses++;
			_pilotDuration += aPulse.getDurationMicros();
			return;
		}

		if ( _pilotPulses >= _minimumPilotPulses ) {
			// The ratio of the pilot's average to the nominal short pulse. For example, an average
			// of 380 µs against a nominal 400 µs gives 0.95, and later pulses are divided by it.
			_speedScale = ( _pilotDuration / _pilotPulses ) / _metrics.getShortPulse().getDurationMicros();
			// The pulse is reclassified with the new scale. A long pulse here already counts as
			// the first marker pulse, so the state moves straight to MARKER_SECOND.
			if ( classify( aPulse ) == C64RomTapePulse.LONG ) {
				_state = State.MARKER_SECOND;
				return;
			}
		}

		// Any other pulse discards the pilot count and the scale, and acquisition starts over.
		resetAcquisition();
	}

	private void decodeSecondMarkerPulse( final PwmPulse aPulse, final C64RomTapePulse aClassification, final Consumer<C64RomTapeBlock> aBlocks ) {
		if ( aClassification == C64RomTapePulse.MEDIUM ) {
			_bitIndex = 0;
			_value = 0;
			_state = State.DIPOLE_FIRST;
		}
		else if ( aClassification == C64RomTapePulse.SHORT && _syncIndex == SYNC_LENGTH ) {
			emit( aBlocks, true );
			resetAcquisition();
		}
		else {
			interrupt( aPulse, aBlocks );
		}
	}

	private void decodeFirstMarkerPulse( final PwmPulse aPulse, final C64RomTapePulse aClassification, final Consumer<C64RomTapeBlock> aBlocks ) {
		if ( aClassification == C64RomTapePulse.LONG ) {
			_state = State.MARKER_SECOND;
		}
		else {
			interrupt( aPulse, aBlocks );
		}
	}

	private void decodeFirstDipolePulse( final PwmPulse aPulse, final C64RomTapePulse aClassification, final Consumer<C64RomTapeBlock> aBlocks ) {
		if ( aClassification == C64RomTapePulse.SHORT || aClassification == C64RomTapePulse.MEDIUM ) {
			_firstPulse = aClassification;
			_state = State.DIPOLE_SECOND;
		}
		else {
			interrupt( aPulse, aBlocks );
		}
	}

	private void decodeSecondDipolePulse( final PwmPulse aPulse, final C64RomTapePulse aClassification, final Consumer<C64RomTapeBlock> aBlocks ) {
		// Short then medium encodes 0. Medium then short encodes 1. Any other pair breaks the
		// transfer.
		final boolean isZero = _firstPulse == C64RomTapePulse.SHORT && aClassification == C64RomTapePulse.MEDIUM;
		final boolean isOne = _firstPulse == C64RomTapePulse.MEDIUM && aClassification == C64RomTapePulse.SHORT;
		if ( !isZero && !isOne ) {
			interrupt( aPulse, aBlocks );
			return;
		}

		final int theBit = isOne ? 1 : 0;
		// Bits arrive least significant first. Bits 0 to 7 form the byte, and the ninth pair is
		// the parity bit.
		if ( _bitIndex < 8 ) {
			_value |= theBit << _bitIndex;
			_bitIndex++;
			_state = State.DIPOLE_FIRST;
			return;
		}

		// The ninth bit is the odd parity bit of the byte
		_isParityValid &= ( ( Integer.bitCount( _value ) + theBit ) & 1 ) == 1;
		acceptByte( aBlocks );
		// acceptByte may have reset to PILOT on a sync mismatch or overflow. That state must not
		// be overwritten.
		if ( _state == State.PILOT ) {
			return;
		}
		_state = State.MARKER_FIRST;
	}

	private void acceptByte( final Consumer<C64RomTapeBlock> aBlocks ) {
		if ( _syncIndex < SYNC_LENGTH ) {
			final int theByte = _value & 0xff;
			if ( _syncIndex == 0 ) {
				// The first sync byte decides the copy. The original counts down 0x89 to 0x81, and
				// the repeat counts down 0x09 to 0x01. For example, index 3 of an original expects
				// 0x86.
				_copy = theByte == 0x89 ? C64RomTapeBlockCopy.ORIGINAL : theByte == 0x09 ? C64RomTapeBlockCopy.REPEATED : null;
			}
			final int theExpected = ( _copy == C64RomTapeBlockCopy.ORIGINAL ? 0x89 : 0x09 ) - _syncIndex;
			if ( _copy == null || theByte != theExpected ) {
				emitIncomplete( aBlocks );
				resetAcquisition();
				return;
			}
			_syncIndex++;
		}
		else if ( _bytes.size() == C64RomTapeBlock.MAXIMUM_LENGTH ) {
			emitIncomplete( aBlocks );
			resetAcquisition();
		}
		else {
			_bytes.write( _value );
		}
	}

	private C64RomTapePulse classify( final PwmPulse aPulse ) {
		// Durations are normalized to nominal speed. With a scale of 0.95, a 380 µs pulse becomes
		// 400 µs.
		final PwmPulse theNormalized = _speedScale == 1 ? aPulse : new PwmPulse( aPulse.getDurationMicros() / _speedScale );
		return _metrics.toPulse( theNormalized );
	}

	private void interrupt( final PwmPulse aPulse, final Consumer<C64RomTapeBlock> aBlocks ) {
		emitIncomplete( aBlocks );
		resetAcquisition();

		// A short pulse breaking the transfer may already belong to the pilot
		// tone of the following block.
		if ( _metrics.toPulse( aPulse ) == C64RomTapePulse.SHORT ) {
			acquire( aPulse, C64RomTapePulse.SHORT );
		}
	}

	private void emitIncomplete( final Consumer<C64RomTapeBlock> aBlocks ) {
		// Noise before a recognized first sync byte leaves _copy null, so nothing is emitted.
		if ( _copy != null ) {
			emit( aBlocks, false );
		}
	}

	private void emit( final Consumer<C64RomTapeBlock> aBlocks, final boolean isComplete ) {
		// toByteArray returns a new array, so the reset that follows does not alter the emitted
		// block.
		aBlocks.accept( new C64RomTapeBlock( _tapeMode, _copy, _bytes.toByteArray(), _metrics, isComplete, _isParityValid ) );
	}

	/**
	 * The metrics and the finished flag are kept. Everything else, including the speed scale,
	 * returns to its initial value.
	 */
	private void resetAcquisition() {
		_state = State.PILOT;
		_copy = null;
		_firstPulse = null;
		_pilotPulses = 0;
		_pilotDuration = 0;
		_speedScale = 1;
		_syncIndex = 0;
		_bitIndex = 0;
		_value = 0;
		_isParityValid = true;
		_bytes.reset();
	}
}
