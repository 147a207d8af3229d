// Stand-in for the maker's textual library: only the members this project calls.
package org.zalmerel.textual;

/**
 * Font families, by their java.awt names.
 */
public enum FontFamily {

	DIALOG( java.awt.Font.DIALOG );

	private final String _name;

	FontFamily( String aName ) {
		_name = aName;
	}

	public String getName() {
		return _name;
	}
}
