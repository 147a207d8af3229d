// Stand-in for the maker's command-line library: only the members this project calls.
package org.zalmerel.cli;

/**
 * An option with a file path as its value.
 */
public class FileOption extends Term.Option {

	FileOption( Character aShortOption, String aLongOption, String aProperty, String aDescription ) {
		super( aShortOption, aLongOption, aProperty, aDescription );
	}
}
