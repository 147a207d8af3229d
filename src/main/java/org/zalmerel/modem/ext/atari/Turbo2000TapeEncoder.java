package org.zalmerel.modem.ext.atari;

import java.io.IOException;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.ChannelSelector;

/**
 * Encodes a {@link Turbo2000TapeFile} as its header block and its data block, each most
 * significant bit first and without a stop pulse.
 */
public final class Turbo2000TapeEncoder implements AutoCloseable {

	/**
	 * About two and a half seconds of pilot before each block.
	 */
	public static final int DEFAULT_PILOT_PULSES = 2048;

	private final AtariTurboPulseEncoder _encoder;

	public Turbo2000TapeEncoder( AtariTurboTapeMetrics aMetrics, int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource ) {
		_encoder = new AtariTurboPulseEncoder( aMetrics, aSampleRate, aChannelSelector, aShortsSource, DEFAULT_PILOT_PULSES, 1024 );
	}

	public void encode( Turbo2000TapeFile aFile ) throws IOException {
		final Turbo2000TapeFile theFile = Objects.requireNonNull( aFile, "The Turbo 2000 file must not be null." );
		final byte[] thePayload = theFile.getPayload();
		final byte[] theHeader = new byte[Turbo2000TapeBlock.HEADER_LENGTH];
		theHeader[0] = Turbo2000TapeBlock.HEADER_FLAG;
		theHeader[1] = (byte) theFile.getFileType();
		System.arraycopy( theFile.getNameBytes(), 0, theHeader, 2, Turbo2000TapeFile.NAME_LENGTH );
		writeWord( theHeader, 12, theFile.getLoadAddress() );
		writeWord( theHeader, 14, thePayload.length );
		writeWord( theHeader, 16, theFile.getRunAddress() );
		encode( theHeader );
		final byte[] theData = new byte[thePayload.length + 2];
		theData[0] = (byte) Turbo2000TapeBlock.DATA_FLAG;
		System.arraycopy( thePayload, 0, theData, 1, thePayload.length );
		encode( theData );
	}

	@Override
	public void close() throws IOException {
		_encoder.close();
	}

	/**
	 * The last byte is still zero here, so the XOR written there makes the block's XOR zero.
	 */
	private void encode( byte[] aBlock ) throws IOException {
		aBlock[aBlock.length - 1] = (byte) Turbo2000TapeBlock.xor( aBlock );
		_encoder.encode( aBlock, BinaryPwmMetrics.BitOrder.MSB_FIRST, false );
	}

	private void writeWord( byte[] aBytes, int aOffset, int aValue ) {
		aBytes[aOffset] = (byte) aValue;
		aBytes[aOffset + 1] = (byte) ( aValue >> 8 );
	}
}
