package org.zalmerel.modem.ext.c64;

/**
 * Identifies whether a C64 ROM tape block is the original or the following
 * redundant repetition.
 */
public enum C64RomTapeBlockCopy {

	/**
	 * The first block copy.
	 */
	ORIGINAL,

	/**
	 * The repeated block copy.
	 */
	REPEATED
}
