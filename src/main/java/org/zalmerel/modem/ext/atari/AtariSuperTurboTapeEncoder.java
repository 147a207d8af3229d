/*
 * Turns an Atari Super Turbo file into pulses through one turbo pulse encoder. encode first writes
 * a header block built by toHeader, then one LSB-first block per segment payload in list order.
 * The header packs the segment count, each segment's start address and length, the name,
 * per-segment checksums and a final checksum over the header itself.
 */
package org.zalmerel.modem.ext.atari;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.ChannelSelector;

/**
 * Encodes an {@link AtariSuperTurboTapeFile} as a 256-byte header block
 * followed by one LSB-first data block per segment.
 */
public final class AtariSuperTurboTapeEncoder implements AutoCloseable {

	/**
	 * The default number of pilot pulses.
	 */
	public static final int DEFAULT_PILOT_PULSES = 4096;

	private final AtariTurboPulseEncoder _encoder;

	public AtariSuperTurboTapeEncoder( int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource ) {
		// The mode must supply turbo metrics; orElseThrow throws NoSuchElementException when it
		// has none.
		this( AtariTapeMode.ATARI_SUPER_TURBO.getTurboMetrics().orElseThrow(), aSampleRate, aChannelSelector, aShortsSource, DEFAULT_PILOT_PULSES );
	}

	public AtariSuperTurboTapeEncoder( AtariTurboTapeMetrics aMetrics, int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource, int aPilotPulses ) {
		Objects.requireNonNull( aMetrics, "The Atari Super Turbo metrics must not be null." );
		// Metrics that are not LSB-first or that lack a stop pulse are rejected before any pulse
		// encoder is created.
		if ( aMetrics.getBitOrder() != BinaryPwmMetrics.BitOrder.LSB_FIRST || aMetrics.getStopPulse().isEmpty() ) {
			throw new IllegalArgumentException( "Atari Super Turbo requires LSB-first bytes and a stop pulse." );
		}
		_encoder = new AtariTurboPulseEncoder( aMetrics, aSampleRate, aChannelSelector, aShortsSource, aPilotPulses, 1024 );
	}

	public void encode( AtariSuperTurboTapeFile aFile ) throws IOException {
		final AtariSuperTurboTapeFile theFile = Objects.requireNonNull( aFile, "The Atari Super Turbo file must not be null." );
		// The header block carries 256 data bytes:
		_encoder.encode( toHeader( theFile ), BinaryPwmMetrics.BitOrder.LSB_FIRST, true );
		for ( AtariExecutableSegment eSegment : theFile.getSegments() ) {
			_encoder.encode( eSegment.getPayload(), BinaryPwmMetrics.BitOrder.LSB_FIRST, true );
		}
	}

	public AtariTurboTapeConfiguration getMetrics() {
		return _encoder.getMetrics();
	}

	@Override
	public void close() throws IOException {
		_encoder.close();
	}

	private byte[] toHeader( AtariSuperTurboTapeFile aFile ) {
		final byte[] theHeader = new byte[AtariSuperTurboTapeBlock.HEADER_LENGTH];
		final List<AtariExecutableSegment> theSegments = aFile.getSegments();
		// Layout: byte 0 holds the count, each segment takes four bytes from offset 2, the name
		// fills 180 to 199, payload checksums start at 201 and the header checksum is the last
		// byte; at the file's limit of 44 segments the last entry (i = 43) ends at byte 177 and
		// its checksum sits at 244.
		theHeader[0] = (byte) theSegments.size();
		for ( int i = 0; i < theSegments.size(); i++ ) {
			final AtariExecutableSegment theSegment = theSegments.get( i );
			writeUnsignedShort( theHeader, 2 + ( i * 4 ), theSegment.getStartAddress() );
			writeUnsignedShort( theHeader, 4 + ( i * 4 ), theSegment.getLength() );
			theHeader[201 + i] = (byte) xor( theSegment.getPayload() );
		}
		System.arraycopy( aFile.getNameBytes(), 0, theHeader, 180, AtariSuperTurboTapeFile.NAME_LENGTH );
		// This is computed while the last byte is still zero, so XOR over the whole finished
		// header comes to zero.
		theHeader[theHeader.length - 1] = (byte) xor( theHeader );
		return theHeader;
	}

	private int xor( byte[] aBytes ) {
		int theChecksum = 0;
		for ( byte eByte : aBytes ) {
			// Masking keeps each value in 0 to 255, e.g. 0x12 then 0x34 gives 0x26.
			theChecksum ^= eByte & 0xFF;
		}
		return theChecksum;
	}

	private void writeUnsignedShort( byte[] aBytes, int aOffset, int aValue ) {
		// Little-endian, keeping only the low 16 bits: 0x2000 becomes 0x00 at aOffset and 0x20
		// after it.
		aBytes[aOffset] = (byte) aValue;
		aBytes[aOffset + 1] = (byte) ( aValue >> 8 );
	}
}
