package org.zalmerel.modem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Decodes a whole tape recording into host files. Decoded blocks go to the decoder's assembler,
 * and completed files are kept in the order the assembler emits them.
 *
 * @param <M> The tape mode.
 * @param <B> The tape block.
 * @param <F> The tape file.
 */
public final class TapeRecordingDecoder<M, B extends TapeBlock<M>, F extends TapeFile<M>> implements AutoCloseable {

	private final TapeDecoder<M, B, F> _decoder;
	private final TapeFileAssembler<M, B, F> _assembler;
	private final List<F> _files = new ArrayList<>();
	private int _blockCount;
	private boolean _isFinished;

	public TapeRecordingDecoder( TapeDecoder<M, B, F> aDecoder ) {
		_decoder = Objects.requireNonNull( aDecoder, "The tape decoder must not be null." );
		// The assembler comes from the decoder so its block and file types match the decoder's.
		_assembler = _decoder.createFileAssembler();
	}

	/**
	 * Decodes interleaved PCM samples, as the channel selector of the decoder expects them.
	 */
	public void decode( short[] aSamples ) throws IOException {
		if ( _isFinished ) {
			throw new IllegalStateException( "The tape input has already been finished." );
		}
		_decoder.decode( aSamples, this::accept );
	}

	/**
	 * Ends the recording; later calls return the same files.
	 * 
	 * @return The host bytes of every complete file.
	 */
	public List<byte[]> finishHostBytes() throws IOException {
		if ( !_isFinished ) {
			// The decoder goes first, so blocks it still holds reach the assembler before that
			// emits its last file.
			_decoder.finish( this::accept );
			_assembler.finish().ifPresent( _files::add );
			_isFinished = true;
		}
		return _files.stream().map( TapeFile::toHostBytes ).toList();
	}

	/**
	 * @return Every decoded block, also those that complete no file.
	 */
	public int getBlockCount() {
		return _blockCount;
	}

	public int getFileCount() {
		return _files.size();
	}

	/**
	 * Closing does not finish, so a file still pending in the assembler is dropped.
	 */
	@Override
	public void close() throws IOException {
		_decoder.close();
	}

	private void accept( B aBlock ) {
		_blockCount++;
		_assembler.accept( aBlock ).ifPresent( _files::add );
	}
}
