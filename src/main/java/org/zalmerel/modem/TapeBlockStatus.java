package org.zalmerel.modem;

/**
 * The outcome of decoding a tape block; only a VALID block may become part of a file.
 */
public enum TapeBlockStatus {
	VALID, INCOMPLETE, PARITY_MISMATCH, INVALID_STRUCTURE, CHECKSUM_MISMATCH
}
