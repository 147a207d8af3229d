// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.component.AbstractConnectableAutomaton;
import org.zalmerel.component.Closable;
import org.zalmerel.component.ConnectionStatus;
import org.zalmerel.component.Flushable;

/**
 * Turns a {@link ShortsSource} into a {@link ShortsTransmitter}, open once built. Flushing and
 * closing reach the source where it supports them.
 */
public class ShortTransmitterDecorator extends AbstractConnectableAutomaton implements ShortsTransmitter {

	private final ShortsSource _source;

	public ShortTransmitterDecorator( ShortsSource aSource ) {
		_source = Objects.requireNonNull( aSource, "The short source must not be null." );
		setConnectionStatus( ConnectionStatus.OPENED );
	}

	@Override
	public void transmitShorts( short[] aShorts, int aOffset, int aLength ) throws IOException {
		if ( !isOpened() ) {
			throw new IOException( "Unable to transmit while in connection status <" + getConnectionStatus() + ">." );
		}
		_source.transmitShorts( aShorts, aOffset, aLength );
	}

	@Override
	public void flush() throws IOException {
		if ( _source instanceof Flushable theFlushable ) {
			theFlushable.flush();
		}
	}

	@Override
	public void close() throws IOException {
		closeConnection( () -> {
			if ( _source instanceof Closable theClosable ) {
				theClosable.close();
			}
		} );
	}
}
