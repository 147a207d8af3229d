/*
 * Turns host bytes into tape audio and tape audio back into host bytes, using an Atari codec for
 * Atari formats and a C64 codec for every other non-byte-stream format. Sending builds a codec
 * from the format, sample rate and channel selector, converts the bytes into a tape file and
 * encodes it into the given shorts source. Receiving works through a Receiver: feed it sample
 * chunks with receive, call finish to flush the decoder and get each assembled file's host bytes,
 * then close it to release the decoder.
 */
package club.gardatec.audioline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.TapeBlock;
import org.zalmerel.modem.TapeCodec;
import org.zalmerel.modem.TapeDecoder;
import org.zalmerel.modem.TapeEncoder;
import org.zalmerel.modem.TapeFile;
import org.zalmerel.modem.TapeFileAssembler;
import org.zalmerel.modem.TapeMetrics;
import org.zalmerel.modem.ext.atari.AtariTapeCodec;
import org.zalmerel.modem.ext.atari.AtariTapeConfiguration;
import org.zalmerel.modem.ext.c64.C64TapeCodec;
import org.zalmerel.modem.ext.c64.C64TapeConfiguration;

final class TapeTransfer {

	/**
	 * Calls to receive must come before finish, since receive throws IllegalStateException once
	 * finish has run.
	 */
	interface Receiver extends AutoCloseable {

		void receive( short[] aSamples ) throws IOException;

		List<byte[]> finish() throws IOException;

		int getBlockCount();

		int getFileCount();

		@Override
		void close() throws IOException;

	}

	/**
	 * Passes each block the decoder emits to the assembler and keeps every completed file in
	 * arrival order, so files from all chunks build up across receive calls.
	 */
	private static final class ReceiverImpl<M, B extends TapeBlock<M>, F extends TapeFile<M>> implements Receiver {

		private final TapeDecoder<M, B, F> _decoder;
		private final TapeFileAssembler<M, B, F> _assembler;
		private final List<F> _files = new ArrayList<>();
		/**
		 * Counts every decoded block, whether or not it completes a file, so it can exceed the
		 * file count.
		 */
		private int _blockCount;
		private boolean _isFinished;

		private ReceiverImpl( TapeDecoder<M, B, F> aDecoder ) {
			_decoder = Objects.requireNonNull( aDecoder, "The tape decoder must not be null." );
			_assembler = _decoder.createFileAssembler();
		}

		@Override
		public void receive( short[] aSamples ) throws IOException {
			if ( _isFinished ) {
				throw new IllegalStateException( "The tape input has already been finished." );
			}
			// The callback can fire zero or more times per chunk, depending on how many blocks the
			// decoder completes.
			_decoder.decode( aSamples, this::accept );
		}

		@Override
		public List<byte[]> finish() throws IOException {
			// Flushes decoder and assembler only once; later calls return the files collected so far.
			if ( !_isFinished ) {
				_decoder.finish( this::accept );
				// The assembler may still hold a partial file at end of input; it is added only if
				// finish yields one.
				_assembler.finish().ifPresent( _files::add );
				_isFinished = true;
			}
			// Host bytes are rebuilt on each call, so a second finish returns a new list built
			// from the same files.
			return _files.stream().map( TapeFile::toHostBytes ).toList();
		}

		@Override
		public int getBlockCount() {
			return _blockCount;
		}

		@Override
		public int getFileCount() {
			return _files.size();
		}

		@Override
		public void close() throws IOException {
			// Only the decoder is closed; the finished flag stays as it is.
			_decoder.close();
		}

		private void accept( B aBlock ) {
			_blockCount++;
			_assembler.accept( aBlock ).ifPresent( _files::add );
		}
	}

	private TapeTransfer() {}

	static void transmit( AudioLineFormat aFormat, byte[] aHostBytes, int aSampleRate, ChannelSelector aChannelSelector, ShortsSource aShortsSource ) throws IOException {
		Objects.requireNonNull( aFormat, "The audio line format must not be null." );
		Objects.requireNonNull( aHostBytes, "The tape input bytes must not be null." );
		// Both entry points reject byte-stream formats before building any codec.
		if ( aFormat.isByteStream() ) {
			throw new IllegalArgumentException( "Byte-stream modem format <" + aFormat + "> is not a tape format." );
		}
		TapeCodec<?, ?, ?, ?> theCodec;
		if ( aFormat.isAtari() ) {
			theCodec = new AtariTapeCodec( AtariTapeConfiguration.builder( aFormat.toAtariTapeMode() ).withSampleRate( aSampleRate ).withChannelSelector( aChannelSelector ).build() );
		}
		else {
			// Any tape format that is not Atari falls through to the C64 codec.
			theCodec = new C64TapeCodec( C64TapeConfiguration.builder( aFormat.toC64TapeMode() ).withSampleRate( aSampleRate ).withChannelSelector( aChannelSelector ).build() );
		}
		transmit( theCodec, aHostBytes, aShortsSource );
	}

	static Receiver createReceiver( AudioLineFormat aFormat, int aSampleRate, ChannelSelector aChannelSelector ) {
		Objects.requireNonNull( aFormat, "The audio line format must not be null." );
		if ( aFormat.isByteStream() ) {
			throw new IllegalArgumentException( "Byte-stream modem format <" + aFormat + "> is not a tape format." );
		}
		if ( aFormat.isAtari() ) {
			AtariTapeCodec theCodec = new AtariTapeCodec( AtariTapeConfiguration.builder( aFormat.toAtariTapeMode() ).withSampleRate( aSampleRate ).withChannelSelector( aChannelSelector ).build() );
			return new ReceiverImpl<>( theCodec.createDecoder() );
		}
		C64TapeCodec theCodec = new C64TapeCodec( C64TapeConfiguration.builder( aFormat.toC64TapeMode() ).withSampleRate( aSampleRate ).withChannelSelector( aChannelSelector ).build() );
		return new ReceiverImpl<>( theCodec.createDecoder() );
	}

	// Binds the codec's type parameters so file and encoder types line up.
	private static <M, B extends TapeBlock<M>, F extends TapeFile<M>, C extends TapeMetrics<M>> void transmit( TapeCodec<M, B, F, C> aCodec, byte[] aHostBytes, ShortsSource aShortsSource ) throws IOException {
		// The bytes are converted before the encoder opens, so a conversion failure writes nothing
		// to the shorts source.
		F theFile = aCodec.fromHostBytes( aHostBytes );
		// Try-with-resources closes the encoder even when encode throws.
		try ( TapeEncoder<M, F> theEncoder = aCodec.createEncoder( aShortsSource ) ) {
			theEncoder.encode( theFile );
		}
	}
}
