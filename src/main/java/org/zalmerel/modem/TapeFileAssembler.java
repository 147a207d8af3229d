package org.zalmerel.modem;

import java.util.Optional;

/**
 * Assembles decoded blocks into files.
 *
 * @param <M> The tape mode.
 * @param <B> The tape block.
 * @param <F> The tape file.
 */
public interface TapeFileAssembler<M, B extends TapeBlock<M>, F extends TapeFile<M>> {

	/**
	 * @return The file this block completes, if any.
	 */
	Optional<F> accept( B aBlock );

	/**
	 * Ends the input; no block is accepted afterwards.
	 * 
	 * @return The file still pending, if it is complete.
	 */
	Optional<F> finish();
}
