// Stand-in for the maker's command-line library: the factories Main imports statically.
package org.zalmerel.cli;

import org.zalmerel.cli.Term.Group;
import org.zalmerel.cli.Term.Group.Kind;

/**
 * Builds the terms of a command-line syntax.
 */
public final class CliSugar {

	private CliSugar() {}

	public static Operation operation( String aName, String aDescription ) {
		return new Operation( aName, aDescription );
	}

	public static Flag flag( char aShortOption, String aLongOption, String aProperty, String aDescription ) {
		return new Flag( aShortOption, aLongOption, aProperty, aDescription );
	}

	public static <E extends Enum<E>> EnumOption<E> enumOption( char aShortOption, String aLongOption, Class<E> aType, String aProperty, String aDescription ) {
		return new EnumOption<>( aShortOption, aLongOption, aType, aProperty, aDescription );
	}

	public static <E extends Enum<E>> EnumOption<E> enumOption( String aLongOption, Class<E> aType, String aProperty, String aDescription ) {
		return new EnumOption<>( null, aLongOption, aType, aProperty, aDescription );
	}

	public static IntOption intOption( String aLongOption, String aProperty, String aDescription ) {
		return new IntOption( aLongOption, aProperty, aDescription );
	}

	public static StringOption stringOption( char aShortOption, String aLongOption, String aProperty, String aDescription ) {
		return new StringOption( aShortOption, aLongOption, aProperty, aDescription );
	}

	public static FileOption fileOption( char aShortOption, String aLongOption, String aProperty, String aDescription ) {
		return new FileOption( aShortOption, aLongOption, aProperty, aDescription );
	}

	public static ConfigurationOption configurationOption() {
		return new ConfigurationOption();
	}

	public static Flag debugFlag() {
		return new Flag( null, "debug", "debug", "Report debug diagnostics, and the stack trace of an error." );
	}

	public static Flag helpFlag() {
		return new Flag( 'h', "help", "help", "Show this help." );
	}

	public static Flag initFlag() {
		return new Flag( null, "init", "init", "Write the configuration file from its template." );
	}

	public static Flag verboseFlag() {
		return new Flag( 'v', "verbose", "verbose", "Report the settings and the progress in detail." );
	}

	public static Flag versionFlag() {
		return new Flag( null, "version", "version", "Show the version." );
	}

	public static Flag quietFlag( boolean hasShortOption ) {
		return new Flag( hasShortOption ? 'q' : null, "quiet", "quiet", "Print only results and errors, such as a payload going to standard output." );
	}

	public static Flag sysInfoFlag( boolean hasShortOption ) {
		return new Flag( hasShortOption ? 's' : null, "sysinfo", "sysInfo", "Show information on the system." );
	}

	/**
	 * @return The alternatives, one usage line each.
	 */
	public static Term cases( Term... aTerms ) {
		return new Group( Kind.XOR, aTerms );
	}

	public static Term and( Term... aTerms ) {
		return new Group( Kind.AND, aTerms );
	}

	public static Term optional( Term... aTerms ) {
		return new Group( Kind.OPTIONAL, aTerms );
	}

	public static Term xor( Term... aTerms ) {
		return new Group( Kind.XOR, aTerms );
	}

	/**
	 * @return Any of the terms in any order, or none.
	 */
	public static Term any( Term... aTerms ) {
		return new Group( Kind.OPTIONAL, aTerms );
	}

	public static Example example( String aMessageKey, String aDescription, Term... aTerms ) {
		return new Example( aMessageKey, aDescription, aTerms );
	}

	public static Example[] examples( Example... aExamples ) {
		return aExamples;
	}
}
