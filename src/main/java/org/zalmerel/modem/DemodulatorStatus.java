package org.zalmerel.modem;

/**
 * The state a demodulator is currently in.
 */
public enum DemodulatorStatus {
	/**
	 * Only the states are declared here; no transition order between them is enforced.
	 */
	IDLE, SEARCHING_SIGNAL, SEARCHING_START_BIT, DECODING
}
