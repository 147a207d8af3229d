package org.zalmerel.modem;

/**
 * The state a modulator is currently in.
 */
public enum ModulatorStatus {
	/** The modulator is not making any sound and is just ready to play audio (waiting). */
	IDLE,
	/** The modulator is playing the beginning pre carrier. */
	PRE_CARRIER,
	/** The modulator is playing encoded data. */
	ENCODING,
	/** The modulator is playing the trailing post carrier. */
	POST_CARRIER,
	/** The modulator is generating silence. */
	SILENCE
}
