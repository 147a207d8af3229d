package org.zalmerel.modem.ext.atari;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An Atari binary load file (XEX): the header FF FF, then segments of start and end address
 * (little-endian, the end inclusive) and their bytes. A segment at 02E0 sets the run address.
 */
public final class AtariExecutable {

	private final List<AtariExecutableSegment> _segments;

	public AtariExecutable( List<AtariExecutableSegment> aSegments ) {
		_segments = List.copyOf( Objects.requireNonNull( aSegments, "The Atari executable segments must not be null." ) );
	}

	public List<AtariExecutableSegment> getSegments() {
		return _segments;
	}

	/**
	 * Writes the header once, before the first segment.
	 */
	public byte[] toBytes() {
		final ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		theBytes.write( 0xFF );
		theBytes.write( 0xFF );
		for ( AtariExecutableSegment eSegment : _segments ) {
			final int theEnd = eSegment.getStartAddress() + eSegment.getLength() - 1;
			theBytes.write( eSegment.getStartAddress() );
			theBytes.write( eSegment.getStartAddress() >> 8 );
			theBytes.write( theEnd );
			theBytes.write( theEnd >> 8 );
			theBytes.writeBytes( eSegment.getPayload() );
		}
		return theBytes.toByteArray();
	}

	/**
	 * Parses an XEX file. It must start with FF FF and hold at least one whole segment; FF FF may
	 * be repeated before any later segment.
	 */
	public static AtariExecutable fromBytes( byte[] aBytes ) {
		Objects.requireNonNull( aBytes, "The Atari executable bytes must not be null." );
		if ( aBytes.length < 2 || toWord( aBytes, 0 ) != 0xFFFF ) {
			throw new IllegalArgumentException( "An Atari executable must start with the binary load header FF FF." );
		}
		final List<AtariExecutableSegment> theSegments = new ArrayList<>();
		int theOffset = 2;
		while ( theOffset < aBytes.length ) {
			if ( theOffset + 2 <= aBytes.length && toWord( aBytes, theOffset ) == 0xFFFF ) {
				theOffset += 2;
				continue;
			}
			if ( theOffset + 4 > aBytes.length ) {
				throw new IllegalArgumentException( "The Atari executable ends within a segment header." );
			}
			final int theStart = toWord( aBytes, theOffset );
			final int theEnd = toWord( aBytes, theOffset + 2 );
			// The end address is inclusive, so a one-byte segment has equal addresses.
			if ( theEnd < theStart || theOffset + 4 + theEnd - theStart + 1 > aBytes.length ) {
				throw new IllegalArgumentException( "The Atari executable segment at offset <" + theOffset + "> is reversed or truncated." );
			}
			theSegments.add( new AtariExecutableSegment( theStart, Arrays.copyOfRange( aBytes, theOffset + 4, theOffset + 5 + theEnd - theStart ) ) );
			theOffset += 5 + theEnd - theStart;
		}
		if ( theSegments.isEmpty() ) {
			throw new IllegalArgumentException( "The Atari executable holds no segment." );
		}
		return new AtariExecutable( theSegments );
	}

	/**
	 * Reads a little-endian 16-bit value, e.g. E0 02 gives 0x02E0.
	 */
	static int toWord( byte[] aBytes, int aOffset ) {
		return ( aBytes[aOffset] & 0xFF ) | ( ( aBytes[aOffset + 1] & 0xFF ) << 8 );
	}
}
