// Stand-in for the maker's command-line library: only the members this project calls.
package org.zalmerel.cli;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A usage example: its text (from the message bundle by key, else the description) and the
 * command line its terms make.
 */
public record Example( String messageKey, String description, Term... terms ) {

	public String toCommandLine( String aName ) {
		return aName + " " + Arrays.stream( terms ).map( Term::toSyntax ).collect( Collectors.joining( " " ) );
	}
}
