package org.zalmerel.modem;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Decodes blocks from interleaved PCM, keeping its state from one call to the next. Decoding
 * after {@link #finish(Consumer)} is an error, a repeated finish does nothing, and closing does
 * not finish.
 *
 * @param <M> The tape mode.
 * @param <B> The tape block.
 * @param <F> The tape file.
 */
public interface TapeDecoder<M, B extends TapeBlock<M>, F extends TapeFile<M>> extends AutoCloseable {

	void decode( short[] aSamples, Consumer<B> aBlocks ) throws IOException;

	/**
	 * Hands on the blocks still pending at the end of the input.
	 */
	void finish( Consumer<B> aBlocks ) throws IOException;

	/**
	 * @return A new assembler of this decoder's blocks into files.
	 */
	TapeFileAssembler<M, B, F> createFileAssembler();

	@Override
	void close() throws IOException;
}
