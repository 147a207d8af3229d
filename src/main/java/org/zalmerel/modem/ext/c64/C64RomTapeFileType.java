package org.zalmerel.modem.ext.c64;

/**
 * The Commodore 64 BASIC ROM tape file types in their specification values.
 */
public enum C64RomTapeFileType {

	/**
	 * A BASIC program loaded to the address stored in the program by BASIC.
	 */
	BASIC_RELOCATABLE( 1 ),

	/**
	 * A binary program loaded to the address contained in the tape header.
	 */
	ABSOLUTE( 3 );

	/**
	 * This is the value stored in the first header byte, as decoded by fromBlocks.
	 */
	private final int _value;

	C64RomTapeFileType( int aValue ) {
		_value = aValue;
	}

	/**
	 * Returns the persisted Commodore 64 header file-type value.
	 *
	 * @return The file-type value.
	 */
	public int getValue() {
		return _value;
	}

	/**
	 * Resolves a Commodore 64 BASIC ROM tape file type.
	 *
	 * @param aValue The persisted file-type value.
	 *
	 * @return The matching file type.
	 */
	public static C64RomTapeFileType fromValue( int aValue ) {
		// Any value other than 1 or 3 throws IllegalArgumentException, which is how fromBlocks
		// rejects a header with an unsupported type.
		for ( C64RomTapeFileType eType : values() ) {
			if ( eType._value == aValue ) {
				return eType;
			}
		}
		throw new IllegalArgumentException( "Unsupported C64 program tape file type <" + aValue + ">." );
	}
}
