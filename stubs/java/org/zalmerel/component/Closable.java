// Stand-in for the maker's component library: only the members this project calls.
package org.zalmerel.component;

import java.io.IOException;

/**
 * A component that can be closed; also the closer handed to a connection's close.
 */
@FunctionalInterface
public interface Closable {

	void close() throws IOException;
}
