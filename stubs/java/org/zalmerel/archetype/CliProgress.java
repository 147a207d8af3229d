// Stand-in for the maker's application archetype: only the members this project calls.
package org.zalmerel.archetype;

import java.io.PrintStream;

/**
 * Shows how far a task got on one line: percent when its total is known, else the steps (bytes).
 */
public class CliProgress implements AutoCloseable {

	private final PrintStream _out;
	private final String _message;
	private final long _totalSteps;
	private long _steps;
	private String _shown;

	/**
	 * @param aOut Null to show nothing.
	 * @param aTotalSteps -1 when unknown.
	 */
	CliProgress( PrintStream aOut, String aMessage, long aTotalSteps ) {
		_out = aOut;
		_message = aMessage;
		_totalSteps = aTotalSteps;
	}

	public void begin() {
		show();
	}

	public void advance( long aSteps ) {
		_steps += aSteps;
		show();
	}

	public void complete() {
		_steps = Math.max( _steps, _totalSteps );
		show();
		close();
	}

	/**
	 * Ends the progress line, also when the task failed.
	 */
	@Override
	public void close() {
		if ( _out != null && _shown != null ) {
			_out.println();
			_shown = null;
		}
	}

	private void show() {
		final String theText = _totalSteps > 0 ? ( _steps * 100 / _totalSteps ) + "%" : _steps + " bytes";
		// Only a change is printed, so a large input does not print a line per chunk.
		if ( _out != null && !theText.equals( _shown ) ) {
			_out.print( "\r" + _message + ": " + theText );
			_out.flush();
			_shown = theText;
		}
	}
}
