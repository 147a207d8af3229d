// Stand-in for the maker's command-line library: only the members this project calls.
package org.zalmerel.cli;

/**
 * An option without a value; given, its property is "true".
 */
public class Flag extends Term.Option {

	protected Flag( Character aShortOption, String aLongOption, String aProperty, String aDescription ) {
		super( aShortOption, aLongOption, aProperty, aDescription );
	}

	@Override
	boolean hasValue() {
		return false;
	}
}
