// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.IOException;

import org.zalmerel.codec.Encoder;
import org.zalmerel.component.AbstractConnectableAutomaton;

/**
 * The base of a transmitter handing on datagrams.
 *
 * @param <DATA> The type of the datagrams.
 */
public abstract class AbstractDatagramsTransmitter<DATA> extends AbstractConnectableAutomaton implements Encoder<DATA> {

	@Override
	public abstract void transmit( DATA aDatagram ) throws IOException;

	@Override
	public abstract void transmit( DATA[] aDatagrams, int aOffset, int aLength ) throws IOException;
}
