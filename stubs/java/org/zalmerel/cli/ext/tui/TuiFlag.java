// Stand-in for the maker's command-line library (text user interface): only the members this project calls.
package org.zalmerel.cli.ext.tui;

import org.zalmerel.cli.Flag;

/**
 * The flag --tui, which opens an interactive text session.
 */
public class TuiFlag extends Flag {

	public TuiFlag() {
		super( null, "tui", "tui", "Open a text session: type command lines of this program, leave with exit, quit or the end of input." );
	}
}
