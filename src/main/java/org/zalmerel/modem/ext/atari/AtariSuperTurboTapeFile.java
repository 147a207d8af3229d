/*
 * Holds a twenty-byte name and one to 44 segments of at most 65535 bytes each, checked in the
 * private constructor that both the builder and fromBlocks go through. fromBlocks rebuilds a file
 * from decoded blocks checked against their header, while the builder assembles one from a name
 * and segments. The name is cloned on the way in and out and the segments sit in an unmodifiable
 * copy, so a file does not change after construction. toHostBytes produces the host format by way
 * of toExecutable.
 */
package org.zalmerel.modem.ext.atari;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeFile;

/**
 * Represents a structured Atari Super Turbo payload, containing from one to 44
 * independently addressed executable segments.
 */
public final class AtariSuperTurboTapeFile implements TapeFile<AtariTapeMode> {

	public static final int NAME_LENGTH = 20;

	private final byte[] _nameBytes;
	private final List<AtariExecutableSegment> _segments;

	private AtariSuperTurboTapeFile( byte[] aNameBytes, List<AtariExecutableSegment> aSegments ) {
		Objects.requireNonNull( aNameBytes, "The Atari Super Turbo name bytes must not be null." );
		Objects.requireNonNull( aSegments, "The Atari Super Turbo segments must not be null." );
		// At 44 segments the encoder's header entries end at byte 177, just before the name at
		// 180.
		if ( aNameBytes.length != NAME_LENGTH || aSegments.isEmpty() || aSegments.size() > 44 ) {
			throw new IllegalArgumentException( "An Atari Super Turbo file requires a twenty-byte name and one to 44 segments." );
		}
		// Copying keeps later changes to the caller's list, such as a Builder reused after build,
		// out of this file.
		final List<AtariExecutableSegment> theSegments = new ArrayList<>( aSegments.size() );
		for ( AtariExecutableSegment eSegment : aSegments ) {
			final AtariExecutableSegment theSegment = Objects.requireNonNull( eSegment, "An Atari Super Turbo segment must not be null." );
			// Longer segments would not fit the two-byte length field the encoder writes.
			if ( theSegment.getLength() > 0xFFFF ) {
				throw new IllegalArgumentException( "An Atari Super Turbo segment cannot exceed 65535 bytes." );
			}
			theSegments.add( theSegment );
		}
		_nameBytes = aNameBytes.clone();
		_segments = Collections.unmodifiableList( theSegments );
	}

	@Override
	public AtariTapeMode getTapeMode() {
		return AtariTapeMode.ATARI_SUPER_TURBO;
	}

	public byte[] getNameBytes() {
		return _nameBytes.clone();
	}

	public List<AtariExecutableSegment> getSegments() {
		return _segments;
	}

	public AtariExecutable toExecutable() {
		return new AtariExecutable( _segments );
	}

	@Override
	public byte[] toHostBytes() {
		return toExecutable().toBytes();
	}

	public static AtariSuperTurboTapeFile fromBlocks( List<AtariSuperTurboTapeBlock> aBlocks ) {
		Objects.requireNonNull( aBlocks, "The Atari Super Turbo blocks must not be null." );
		if ( aBlocks.isEmpty() ) {
			throw new IllegalArgumentException( "An Atari Super Turbo file requires a header." );
		}
		final AtariSuperTurboTapeBlock theHeader = Objects.requireNonNull( aBlocks.getFirst(), "The Atari Super Turbo header must not be null." );
		// The block count must match the header exactly: a header declaring 2 segments needs
		// exactly 3 blocks.
		if ( theHeader.getKind() != TapeBlockKind.HEADER || !theHeader.isValid() || aBlocks.size() != theHeader.getSegmentCount() + 1 ) {
			throw new IllegalArgumentException( "An Atari Super Turbo file requires one valid header and all declared segments." );
		}
		final List<AtariExecutableSegment> theSegments = new ArrayList<>( theHeader.getSegmentCount() );
		for ( int i = 0; i < theHeader.getSegmentCount(); i++ ) {
			final AtariSuperTurboTapeBlock theBlock = Objects.requireNonNull( aBlocks.get( i + 1 ), "An Atari Super Turbo segment block must not be null." );
			// Block i + 1 must be valid, carry segment index i and have the payload length the
			// header declares for segment i; the start address comes from the header alone.
			if ( theBlock.getKind() != TapeBlockKind.DATA || !theBlock.isValid() || theBlock.getSegmentIndex() != i || theBlock.getPayload().length != theHeader.getSegmentLength( i ) ) {
				throw new IllegalArgumentException( "The Atari Super Turbo segment sequence differs from its header." );
			}
			theSegments.add( new AtariExecutableSegment( theHeader.getSegmentStartAddress( i ), theBlock.getPayload() ) );
		}
		return new AtariSuperTurboTapeFile( theHeader.getNameBytes(), theSegments );
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		/**
		 * Filled with spaces in the constructor, so a builder given no name still passes the
		 * twenty-byte check.
		 */
		private byte[] _nameBytes = new byte[NAME_LENGTH];
		private final List<AtariExecutableSegment> _segments = new ArrayList<>();

		private Builder() {
			Arrays.fill( _nameBytes, (byte) ' ' );
		}

		public Builder withNameBytes( byte[] aNameBytes ) {
			// The length is not checked here; build throws IllegalArgumentException unless it is
			// twenty.
			_nameBytes = Objects.requireNonNull( aNameBytes, "The Atari Super Turbo name bytes must not be null." ).clone();
			return this;
		}

		public Builder withSegments( List<AtariExecutableSegment> aSegments ) {
			Objects.requireNonNull( aSegments, "The Atari Super Turbo segments must not be null." );
			// Replaces any segments added so far, whereas withSegment appends one.
			_segments.clear();
			_segments.addAll( aSegments );
			return this;
		}

		public Builder withExecutable( AtariExecutable aExecutable ) {
			return withSegments( Objects.requireNonNull( aExecutable, "The Atari executable must not be null." ).getSegments() );
		}

		public Builder withSegment( AtariExecutableSegment aSegment ) {
			_segments.add( Objects.requireNonNull( aSegment, "The Atari Super Turbo segment must not be null." ) );
			return this;
		}

		public AtariSuperTurboTapeFile build() {
			return new AtariSuperTurboTapeFile( _nameBytes, _segments );
		}
	}
}
