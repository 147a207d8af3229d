package org.zalmerel.modem.ext.c64;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.ChannelSelector;

/**
 * Encodes a C64 KERNAL tape load file into audible PWM tape blocks.
 */
public final class C64RomTapeEncoder implements AutoCloseable {

	/** Nominal pilot pulses before the header block. */
	public static final int DEFAULT_HEADER_PILOT_PULSES = 27_136;

	/** Nominal pilot pulses before the payload block. */
	public static final int DEFAULT_DATA_PILOT_PULSES = 5_376;

	/** Pilot pulses between the two copies within one block. */
	public static final int DEFAULT_INTER_COPY_PULSES = 80;

	private final C64RomTapePulseEncoder _encoder;
	private final int _headerPilotPulses;
	private final int _dataPilotPulses;
	private final int _interCopyPulses;

	/**
	 * Creates an encoder with default ROM-compatible metrics and pilot durations.
	 *
	 * @param aSampleRate The signed 16-bit PCM output sample rate.
	 * @param aChannelSelector The populated zero-based interleaved slot.
	 * @param aShortsSource Receives encoded PCM frames while the stream is open.
	 */
	@SuppressWarnings("resource")
	public C64RomTapeEncoder( final int aSampleRate, final ChannelSelector aChannelSelector, final ShortsSource aShortsSource ) {
		this( C64TapeMode.ROM_PAL.getRomMetrics().orElseThrow(), aSampleRate, aChannelSelector, aShortsSource, DEFAULT_HEADER_PILOT_PULSES, DEFAULT_DATA_PILOT_PULSES, DEFAULT_INTER_COPY_PULSES );
	}

	/**
	 * Creates an encoder with explicit metrics and pilot durations.
	 *
	 * @param aMetrics Pulse metrics used by both tape copies.
	 * @param aSampleRate The signed 16-bit PCM output sample rate.
	 * @param aChannelSelector The populated zero-based interleaved slot.
	 * @param aShortsSource Receives encoded PCM frames while the stream is open.
	 * @param aHeaderPilotPulses Number of pilot pulses before the tape
	 *        header.
	 * @param aDataPilotPulses Number of short pilot pulses before
	 *        payload data.
	 * @param aInterCopyPulses Number of pilot pulses between copies.
	 */
	@SuppressWarnings("resource")
	public C64RomTapeEncoder( final C64RomTapeMetrics aMetrics, int aSampleRate, final ChannelSelector aChannelSelector, final ShortsSource aShortsSource, final int aHeaderPilotPulses, final int aDataPilotPulses, final int aInterCopyPulses ) {
		// The inter-copy gap must also meet the decoder's 32-pulse minimum, because the decoder
		// reacquires the pilot before the second copy.
		if ( aHeaderPilotPulses < C64RomTapeDecoder.DEFAULT_MINIMUM_PILOT_PULSES || aDataPilotPulses < C64RomTapeDecoder.DEFAULT_MINIMUM_PILOT_PULSES || aInterCopyPulses < C64RomTapeDecoder.DEFAULT_MINIMUM_PILOT_PULSES ) {
			throw new IllegalArgumentException( "The encoded pilots must satisfy the decoder acquisition minimum." );
		}
		_encoder = new C64RomTapePulseEncoder( aMetrics, aSampleRate, aChannelSelector, aShortsSource );
		_headerPilotPulses = aHeaderPilotPulses;
		_dataPilotPulses = aDataPilotPulses;
		_interCopyPulses = aInterCopyPulses;
	}

	/**
	 * Writes one load file as a header block followed by a data block.
	 *
	 * @param aFile The load file to be encoded.
	 *
	 * @throws IOException When the PCM sink cannot accept an encoded frame.
	 */
	public void encode( final C64RomTapeFile aFile ) throws IOException {

		final var theFile = Objects.requireNonNull( aFile, "The C64 tape file must not be null." );
		// The header block is written before the payload block, and both use the same inter-copy
		// pilot count.
		_encoder.encode( toHeader( theFile ), _headerPilotPulses, _interCopyPulses );
		_encoder.encode( theFile.getPayload(), _dataPilotPulses, _interCopyPulses );
	}

	/**
	 * Returns the pulse metrics used for generation.
	 *
	 * @return The metrics.
	 */
	public C64RomTapeConfiguration getMetrics() {
		return _encoder.getMetrics();
	}

	/**
	 * Closes the underlying pulse encoder.
	 *
	 * @throws IOException When the underlying pulse encoder cannot be closed.
	 */
	@Override
	public void close() throws IOException {
		_encoder.close();
	}

	private byte[] toHeader( final C64RomTapeFile aFile ) {
		// A 192-byte header. Byte 0 is the file type, bytes 1 to 4 are the start and end
		// addresses, and bytes 5 to 20 are the name. All remaining bytes stay spaces.
		final var theHeader = new byte[C64RomTapeFile.HEADER_LENGTH];
		Arrays.fill( theHeader, ( byte ) ' ' );
		theHeader[0] = ( byte ) aFile.getFileType().getValue();
		writeUnsignedShort( theHeader, 1, aFile.getLoadAddress() );
		// The end address is the start plus the payload length. For example, 0x0801 plus 100 bytes
		// gives 0x0865. Sums above 0xFFFF keep only their low 16 bits.
		writeUnsignedShort( theHeader, 3, aFile.getLoadAddress() + aFile.getPayload().length );
		// Exactly 16 name bytes are copied. A shorter array throws, and extra bytes are ignored.
		System.arraycopy( aFile.getNameBytes(), 0, theHeader, 5, C64RomTapeFile.NAME_LENGTH );
		return theHeader;
	}

	private void writeUnsignedShort( final byte[] aBytes, final int aOffset, final int aValue ) {
		// Little-endian order: 0x0801 is stored as 0x01 followed by 0x08.
		aBytes[aOffset] = ( byte ) aValue;
		aBytes[aOffset + 1] = ( byte ) ( aValue >> 8 );
	}
}
