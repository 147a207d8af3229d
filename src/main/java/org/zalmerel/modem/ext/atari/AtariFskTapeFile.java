/*
 * Wraps an Atari executable as a file in the standard cassette format. toHostBytes gives the
 * executable's bytes, which the FSK encoder cuts into records, and fromBlocks rebuilds a file by
 * joining the payloads of decoded records in order.
 */
package org.zalmerel.modem.ext.atari;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Objects;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeFile;

/**
 * An Atari executable carried in standard cassette records.
 */
public final class AtariFskTapeFile implements TapeFile<AtariTapeMode> {

	private final AtariExecutable _executable;

	public AtariFskTapeFile( AtariExecutable aExecutable ) {
		_executable = Objects.requireNonNull( aExecutable, "The Atari executable must not be null." );
	}

	@Override
	public AtariTapeMode getTapeMode() {
		return AtariTapeMode.ATARI_FSK;
	}

	@Override
	public byte[] toHostBytes() {
		return _executable.toBytes();
	}

	/**
	 * Expects valid data records and the end record last; their bytes must form an executable.
	 */
	public static AtariFskTapeFile fromBlocks( List<AtariFskTapeBlock> aBlocks ) {
		Objects.requireNonNull( aBlocks, "The Atari FSK records must not be null." );
		final ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		for ( int i = 0; i < aBlocks.size(); i++ ) {
			final AtariFskTapeBlock theBlock = aBlocks.get( i );
			// The test fails when an end record comes before the last position or the last block
			// is not an end record. For example, data, end, data throws at index 1.
			if ( !theBlock.isValid() || ( theBlock.getKind() == TapeBlockKind.END ) != ( i == aBlocks.size() - 1 ) ) {
				throw new IllegalArgumentException( "An Atari FSK file requires valid data records and one end record last." );
			}
			// The end record's payload is appended like every other.
			theBytes.writeBytes( theBlock.getPayload() );
		}
		return new AtariFskTapeFile( AtariExecutable.fromBytes( theBytes.toByteArray() ) );
	}
}
