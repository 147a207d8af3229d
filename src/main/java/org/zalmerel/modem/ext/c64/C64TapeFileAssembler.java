/*
 * Groups the decoded blocks of one fixed C64 tape mode into whole tape files, one block at a time.
 * Each accept call checks the block and passes it to the rule for its mode. That rule adds the
 * block to a shared pending list and returns a file once the list forms a complete set: four ROM
 * blocks, a Turbo Tape header followed by its data, or a run of Novaload pages with consecutive
 * numbers. Once finish has run, accept throws, and only Novaload turns leftover blocks into a
 * file.
 */
package org.zalmerel.modem.ext.c64;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeFile;
import org.zalmerel.modem.TapeFileAssembler;

/**
 * Assembles validated Commodore 64 tape blocks into complete tape files.
 */
public final class C64TapeFileAssembler implements TapeFileAssembler<C64TapeMode, C64TapeBlock, TapeFile<C64TapeMode>> {

	private final C64TapeMode _tapeMode;
	/**
	 * Blocks of the file in progress. It holds only ROM blocks in ROM modes and only fastloader
	 * blocks otherwise, which the casts in acceptRomBlock and toFastloadBlocks rely on.
	 */
	private final List<C64TapeBlock> _blocks = new ArrayList<>();
	private boolean _isFinished;

	/**
	 * Creates an assembler for a C64 tape mode.
	 *
	 * @param aTapeMode The required C64 tape mode.
	 */
	public C64TapeFileAssembler( C64TapeMode aTapeMode ) {
		_tapeMode = Objects.requireNonNull( aTapeMode, "The C64 tape mode must not be null." );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<TapeFile<C64TapeMode>> accept( C64TapeBlock aBlock ) {
		if ( _isFinished ) {
			throw new IllegalStateException( "The C64 tape block input has already been finished." );
		}
		final C64TapeBlock theBlock = Objects.requireNonNull( aBlock, "The C64 tape block must not be null." );
		if ( theBlock.getTapeMode() != _tapeMode ) {
			throw new IllegalArgumentException( "C64 tape block mode <" + theBlock.getTapeMode() + "> differs from assembler mode <" + _tapeMode + ">." );
		}
		// The switch expression has no default, so adding a mode constant fails compilation here
		// until that mode gets its own rule.
		return switch ( _tapeMode ) {
			case ROM_PAL, ROM_NTSC -> acceptRomBlock( theBlock );
			case TURBO_TAPE_64 -> acceptTurboBlock( theBlock );
			case NOVALOAD_SPECIAL -> acceptNovaloadBlock( theBlock );
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<TapeFile<C64TapeMode>> finish() {
		// Repeated calls return empty and change no state.
		if ( _isFinished ) {
			return Optional.empty();
		}
		_isFinished = true;
		if ( _blocks.isEmpty() ) {
			return Optional.empty();
		}
		// A Novaload run ends on an END block or a page gap, so pages still pending at end of
		// input form the last file. If fromBlocks rejects that run, the result is empty.
		if ( _tapeMode == C64TapeMode.NOVALOAD_SPECIAL ) {
			final List<C64FastloadTapeBlock> theBlocks = toFastloadBlocks();
			_blocks.clear();
			try {
				return Optional.of( C64FastloadTapeFile.fromBlocks( theBlocks ) );
			}
			catch ( IllegalArgumentException e ) {
				return Optional.empty();
			}
		}
		// Incomplete ROM sequences and Turbo Tape headers without data are discarded:
		_blocks.clear();
		return Optional.empty();
	}

	/**
	 * Returns the C64 tape mode of this assembler.
	 *
	 * @return The C64 tape mode.
	 */
	public C64TapeMode getTapeMode() {
		return _tapeMode;
	}

	private Optional<TapeFile<C64TapeMode>> acceptRomBlock( C64TapeBlock aBlock ) {
		if ( aBlock instanceof C64RomTapeBlock theBlock ) {
			_blocks.add( theBlock );
			// Blocks one to three just wait. The list is cleared before fromBlocks, so a rejected
			// group of four is dropped and the next block starts a new group.
			if ( _blocks.size() < 4 ) {
				return Optional.empty();
			}
			final List<C64RomTapeBlock> theBlocks = _blocks.stream().map( C64RomTapeBlock.class::cast ).toList();
			_blocks.clear();
			try {
				return Optional.of( C64RomTapeFile.fromBlocks( theBlocks ) );
			}
			catch ( IllegalArgumentException e ) {
				return Optional.empty();
			}
		}
		throw new IllegalArgumentException( "A C64 ROM mode requires ROM tape blocks." );
	}

	private Optional<TapeFile<C64TapeMode>> acceptTurboBlock( C64TapeBlock aBlock ) {
		if ( aBlock instanceof C64FastloadTapeBlock theBlock ) {
			if ( !theBlock.isValid() ) {
				_blocks.clear();
				return Optional.empty();
			}
			// A header always starts a new pair, replacing any header still waiting for its data.
			if ( theBlock.getKind() == TapeBlockKind.HEADER ) {
				_blocks.clear();
				_blocks.add( theBlock );
				return Optional.empty();
			}
			// A data block with no header before it, or a valid block of another kind, is ignored
			// and leaves any pending header in place.
			if ( _blocks.isEmpty() || ( theBlock.getKind() != TapeBlockKind.DATA ) ) {
				return Optional.empty();
			}
			_blocks.add( theBlock );
			final List<C64FastloadTapeBlock> theBlocks = toFastloadBlocks();
			_blocks.clear();
			try {
				return Optional.of( C64FastloadTapeFile.fromBlocks( theBlocks ) );
			}
			catch ( IllegalArgumentException e ) {
				return Optional.empty();
			}
		}
		throw new IllegalArgumentException( "Turbo Tape file assembly requires fastloader blocks." );
	}

	private Optional<TapeFile<C64TapeMode>> acceptNovaloadBlock( C64TapeBlock aBlock ) {
		if ( aBlock instanceof C64FastloadTapeBlock theBlock ) {
			if ( !theBlock.isValid() ) {
				_blocks.clear();
				return Optional.empty();
			}
			if ( ( theBlock.getKind() != TapeBlockKind.DATA ) && ( theBlock.getKind() != TapeBlockKind.END ) ) {
				return Optional.empty();
			}
			if ( theBlock.getKind() == TapeBlockKind.END ) {
				if ( _blocks.isEmpty() ) {
					return Optional.empty();
				}
				final C64FastloadTapeFile theFile = C64FastloadTapeFile.fromBlocks( toFastloadBlocks() );
				_blocks.clear();
				return Optional.of( theFile );
			}
			C64FastloadTapeFile theCompletedFile = null;
			if ( !_blocks.isEmpty() ) {
				final C64FastloadTapeBlock thePrevious = (C64FastloadTapeBlock) _blocks.getLast();
				// Page numbers must rise by one. For example, pending pages 3, 4 and 5 followed by
				// page 9 return a file of pages 3 to 5 and leave page 9 pending.
				if ( theBlock.getPage().orElseThrow() != ( thePrevious.getPage().orElseThrow() + 1 ) ) {
					theCompletedFile = C64FastloadTapeFile.fromBlocks( toFastloadBlocks() );
					_blocks.clear();
				}
			}
			_blocks.add( theBlock );
			return Optional.ofNullable( theCompletedFile );
		}
		throw new IllegalArgumentException( "Novaload file assembly requires fastloader blocks." );
	}

	private List<C64FastloadTapeBlock> toFastloadBlocks() {
		return _blocks.stream().map( C64FastloadTapeBlock.class::cast ).toList();
	}
}
