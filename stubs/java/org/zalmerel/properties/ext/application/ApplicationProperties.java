// Stand-in for the maker's properties library: only the members this project calls.
package org.zalmerel.properties.ext.application;

import java.util.Properties;

import org.zalmerel.cli.EnumOption;
import org.zalmerel.cli.Flag;
import org.zalmerel.cli.IntOption;
import org.zalmerel.cli.Term;

/**
 * The application's settings by property name: the command line's over the configuration file's.
 */
public class ApplicationProperties {

	private final Properties _properties;

	public ApplicationProperties( Properties aProperties ) {
		_properties = aProperties;
	}

	public boolean getBoolean( Flag aFlag ) {
		return Boolean.parseBoolean( get( aFlag ) );
	}

	public <E extends Enum<E>> E getEnumOr( Class<E> aType, EnumOption<E> aOption, E aDefault ) {
		return containsKey( aOption ) ? aType.cast( aOption.toValue( get( aOption ) ) ) : aDefault;
	}

	public int getIntOr( IntOption aOption, int aDefault ) {
		return containsKey( aOption ) ? aOption.toValue( get( aOption ) ) : aDefault;
	}

	public boolean containsKey( Term.Option aOption ) {
		return get( aOption ) != null;
	}

	public String get( Term.Option aOption ) {
		return _properties.getProperty( aOption.getProperty() );
	}
}
