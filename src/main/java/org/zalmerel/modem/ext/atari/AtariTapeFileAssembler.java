package org.zalmerel.modem.ext.atari;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.zalmerel.modem.TapeBlockKind;
import org.zalmerel.modem.TapeFile;
import org.zalmerel.modem.TapeFileAssembler;

/**
 * Assembles Atari tape blocks into files. An invalid block drops the file it belongs to, and only
 * files that become an executable are emitted.
 */
public final class AtariTapeFileAssembler implements TapeFileAssembler<AtariTapeMode, AtariTapeBlock, TapeFile<AtariTapeMode>> {

	private final AtariTapeMode _tapeMode;
	private final List<AtariTapeBlock> _blocks = new ArrayList<>();
	/**
	 * Atari FSK records carry no file header, so after an invalid record the rest of its file is
	 * skipped up to the end record.
	 */
	private boolean _isDropping;
	private boolean _isFinished;

	public AtariTapeFileAssembler( AtariTapeMode aTapeMode ) {
		_tapeMode = Objects.requireNonNull( aTapeMode, "The Atari tape mode must not be null." );
	}

	@Override
	public Optional<TapeFile<AtariTapeMode>> accept( AtariTapeBlock aBlock ) {
		if ( _isFinished ) {
			throw new IllegalStateException( "The Atari tape block input has already been finished." );
		}
		final AtariTapeBlock theBlock = Objects.requireNonNull( aBlock, "The Atari tape block must not be null." );
		if ( theBlock.getTapeMode() != _tapeMode ) {
			throw new IllegalArgumentException( "Atari tape block mode <" + theBlock.getTapeMode() + "> differs from assembler mode <" + _tapeMode + ">." );
		}
		return switch ( theBlock ) {
		case AtariFskTapeBlock theFskBlock -> acceptFskBlock( theFskBlock );
		case Turbo2000TapeBlock theTurbo2000Block -> acceptTurbo2000Block( theTurbo2000Block );
		case AtariSuperTurboTapeBlock theSuperTurboBlock -> acceptSuperTurboBlock( theSuperTurboBlock );
		default -> throw new IllegalArgumentException( "Unsupported Atari tape block type <" + theBlock.getClass().getName() + ">." );
		};
	}

	/**
	 * No mode completes a file without its last block, so whatever is pending is dropped.
	 */
	@Override
	public Optional<TapeFile<AtariTapeMode>> finish() {
		_isFinished = true;
		_blocks.clear();
		return Optional.empty();
	}

	private Optional<TapeFile<AtariTapeMode>> acceptFskBlock( AtariFskTapeBlock aBlock ) {
		if ( aBlock.getKind() == TapeBlockKind.END ) {
			final boolean isFile = aBlock.isValid() && !_isDropping;
			_isDropping = false;
			_blocks.add( aBlock );
			final List<AtariFskTapeBlock> theBlocks = _blocks.stream().map( AtariFskTapeBlock.class::cast ).toList();
			_blocks.clear();
			return isFile ? toFile( () -> AtariFskTapeFile.fromBlocks( theBlocks ) ) : Optional.empty();
		}
		if ( !aBlock.isValid() ) {
			_blocks.clear();
			_isDropping = true;
		}
		else if ( !_isDropping ) {
			_blocks.add( aBlock );
		}
		return Optional.empty();
	}

	private Optional<TapeFile<AtariTapeMode>> acceptTurbo2000Block( Turbo2000TapeBlock aBlock ) {
		// An invalid block discards a pending header; a new header replaces it.
		if ( !aBlock.isValid() || aBlock.getKind() == TapeBlockKind.HEADER ) {
			_blocks.clear();
			if ( aBlock.isValid() ) {
				_blocks.add( aBlock );
			}
			return Optional.empty();
		}
		if ( _blocks.isEmpty() ) {
			return Optional.empty();
		}
		final Turbo2000TapeBlock theHeader = (Turbo2000TapeBlock) _blocks.getFirst();
		_blocks.clear();
		return toFile( () -> {
			final Turbo2000TapeFile theFile = Turbo2000TapeFile.fromBlocks( theHeader, aBlock );
			// A BASIC file, or a payload that is no executable, has no host form.
			theFile.toExecutable();
			return theFile;
		} );
	}

	private Optional<TapeFile<AtariTapeMode>> acceptSuperTurboBlock( AtariSuperTurboTapeBlock aBlock ) {
		if ( !aBlock.isValid() || aBlock.getKind() == TapeBlockKind.HEADER ) {
			_blocks.clear();
		}
		if ( !aBlock.isValid() || ( _blocks.isEmpty() && aBlock.getKind() != TapeBlockKind.HEADER ) ) {
			return Optional.empty();
		}
		_blocks.add( aBlock );
		if ( _blocks.size() <= ( (AtariSuperTurboTapeBlock) _blocks.getFirst() ).getSegmentCount() ) {
			return Optional.empty();
		}
		final List<AtariSuperTurboTapeBlock> theBlocks = _blocks.stream().map( AtariSuperTurboTapeBlock.class::cast ).toList();
		_blocks.clear();
		return toFile( () -> AtariSuperTurboTapeFile.fromBlocks( theBlocks ) );
	}

	/**
	 * Blocks that form no file, or no executable, are dropped instead of failing.
	 */
	private static Optional<TapeFile<AtariTapeMode>> toFile( Supplier<TapeFile<AtariTapeMode>> aFile ) {
		try {
			return Optional.of( aFile.get() );
		}
		catch ( IllegalArgumentException | IllegalStateException e ) {
			return Optional.empty();
		}
	}
}
