package org.zalmerel.modem;

/**
 * The FSK modem modes, from slow and robust to fast.
 */
public enum FskModemMode implements FskModemMetrics {

	/**
	 * Arguments are the baud rate, then the lower (space) and higher (mark) tones in Hz.
	 */
	SOFT_MODEM_1(1_200, 2_400, 4_800), SOFT_MODEM_2(2_400, 4_800, 7_200), SOFT_MODEM_3(3_600, 6_000, 9_600), SOFT_MODEM_4(4_800, 7_200, 12_000), SOFT_MODEM_5(7_200, 9_600, 16_800);

	private final double _baudRate;
	private final double _lowerFrequency;
	private final double _higherFrequency;

	FskModemMode(double aBaudRate, double aLowerFrequency, double aHigherFrequency) {
		_baudRate = aBaudRate;
		_lowerFrequency = aLowerFrequency;
		_higherFrequency = aHigherFrequency;
	}

	@Override
	public double getBaudRate() {
		return _baudRate;
	}

	@Override
	public double getLowerFrequency() {
		return _lowerFrequency;
	}

	@Override
	public double getHigherFrequency() {
		return _higherFrequency;
	}
}
