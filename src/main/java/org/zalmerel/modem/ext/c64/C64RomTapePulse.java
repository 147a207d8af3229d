package org.zalmerel.modem.ext.c64;

/**
 * The PWM pulse symbols used by the Commodore 64 BASIC ROM tape format.
 */
public enum C64RomTapePulse {
	/**
	 * UNKNOWN is what toPulse returns for a duration that fits none of the three nominal windows.
	 */
	SHORT, MEDIUM, LONG, UNKNOWN
}
