// Stand-in for the maker's command-line library: only the members this project calls.
package org.zalmerel.cli;

/**
 * An option with an integer value.
 */
public class IntOption extends Term.Option {

	IntOption( String aLongOption, String aProperty, String aDescription ) {
		super( null, aLongOption, aProperty, aDescription );
	}

	/**
	 * Fills {0}, {1}, ... of the description.
	 */
	public IntOption withDescriptionArguments( Object... aArguments ) {
		setDescriptionArguments( aArguments );
		return this;
	}

	@Override
	public Integer toValue( String aText ) {
		try {
			return Integer.valueOf( aText.trim() );
		}
		catch ( NumberFormatException e ) {
			throw toInvalidValue( aText, "no integer" );
		}
	}
}
