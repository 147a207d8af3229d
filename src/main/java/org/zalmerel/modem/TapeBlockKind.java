package org.zalmerel.modem;

/**
 * The role of a tape block within its file.
 */
public enum TapeBlockKind {
	HEADER, DATA, END
}
