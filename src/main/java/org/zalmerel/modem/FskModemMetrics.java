package org.zalmerel.modem;

/**
 * Describes a binary FSK modem: each byte goes out as a start bit on the lower tone, eight data
 * bits least significant first and a stop bit on the higher tone.
 */
public interface FskModemMetrics extends ModemMetrics, FrequencyThresholdAccessor {

	double getBaudRate();

	/**
	 * The space tone, denoting a zero bit.
	 */
	double getLowerFrequency();

	/**
	 * The mark tone, denoting a one bit.
	 */
	double getHigherFrequency();

	@Override
	default FrequencyThreshold getFrequencyThreshold() {
		return FrequencyThreshold.THRESHOLD_20;
	}

	/**
	 * Mark bits preceding each data block.
	 */
	default int getPreambleBits() {
		return 3;
	}

	/**
	 * Mark bits following each data block.
	 */
	default int getPostambleBits() {
		return 1;
	}

	/**
	 * Bit times of silence following each data block.
	 */
	default int getSilenceBits() {
		return 3;
	}

	/**
	 * The root mean square amplitude below which a signal counts as silence.
	 */
	default int getSilenceThreshold() {
		return getModulationFormat().getSilenceThreshold();
	}

	default boolean isContinuousPhase() {
		return false;
	}

	default double toSamplesPerBit() {
		return getSampleRate() / getBaudRate();
	}

	/**
	 * The correlation with a tone, from 0 to 1, that a bit must reach to be detected: the
	 * frequency threshold's percent.
	 */
	default double toMinimumFrequencyCorrelation() {
		return getFrequencyThreshold().getPercent() / 100d;
	}
}
