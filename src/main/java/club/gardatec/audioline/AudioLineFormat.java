/*
 * Sorts each audio line format into one of three families and builds the matching codec. FSK and
 * PWM are byte-stream modems, the Atari and C64 entries are tape formats, and MORSE belongs to
 * neither family. Callers should test isByteStream or isTape first, because the factory methods
 * and tape-mode mappings throw IllegalStateException for a format outside their family.
 */
package club.gardatec.audioline;

import java.io.IOException;

import org.zalmerel.io.ShortsReceiver;
import org.zalmerel.io.ShortsSource;
import org.zalmerel.modem.BytesModemDecoder;
import org.zalmerel.modem.BytesModemEncoder;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.FskModemDecoder;
import org.zalmerel.modem.FskModemEncoder;
import org.zalmerel.modem.PwmModemDecoder;
import org.zalmerel.modem.PwmModemEncoder;
import org.zalmerel.modem.TapeCodec;
import org.zalmerel.modem.ext.atari.AtariTapeCodec;
import org.zalmerel.modem.ext.atari.AtariTapeConfiguration;
import org.zalmerel.modem.ext.atari.AtariTapeMode;
import org.zalmerel.modem.ext.c64.C64TapeCodec;
import org.zalmerel.modem.ext.c64.C64TapeConfiguration;
import org.zalmerel.modem.ext.c64.C64TapeMode;

/**
 * Audio line data formats.
 */
public enum AudioLineFormat {

	FSK, PWM, MORSE, ATARI_FSK, ATARI_TURBO_2000, ATARI_SUPER_TURBO, C64_ROM_PAL, C64_ROM_NTSC, C64_TURBO_TAPE_64, C64_NOVALOAD_SPECIAL;

	/**
	 * True only for FSK and PWM, the two formats that createBytesEncoder and createBytesDecoder
	 * accept.
	 */
	public boolean isByteStream() {
		return this == FSK || this == PWM;
	}

	/**
	 * Covers the three Atari and four C64 entries; MORSE is false here and in isByteStream.
	 */
	public boolean isTape() {
		return isAtari() || isC64();
	}

	public boolean isMorse() {
		return this == MORSE;
	}

	/**
	 * The encoder takes its sample rate and channel layout from the settings themselves. The
	 * decoder below takes them from its arguments, so it can follow the shape of the stream
	 * actually received.
	 */
	public BytesModemEncoder createBytesEncoder(AudioLineSettings aSettings, ShortsSource aShortsSource) throws IOException {
		return switch (this) {
		case FSK -> new FskModemEncoder(aSettings.toFskModemMetrics(), aShortsSource);
		case PWM -> new PwmModemEncoder(aSettings.toPwmModemMetrics(), aShortsSource);
		default -> throw new IllegalStateException("Audio line format <" + this + "> is not a byte-stream modem format.");
		};
	}

	public BytesModemDecoder createBytesDecoder(AudioLineSettings aSettings, ShortsReceiver aShortsReceiver, int aSampleRate, ChannelSelector aChannelSelector) throws IOException {
		return switch (this) {
		case FSK -> new FskModemDecoder(aSettings.toFskModemMetrics(aSampleRate, aChannelSelector), aShortsReceiver);
		case PWM -> new PwmModemDecoder(aSettings.toPwmModemMetrics(aSampleRate, aChannelSelector), aShortsReceiver);
		default -> throw new IllegalStateException("Audio line format <" + this + "> is not a byte-stream modem format.");
		};
	}

	/**
	 * Uses only the sample rate and channel selector, never AudioLineSettings. The family test
	 * picks the codec and toAtariTapeMode or toC64TapeMode picks its mode; for example,
	 * C64_ROM_NTSC builds a C64TapeCodec in ROM_NTSC mode.
	 */
	public TapeCodec<?, ?, ?, ?> createTapeCodec(int aSampleRate, ChannelSelector aChannelSelector) {
		if (isAtari()) {
			return new AtariTapeCodec(
					AtariTapeConfiguration.builder(toAtariTapeMode()).withSampleRate(aSampleRate).withChannelSelector(aChannelSelector).build());
		}
		if (isC64()) {
			return new C64TapeCodec(C64TapeConfiguration.builder(toC64TapeMode()).withSampleRate(aSampleRate).withChannelSelector(aChannelSelector).build());
		}
		throw new IllegalStateException("Audio line format <" + this + "> is not a tape format.");
	}

	public boolean isAtari() {
		return switch (this) {
		case ATARI_FSK, ATARI_TURBO_2000, ATARI_SUPER_TURBO -> true;

		default -> false;
		};
	}

	public boolean isC64() {
		return switch (this) {
		case C64_ROM_PAL, C64_ROM_NTSC, C64_TURBO_TAPE_64, C64_NOVALOAD_SPECIAL -> true;

		default -> false;
		};
	}

	/**
	 * Only the three entries that isAtari accepts map to a mode, and ATARI_TURBO_2000 maps to
	 * TURBO_2000 without the prefix; any other format throws.
	 */
	public AtariTapeMode toAtariTapeMode() {
		return switch (this) {
		case ATARI_FSK -> AtariTapeMode.ATARI_FSK;
		case ATARI_TURBO_2000 -> AtariTapeMode.TURBO_2000;
		case ATARI_SUPER_TURBO -> AtariTapeMode.ATARI_SUPER_TURBO;
		default -> throw new IllegalStateException("Audio line format <" + this + "> is not an Atari tape format.");
		};
	}

	/**
	 * Each of the four entries that isC64 accepts maps to the C64TapeMode of the same name minus
	 * the C64_ prefix; any other format throws.
	 */
	public C64TapeMode toC64TapeMode() {
		return switch (this) {
		case C64_ROM_PAL -> C64TapeMode.ROM_PAL;
		case C64_ROM_NTSC -> C64TapeMode.ROM_NTSC;
		case C64_TURBO_TAPE_64 -> C64TapeMode.TURBO_TAPE_64;
		case C64_NOVALOAD_SPECIAL -> C64TapeMode.NOVALOAD_SPECIAL;
		default -> throw new IllegalStateException("Audio line format <" + this + "> is not a Commodore 64 tape format.");
		};
	}
}
