package org.zalmerel.modem;

import org.zalmerel.mixin.PercentAccessor;

/**
 * The relative frequency level which must be exceeded during the analysis of
 * the signal in order to detect a valid frequency band.
 */
public enum FrequencyThreshold implements PercentAccessor {
	/**
	 * Percentages are whole numbers from 1 to 60, so THRESHOLD_20 reports 20, not 0.2.
	 */
	THRESHOLD_1(1), THRESHOLD_5(5), THRESHOLD_10(10), THRESHOLD_20(20), THRESHOLD_50(50), THRESHOLD_60(60);

	private final int _percent;

	FrequencyThreshold(int aThresholdPercent) {
		_percent = aThresholdPercent;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The percent of the frequency threshold.
	 */
	@Override
	public int getPercent() {
		return _percent;
	}
}
