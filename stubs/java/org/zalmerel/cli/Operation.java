// Stand-in for the maker's command-line library: only the members this project calls.
package org.zalmerel.cli;

/**
 * An operation, given as a bare word; enabled when the last parsed arguments chose it.
 */
public class Operation extends Term.Option {

	private final String _name;
	private boolean _isEnabled;

	Operation( String aName, String aDescription ) {
		super( null, aName, null, aDescription );
		_name = aName;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	void setEnabled( boolean isEnabled ) {
		_isEnabled = isEnabled;
	}

	@Override
	boolean hasValue() {
		return false;
	}

	@Override
	boolean isNamed( String aArg ) {
		return _name.equals( aArg );
	}

	@Override
	String toName() {
		return _name;
	}

	@Override
	String toNames() {
		return _name;
	}
}
