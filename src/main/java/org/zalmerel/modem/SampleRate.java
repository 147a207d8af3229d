package org.zalmerel.modem;

/**
 * The usual PCM sample rates.
 */
public enum SampleRate {

	HZ_8000(8_000), HZ_11025(11_025), HZ_16000(16_000), HZ_22050(22_050), HZ_32000(32_000), HZ_44100(44_100), HZ_48000(48_000), HZ_96000(96_000);

	private final Integer _value;

	SampleRate(int aValue) {
		_value = aValue;
	}

	/**
	 * @return The PCM frames per second.
	 */
	public Integer getValue() {
		return _value;
	}
}
