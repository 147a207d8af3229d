// Stand-in for the maker's data library: only the members this project calls.
package org.zalmerel.data;

/**
 * Characters standing for gray levels, from the brightest (most ink) to the darkest (blank).
 */
public enum AsciiColorPalette {

	MAX_LEVEL_GRAY( "$@B%8&WM#*oahkbdpqwmZO0QLCJUYXzcvunxrjft/\\|()1{}[]?-_+~<>i!lI;:,\"^`'. " );

	private final String _palette;

	AsciiColorPalette( String aPalette ) {
		_palette = aPalette;
	}

	public char[] getPalette() {
		return _palette.toCharArray();
	}
}
