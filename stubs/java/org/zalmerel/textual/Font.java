// Stand-in for the maker's textual library: only the members this project calls.
package org.zalmerel.textual;

/**
 * A font to draw text with, such as a banner.
 */
public record Font( FontFamily family, FontStyle style ) {

	public java.awt.Font toAwtFont( int aSize ) {
		return new java.awt.Font( family.getName(), style.getStyle(), aSize );
	}
}
