package org.zalmerel.modem;

/**
 * The channels used during modulation/demodulation of a modem sound.
 */
public enum ChannelSelector {

	MONO, STEREO, LEFT, RIGHT;

	/**
	 * The number of channels denoted by this selector.
	 * 
	 * @return One for mono, two for the stereo channel selectors.
	 */
	public int getChannelCount() {
		// Every selector except MONO reports two channels, LEFT and RIGHT included.
		return this == MONO ? 1 : 2;
	}
}
