// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import org.zalmerel.component.Closable;
import org.zalmerel.component.Flushable;

/**
 * A {@link ShortsSource} with a connection that must be open to transmit.
 */
public interface ShortsTransmitter extends ShortsSource, Closable, Flushable {

	boolean isOpened();
}
