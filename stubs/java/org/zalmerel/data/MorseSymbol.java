// Stand-in for the maker's data library: only the members this project calls.
package org.zalmerel.data;

/**
 * The marks and gaps of International Morse, timed in dit units.
 */
public enum MorseSymbol {

	DIT( 1, true ),

	DAH( 3, true ),

	ELEMENT_GAP( 1, false ),

	CHARACTER_GAP( 3, false ),

	WORD_GAP( 7, false );

	private final int _durationUnits;
	private final boolean _isMark;

	MorseSymbol( int aDurationUnits, boolean isMark ) {
		_durationUnits = aDurationUnits;
		_isMark = isMark;
	}

	public int getDurationUnits() {
		return _durationUnits;
	}

	/**
	 * True for a keyed tone, false for silence.
	 */
	public boolean isMark() {
		return _isMark;
	}
}
