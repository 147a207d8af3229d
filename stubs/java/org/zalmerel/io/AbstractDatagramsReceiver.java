// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.zalmerel.codec.Decoder;
import org.zalmerel.component.AbstractConnectableAutomaton;

/**
 * Queues pushed datagrams until they are received. A capacity of 0 means unbounded; a bounded
 * queue blocks the pushing thread while full. Closing keeps what is queued readable.
 *
 * @param <DATA> The type of the datagrams.
 */
public abstract class AbstractDatagramsReceiver<DATA> extends AbstractConnectableAutomaton implements Decoder<DATA> {

	private static final long RECEIVE_POLL_MILLIS = 100L;

	protected final BlockingQueue<DATA> _datagramQueue;

	protected AbstractDatagramsReceiver() {
		this( 0 );
	}

	protected AbstractDatagramsReceiver( int aCapacity ) {
		if ( aCapacity < 0 ) {
			throw new IllegalArgumentException( "The queue capacity must not be negative." );
		}
		_datagramQueue = aCapacity == 0 ? new LinkedBlockingQueue<>() : new LinkedBlockingQueue<>( aCapacity );
	}

	/**
	 * The number of queued datagrams, whatever the connection status.
	 */
	@Override
	public int available() throws IOException {
		return _datagramQueue.size();
	}

	/**
	 * Waits for the next datagram while open; once closed or failed, an empty queue ends the
	 * stream.
	 */
	@Override
	public DATA receive() throws IOException {
		try {
			while ( true ) {
				final DATA theDatagram = _datagramQueue.poll( isOpened() ? RECEIVE_POLL_MILLIS : 0, TimeUnit.MILLISECONDS );
				if ( theDatagram != null ) {
					return theDatagram;
				}
				if ( !isOpened() ) {
					throw new EOFException( "No datagram is available in connection status <" + getConnectionStatus() + ">." );
				}
			}
		}
		catch ( InterruptedException e ) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException( "Interrupted while waiting for a datagram." );
		}
	}

	@Override
	public void close() throws IOException {
		closeConnection( () -> {} );
	}

	protected void pushDatagram( DATA aDatagram ) throws IOException {
		if ( !isOpened() ) {
			throw new IOException( "Unable to push a datagram in connection status <" + getConnectionStatus() + ">." );
		}
		try {
			_datagramQueue.put( aDatagram );
		}
		catch ( InterruptedException e ) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException( "Interrupted while waiting for queue capacity." );
		}
	}

	protected void pushDatagrams( DATA[] aDatagrams ) throws IOException {
		for ( DATA eDatagram : aDatagrams ) {
			pushDatagram( eDatagram );
		}
	}
}
