package org.zalmerel.modem;

import java.io.IOException;

/**
 * Writes tape files as PCM.
 *
 * @param <M> The tape mode.
 * @param <F> The tape file.
 */
public interface TapeEncoder<M, F extends TapeFile<M>> extends AutoCloseable {

	void encode( F aFile ) throws IOException;

	@Override
	void close() throws IOException;
}
