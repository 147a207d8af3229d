package org.zalmerel.modem;

/**
 * The FSK modem modes, from slow and robust to fast.
 */
public enum FskModemMode implements FskModemMetrics {

	/**
	 * Arguments are the baud rate, then the lower (space) and higher (mark) tones in Hz. The tones
	 * are two and four times the baud rate, so a bit holds two and four whole cycles and they
	 * differ by about one and a half cycles in the decoder's window of three quarters of a
	 * bit. A mode fits only sample rates above eight times its baud rate (the mark tone below
	 * Nyquist), which leaves more than 8 samples per bit; none fits 8 kHz.
	 */
	SOFT_MODEM_1(1_200, 2_400, 4_800), SOFT_MODEM_2(1_800, 3_600, 7_200), SOFT_MODEM_3(2_400, 4_800, 9_600), SOFT_MODEM_4(3_600, 7_200, 14_400), SOFT_MODEM_5(4_800, 9_600, 19_200);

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
