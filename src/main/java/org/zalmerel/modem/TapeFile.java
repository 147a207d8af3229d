package org.zalmerel.modem;

/**
 * A file as stored on tape.
 *
 * @param <M> The tape mode.
 */
public interface TapeFile<M> {

	M getTapeMode();

	/**
	 * @return The file as the host computer stores it, such as a PRG or XEX file.
	 */
	byte[] toHostBytes();
}
