// Stand-in for the maker's component library: only the members this project calls.
package org.zalmerel.component;

import java.io.IOException;

/**
 * A component whose buffered data can be pushed on.
 */
public interface Flushable {

	void flush() throws IOException;
}
