package org.zalmerel.modem;

import java.util.Objects;

/**
 * Describes the PWM parameters of a binary pulse-width modulation protocol.
 * 
 * <p>
 * Note: The pulse durations are expressed in microseconds and are hence
 * independent from the baud rate and the audio sample rate.
 * </p>
 */
public interface BinaryPwmMetrics {

	/**
	 * The zero pulse denotes a bit value of zero.
	 * 
	 * @return The pulse describing a zero bit value.
	 */
	PwmPulse getZeroPulse();

	/**
	 * The one pulse denotes a bit value of one.
	 * 
	 * @return The pulse describing a one bit value.
	 */
	PwmPulse getOnePulse();

	/**
	 * Denotes the bit order of the PWM protocol.
	 * 
	 * @return The bit order; {@link BitOrder#MSB_FIRST} or
	 *         {@link BitOrder#LSB_FIRST}.
	 */
	BitOrder getBitOrder();

	/**
	 * Relative deviation from the zero/one pulses accepted when decoding.
	 * 
	 * @return The relative deviation.
	 */
	default double getPulseTolerance() {
		// A quarter of the nominal duration either way is accepted. With a 500 µs pulse, durations
		// from 375 to 625 µs match.
		return 0.25;
	}

	/**
	 * Checks whether the observed pulse lies within the deviation which is
	 * accepted (defined by the {@link #getPulseTolerance()}) around the given
	 * nominal pulse.
	 * 
	 * @param aPulse The observed pulse duration.
	 * 
	 * @param aNominalPulse The pulse to validate against.
	 * 
	 * @return True in case the observed pulse is within the accepted deviation.
	 */
	default boolean isPulse(PwmPulse aPulse, PwmPulse aNominalPulse) {
		final double theDuration = Objects.requireNonNull(aPulse, "The observed pulse must not be null.").getDurationMicros();
		final double theNominalDuration = Objects.requireNonNull(aNominalPulse, "The nominal pulse must not be null.").getDurationMicros();
		// The bound is inclusive and scaled by the nominal pulse, not the observed one. With 400
		// µs nominal and a tolerance of 0.25, both 300 and 500 µs match.
		return Math.abs(theDuration - theNominalDuration) <= theNominalDuration * getPulseTolerance();
	}

	/**
	 * Decodes the observed pulse to a bit which matches the observed pulse
	 * best. In case the observed pulse deviates by more than the set
	 * {@link #getPulseTolerance()} from both the zero and the one pulse, the
	 * value {@link Bit#UNKNOWN} is returned instead of a guessed value.
	 * 
	 * @param aPulse The observed pulse to decode.
	 * 
	 * @return The decoded bit; {@link Bit#UNKNOWN} denotes a pulse which is
	 *         neither the zero nor the one pulse within the accepted deviation.
	 */
	default Bit toBit(PwmPulse aPulse) {
		final double theDuration = Objects.requireNonNull(aPulse, "The observed pulse must not be null.").getDurationMicros();
		final double theZero = Objects.requireNonNull(getZeroPulse(), "The zero pulse must not be null.").getDurationMicros();
		final double theOne = Objects.requireNonNull(getOnePulse(), "The one pulse must not be null.").getDurationMicros();
		// Deviations are relative to each nominal pulse. With zero at 500 µs and one at 1000 µs,
		// an observed 700 µs deviates by 0.4 and 0.3; both exceed 0.25, so UNKNOWN results. An
		// observed 900 µs deviates by 0.1 from one and decodes as ONE.
		final double theZeroDeviation = Math.abs(theDuration - theZero) / theZero;
		final double theOneDeviation = Math.abs(theDuration - theOne) / theOne;
		if (Math.min(theZeroDeviation, theOneDeviation) > getPulseTolerance()) {
			return Bit.UNKNOWN;
		}
		// An exact tie between both deviations favours ZERO.
		return theZeroDeviation <= theOneDeviation ? Bit.ZERO : Bit.ONE;
	}

	/**
	 * The bit order of a PWM protocol bit set which is either most significant
	 * bit first (MSB first) or least significant bit first (LSB first).
	 */
	public enum BitOrder {
		MSB_FIRST, LSB_FIRST
	}

	/**
	 * The decoded value of a single PWM pulse.
	 */
	public enum Bit {
		/**
		 * UNKNOWN maps to -1 so it never collides with a real bit value.
		 */
		ZERO(0), ONE(1), UNKNOWN(-1);

		private final int _value;

		Bit(int aValue) {
			_value = aValue;
		}

		/**
		 * The integer value of the bit: 0, 1 or -1 for {@link #UNKNOWN}.
		 * 
		 * @return The integer value of the bit.
		 */
		public int getValue() {
			return _value;
		}
	}
}
