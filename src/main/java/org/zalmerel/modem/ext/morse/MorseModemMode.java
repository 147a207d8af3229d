package org.zalmerel.modem.ext.morse;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModulationFormat;

/**
 * Enumeration with Morse parameters for standard and typical speed classes.
 */
public enum MorseModemMode implements MorseModemMetrics {

	/** 12 words-per-minute mode. */
	SLOW_12_WPM( 12d ),

	/** Standard 20 words-per-minute mode. */
	STANDARD_20_WPM( 20d ),

	/** 30 words-per-minute mode. */
	FAST_30_WPM( 30d );

	/**
	 * With these dit lengths, one unit is exactly 4,410, 2,646 or 1,764 frames, so the encoder
	 * never carries a fractional frame.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final ModulationFormat MODULATION_FORMAT = ModulationFormat.SHORT;
	private static final ChannelSelector CHANNEL_SELECTOR = ChannelSelector.MONO;
	/**
	 * 700 Hz lies far below the 22,050 Hz Nyquist limit of this rate.
	 */
	private static final double TONE_FREQUENCY = 700d;
	/**
	 * The peak stays well under the 32,767 limit of signed PCM-16.
	 */
	private static final int AMPLITUDE = 16000;
	private static final int SIGNAL_THRESHOLD = 2000;
	private static final double TIMING_TOLERANCE = 0.45d;

	private final double _ditDurationMillis;

	/**
	 * This is the inverse of getWordsPerMinute: 12, 20 and 30 WPM give dits of 100, 60 and 40 ms.
	 */
	MorseModemMode( double aWordsPerMinute ) {
		_ditDurationMillis = 1_200d / aWordsPerMinute;
	}

	/**
	 * Fixed sample rate shared by every built-in Morse modem mode.
	 *
	 * @return the constant sample rate of 44,100 Hz.
	 */
	@Override
	public int getSampleRate() {
		return SAMPLE_RATE;
	}

	/** {@inheritDoc} */
	@Override
	public ModulationFormat getModulationFormat() {
		return MODULATION_FORMAT;
	}

	/** {@inheritDoc} */
	@Override
	public ChannelSelector getChannelSelector() {
		return CHANNEL_SELECTOR;
	}

	/** {@inheritDoc} */
	@Override
	public double getDitDurationMillis() {
		return _ditDurationMillis;
	}

	/** {@inheritDoc} */
	@Override
	public double getToneFrequency() {
		return TONE_FREQUENCY;
	}

	/** {@inheritDoc} */
	@Override
	public int getAmplitude() {
		return AMPLITUDE;
	}

	/** {@inheritDoc} */
	@Override
	public int getSignalThreshold() {
		return SIGNAL_THRESHOLD;
	}

	/** {@inheritDoc} */
	@Override
	public double getTimingTolerance() {
		return TIMING_TOLERANCE;
	}
}
