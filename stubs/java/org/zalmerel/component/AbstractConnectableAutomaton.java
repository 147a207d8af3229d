// Stand-in for the maker's component library: only the members this project calls.
package org.zalmerel.component;

import java.io.IOException;

/**
 * Tracks the {@link ConnectionStatus} of a component. The status is volatile instead of guarded
 * by this instance, so subclasses may hold their own monitor while another thread changes it.
 */
public abstract class AbstractConnectableAutomaton {

	private volatile ConnectionStatus _connectionStatus = ConnectionStatus.NONE;

	public void open() throws IOException {
		if ( !isOpenable() ) {
			throw new IOException( "Unable to open while in connection status <" + _connectionStatus + ">." );
		}
		_connectionStatus = ConnectionStatus.OPENED;
	}

	public boolean isOpenable() {
		return _connectionStatus == ConnectionStatus.NONE || _connectionStatus == ConnectionStatus.CLOSED;
	}

	public boolean isOpened() {
		return _connectionStatus == ConnectionStatus.OPENED;
	}

	public boolean isClosable() {
		return _connectionStatus != ConnectionStatus.CLOSED;
	}

	public boolean isClosed() {
		return _connectionStatus == ConnectionStatus.CLOSED;
	}

	public ConnectionStatus getConnectionStatus() {
		return _connectionStatus;
	}

	protected void setConnectionStatus( ConnectionStatus aConnectionStatus ) {
		_connectionStatus = aConnectionStatus;
	}

	/**
	 * Runs the closer once, also after an ERROR, and ends CLOSED even when it fails. The closer
	 * runs while the status is unchanged, so it may still use the open connection.
	 */
	protected void closeConnection( Closable aCloser ) throws IOException {
		if ( _connectionStatus == ConnectionStatus.CLOSED ) {
			return;
		}
		try {
			aCloser.close();
		}
		finally {
			_connectionStatus = ConnectionStatus.CLOSED;
		}
	}
}
