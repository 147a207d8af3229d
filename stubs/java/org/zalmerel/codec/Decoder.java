// Stand-in for the maker's codec library: only the members this project calls.
package org.zalmerel.codec;

import java.io.IOException;

import org.zalmerel.component.Closable;

/**
 * Decodes data elements from some underlying source.
 *
 * @param <DATA> The type of the decoded elements.
 */
public interface Decoder<DATA> extends Closable {

	/**
	 * The number of elements that can be received now without blocking.
	 */
	int available() throws IOException;

	DATA receive() throws IOException;
}
