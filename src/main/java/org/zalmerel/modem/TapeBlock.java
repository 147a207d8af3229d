package org.zalmerel.modem;

/**
 * A block as decoded from tape.
 *
 * @param <M> The tape mode.
 */
public interface TapeBlock<M> {

	M getTapeMode();

	/**
	 * @return A copy of the block's raw bytes, checksum included.
	 */
	byte[] getBytes();

	TapeBlockStatus getStatus();

	default boolean isValid() {
		return getStatus() == TapeBlockStatus.VALID;
	}
}
