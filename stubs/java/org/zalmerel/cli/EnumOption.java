// Stand-in for the maker's command-line library: only the members this project calls.
package org.zalmerel.cli;

import java.util.Arrays;

/**
 * An option whose value is the name of a constant of an enum.
 */
public class EnumOption<E extends Enum<E>> extends Term.Option {

	private final Class<E> _type;

	EnumOption( Character aShortOption, String aLongOption, Class<E> aType, String aProperty, String aDescription ) {
		super( aShortOption, aLongOption, aProperty, aDescription );
		_type = aType;
	}

	/**
	 * Fills {0} of the description; an array shows as its names.
	 */
	public EnumOption<E> withDescriptionArgument( Object[] aArgument ) {
		setDescriptionArguments( new Object[] { aArgument } );
		return this;
	}

	/**
	 * Fills {0}, {1}, ... of the description.
	 */
	public EnumOption<E> withDescriptionArguments( Object... aArguments ) {
		setDescriptionArguments( aArguments );
		return this;
	}

	@Override
	public E toValue( String aText ) {
		try {
			return Enum.valueOf( _type, aText.trim() );
		}
		catch ( IllegalArgumentException e ) {
			throw toInvalidValue( aText, "none of " + Arrays.toString( _type.getEnumConstants() ) );
		}
	}
}
