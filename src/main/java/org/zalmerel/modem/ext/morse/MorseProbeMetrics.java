package org.zalmerel.modem.ext.morse;

import org.zalmerel.modem.ModemMetrics;
import org.zalmerel.modem.ModulationFormat;

/**
 * Acoustic constraints used to infer Morse metrics from an unprefixed source.
 */
public interface MorseProbeMetrics extends ModemMetrics {

	/**
	 * Returns the inclusive lower Morse speed accepted by the probe.
	 *
	 * @return The minimum speed in conventional words per minute.
	 */
	double getMinimumWordsPerMinute();

	/**
	 * Returns the inclusive upper Morse speed accepted by the probe.
	 *
	 * @return The maximum speed in conventional words per minute.
	 */
	double getMaximumWordsPerMinute();

	/**
	 * Returns the inclusive lower tone frequency accepted by the probe.
	 *
	 * @return The minimum tone frequency in Hertz.
	 */
	double getMinimumToneFrequency();

	/**
	 * Returns the inclusive upper tone frequency accepted by the probe.
	 *
	 * @return The maximum tone frequency in Hertz.
	 */
	double getMaximumToneFrequency();

	/**
	 * Returns the finite PCM prefix captured for one self-contained probe.
	 *
	 * @return The positive maximum probe duration in seconds.
	 */
	double getProbeDurationSeconds();

	/**
	 * Returns the required probe confidence in the inclusive range zero to one.
	 *
	 * @return The confidence required before final decoding is accepted.
	 */
	double getMinimumConfidence();

	/**
	 * Returns the relative Morse timing error accepted by the final decoder.
	 *
	 * @return A value in the exclusive range 0.0 to 1.0.
	 */
	double getTimingTolerance();

	/**
	 * Computes and validates the complete capture limit for the configured
	 * probe window.
	 *
	 * @return The largest byte count consumed by one probe.
	 *
	 * @throws IllegalStateException Thrown when the capture limit exceeds the
	 *         {@code int} range.
	 */
	default int toProbeByteLimit() {
		// Frames are rounded up, so a partial frame is still captured. For example, 2.5 s at
		// 44,100 Hz is 110,250 frames, or 220,500 bytes as mono PCM-16.
		final long theFrames = (long) Math.ceil( getSampleRate() * getProbeDurationSeconds() );
		// The product is computed in long, and only the final narrowing to int is guarded.
		final long theBytes = theFrames * getChannelSelector().getChannelCount() * getModulationFormat().getBytesPerSample();
		if ( theBytes > Integer.MAX_VALUE ) {
			throw new IllegalStateException( "The Morse probe window exceeds the supported byte range." );
		}
		return (int) theBytes;
	}

	/**
	 * Computes the capture limit for signed PCM-16 probe samples.
	 *
	 * @return The largest sample count consumed by one probe.
	 */
	default int toProbeSampleLimit() {
		// The count below assumes a fixed two bytes per sample, which holds only for signed
		// PCM-16.
		if ( getModulationFormat() != ModulationFormat.SHORT ) {
			throw new IllegalStateException( "A short-sample Morse probe requires signed PCM-16 metrics." );
		}
		// Samples are counted across all channels. The 220,500-byte mono window above is 110,250
		// samples, and a stereo window holds two samples per frame.
		return toProbeByteLimit() / Short.BYTES;
	}
}
