// Stand-in for the maker's textual library: only the members this project calls.
package org.zalmerel.textual;

/**
 * Font styles, by their java.awt style bits.
 */
public enum FontStyle {

	BOLD( java.awt.Font.BOLD );

	private final int _style;

	FontStyle( int aStyle ) {
		_style = aStyle;
	}

	public int getStyle() {
		return _style;
	}
}
