// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import org.zalmerel.component.Closable;
import org.zalmerel.component.Flushable;

/**
 * A {@link BytesSource} with a connection that must be open to transmit.
 */
public interface BytesTransmitter extends BytesSource, Closable, Flushable {

	boolean isOpened();
}
