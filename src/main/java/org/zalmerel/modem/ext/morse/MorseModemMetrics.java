package org.zalmerel.modem.ext.morse;

import org.zalmerel.modem.ModemMetrics;

/**
 * Morse modulation metrics extending {@link ModemMetrics} with Morse timing and
 * tone settings.
 */
public interface MorseModemMetrics extends ModemMetrics {

	/**
	 * Retrieves the duration of one Morse dit in milliseconds.
	 *
	 * @return The duration of one dit unit.
	 */
	double getDitDurationMillis();

	/**
	 * Retrieves the generated tone frequency in Hertz.
	 *
	 * @return The tone frequency used for Morse marks.
	 */
	double getToneFrequency();

	/**
	 * Retrieves the generated tone amplitude.
	 *
	 * @return The peak sample amplitude used for Morse marks.
	 */
	int getAmplitude();

	/**
	 * Retrieves the decoded signal threshold.
	 *
	 * @return The signal threshold used when decoding.
	 */
	int getSignalThreshold();

	/**
	 * Retrieves the decoded timing tolerance.
	 *
	 * @return The maximum relative timing error accepted by the decoder.
	 */
	double getTimingTolerance();

	/**
	 * Returns the confidence associated with these metrics; by default full
	 * confidence is reported.
	 *
	 * @return The confidence associated with these metrics.
	 */
	default double getConfidence() {
		// Configured metrics are treated as certain; only implementations that override this
		// report less.
		return 1d;
	}

	/**
	 * Returns the conventional Morse words-per-minute speed represented by
	 * these metrics.
	 *
	 * @return The Morse speed in words per minute.
	 */
	default double getWordsPerMinute() {
		// Conventional timing counts one word as 50 units, so 60,000 ms / (50 × dit) = 1,200 /
		// dit. A 60 ms dit is 20 WPM.
		return 1_200d / getDitDurationMillis();
	}

	/**
	 * Converts a whole number of Morse units into an exact number of PCM frames
	 * at the configured sample rate.
	 *
	 * @param aUnits The number of Morse units to convert.
	 *
	 * @return The exact, fractional number of frames covering the units.
	 *
	 * @throws IllegalArgumentException Thrown when the number of units is
	 *         negative.
	 */
	default double toFrames( int aUnits ) {
		if ( aUnits < 0 ) {
			throw new IllegalArgumentException( "The number of Morse units must not be negative." );
		}
		// Units × dit length × rate, converted from milliseconds. For example, 3 units of 60 ms at
		// 44,100 Hz give 7,938 frames. The result may be fractional, and the encoder carries the
		// fraction.
		return aUnits * getDitDurationMillis() * getSampleRate() / 1_000d;
	}
}
