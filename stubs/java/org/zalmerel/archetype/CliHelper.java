// Stand-in for the maker's application archetype: only the members this project calls.
package org.zalmerel.archetype;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;

import org.zalmerel.properties.ext.application.ApplicationProperties;

/**
 * What one run of the application body gets: its settings, reporter and streams.
 */
public class CliHelper {

	private final ApplicationProperties _properties;
	private final CliReporter _reporter;
	private final ResourceBundle _messages;
	private final boolean _isDebug;
	private final PrintStream _standardOut;
	private final boolean _isStandardInput;

	CliHelper( ApplicationProperties aProperties, CliReporter aReporter, ResourceBundle aMessages, boolean isDebug, PrintStream aStandardOut, boolean isStandardInput ) {
		_properties = aProperties;
		_reporter = aReporter;
		_messages = aMessages;
		_isDebug = isDebug;
		_standardOut = aStandardOut;
		_isStandardInput = isStandardInput;
	}

	public ApplicationProperties getApplicationProperties() {
		return _properties;
	}

	public CliReporter getCliReporter() {
		return _reporter;
	}

	/**
	 * @return The message bundle's text for the key, else the default text.
	 */
	public String toLocalizedMessage( String aKey, String aDefaultText ) {
		return _messages != null && _messages.containsKey( aKey ) ? _messages.getString( aKey ) : aDefaultText;
	}

	public boolean isDebug() {
		return _isDebug;
	}

	/**
	 * @throws IllegalStateException in a text session, whose standard input carries the typed lines.
	 */
	public InputStream requireStandardInput() {
		if ( !_isStandardInput ) {
			throw new IllegalStateException( "Standard input carries the text session; name an input file instead." );
		}
		return System.in;
	}

	public PrintStream getStandardPrintStream() {
		return _standardOut;
	}
}
