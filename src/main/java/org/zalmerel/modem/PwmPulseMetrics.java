package org.zalmerel.modem;

/**
 * Describes how PWM pulses are written to and read from PCM.
 */
public interface PwmPulseMetrics extends ModemMetrics {

	/**
	 * The amplitude a signal must pass, in either direction, for an edge to be detected.
	 */
	default int getSignalThreshold() {
		return getModulationFormat().getSilenceThreshold();
	}

	default PwmPulseEdge getPulseEdge() {
		return PwmPulseEdge.RISING;
	}

	/**
	 * No valid pulse lasts longer; a signal without an edge for this long has ended.
	 */
	double getSignalTimeoutMicros();

	/**
	 * The silence written after a transmission. It outlasts the signal timeout, so a decoder can
	 * tell that the last pulse has ended.
	 */
	default double getSilenceMicros() {
		return 2 * getSignalTimeoutMicros();
	}

	default double toSamplesPerPulse(PwmPulse aPulse) {
		return aPulse.getDurationMicros() * getSampleRate() / 1_000_000.0d;
	}
}
