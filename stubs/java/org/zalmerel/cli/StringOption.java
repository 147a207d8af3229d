// Stand-in for the maker's command-line library: only the members this project calls.
package org.zalmerel.cli;

/**
 * An option with a text value.
 */
public class StringOption extends Term.Option {

	StringOption( Character aShortOption, String aLongOption, String aProperty, String aDescription ) {
		super( aShortOption, aLongOption, aProperty, aDescription );
	}
}
