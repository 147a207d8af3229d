// Stand-in for the maker's codec library: only the members this project calls.
package org.zalmerel.codec;

import java.io.IOException;

import org.zalmerel.component.Closable;
import org.zalmerel.component.ConnectionStatus;
import org.zalmerel.component.Flushable;

/**
 * Encodes data elements to some underlying destination.
 *
 * @param <DATA> The type of the encoded elements.
 */
public interface Encoder<DATA> extends Closable, Flushable {

	void transmit( DATA aData ) throws IOException;

	void transmit( DATA[] aData, int aOffset, int aLength ) throws IOException;

	boolean isOpened();

	boolean isClosable();

	boolean isClosed();

	ConnectionStatus getConnectionStatus();
}
