// Stand-in for the maker's application archetype: only the members this project calls.
package org.zalmerel.archetype;

import java.io.PrintStream;

import org.zalmerel.logger.LogPriority;

/**
 * Reports to standard out: info unless quiet, verbose only when verbose, debug only when
 * debugging, results always.
 */
public class CliReporter {

	private static final String RULE = "-".repeat( 80 );

	private final PrintStream _out;
	private final boolean _isVerbose;
	private final boolean _isQuiet;
	private final boolean _isDebug;

	CliReporter( PrintStream aOut, boolean isVerbose, boolean isQuiet, boolean isDebug ) {
		_out = aOut;
		_isVerbose = isVerbose;
		_isQuiet = isQuiet;
		_isDebug = isDebug;
	}

	public boolean isVerbose() {
		return _isVerbose;
	}

	public void verbose( String aMessage ) {
		if ( _isVerbose ) {
			_out.println( aMessage );
		}
	}

	public void info( String aMessage ) {
		if ( !_isQuiet ) {
			_out.println( aMessage );
		}
	}

	public void result( String aMessage ) {
		_out.println( aMessage );
	}

	public void debug( String aMessage ) {
		if ( _isDebug ) {
			_out.println( "DEBUG: " + aMessage );
		}
	}

	/**
	 * Ends the verbose report, e.g. before a payload follows on standard out.
	 */
	public void printTail() {
		if ( _isVerbose ) {
			_out.println( RULE );
		}
	}

	public void printSeparator() {
		_out.println( RULE );
	}

	/**
	 * Flushes standard out so a payload written there is complete before any later line.
	 */
	public void finishStandardOutput() {
		_out.flush();
	}

	/**
	 * @param aTotalSteps -1 when unknown.
	 */
	public CliProgress createProgress( LogPriority aPriority, String aId, String aMessage, long aTotalSteps ) {
		return new CliProgress( _isQuiet ? null : _out, aMessage, aTotalSteps );
	}
}
