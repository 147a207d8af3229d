package org.zalmerel.modem;

import java.io.IOException;

import org.zalmerel.io.ShortsSource;

/**
 * Converts host files to tape files of one tape mode and creates their encoders and decoders.
 *
 * @param <M> The tape mode.
 * @param <B> The tape block.
 * @param <F> The tape file.
 * @param <C> The tape metrics.
 */
public interface TapeCodec<M, B extends TapeBlock<M>, F extends TapeFile<M>, C extends TapeMetrics<M>> {

	C getConfiguration();

	F fromHostBytes( byte[] aBytes );

	TapeDecoder<M, B, F> createDecoder();

	TapeEncoder<M, F> createEncoder( ShortsSource aShortsSource );

	/**
	 * Writes one host file, such as a PRG or XEX file, to tape.
	 */
	default void encodeHostBytes( byte[] aBytes, ShortsSource aShortsSource ) throws IOException {
		final F theFile = fromHostBytes( aBytes );
		// The encoder is closed even when encoding throws.
		try ( TapeEncoder<M, F> theEncoder = createEncoder( aShortsSource ) ) {
			theEncoder.encode( theFile );
		}
	}

	default TapeRecordingDecoder<M, B, F> createRecordingDecoder() {
		return new TapeRecordingDecoder<>( createDecoder() );
	}
}
