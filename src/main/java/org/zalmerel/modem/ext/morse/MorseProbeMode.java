/*
 * Holds three fixed sets of Morse probe settings as enum constants, each passing seven doubles in
 * constructor order: minimum and maximum words per minute, minimum and maximum tone frequency,
 * probe duration, minimum confidence and timing tolerance. The per-constant getters return those
 * stored values unchanged. Sample rate, modulation format and channel selector come from shared
 * statics, so all three modes report the same audio format. Nothing is computed or validated, and
 * every field is final, so the values never change after class loading.
 */
package org.zalmerel.modem.ext.morse;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModulationFormat;

/**
 * Predefined Morse decoding ranges for common receiving scenarios.
 */
public enum MorseProbeMode implements MorseProbeMetrics {

	// /////////////////////////////////////////////////////////////////////////
	// ENUMERATIONS:
	// /////////////////////////////////////////////////////////////////////////

	/**
     * Default with a broad speed range and the widest expected tone range.
     */
	STANDARD(5.0, 60.0, 100.0, 2000.0, 5.0, 0.60, 0.45),

	/**
     * Manual radio listening with slower operators and more careful filtering.
     */
	MANUAL(8.0, 30.0, 300.0, 1200.0, 8.0, 0.65, 0.40),

	/**
     * Higher speed operation over a narrower expected tone range.
     */
	HIGH_SPEED(20.0, 80.0, 300.0, 2000.0, 5.0, 0.70, 0.30);

	// /////////////////////////////////////////////////////////////////////////
	// CONSTANTS:
	// /////////////////////////////////////////////////////////////////////////

	private static final int SAMPLE_RATE = 44100;
	/**
	 * Shared by all constants rather than passed per mode, so changing it changes STANDARD, MANUAL
	 * and HIGH_SPEED together.
	 */
	private static final ModulationFormat MODULATION_FORMAT = ModulationFormat.SHORT;
	private static final ChannelSelector CHANNEL_SELECTOR = ChannelSelector.MONO;

	// /////////////////////////////////////////////////////////////////////////
	// VARIABLES:
	// /////////////////////////////////////////////////////////////////////////

	private final double _minimumWordsPerMinute;
	/**
	 * The speed ranges overlap between modes, for example STANDARD spans 5.0 to 60.0 and
	 * HIGH_SPEED spans 20.0 to 80.0.
	 */
	private final double _maximumWordsPerMinute;
	private final double _minimumToneFrequency;
	private final double _maximumToneFrequency;
	private final double _probeDurationSeconds;
	private final double _minimumConfidence;
	private final double _timingTolerance;

	// /////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS:
	// /////////////////////////////////////////////////////////////////////////

	MorseProbeMode( double aMinimumWordsPerMinute, double aMaximumWordsPerMinute, double aMinimumToneFrequency, double aMaximumToneFrequency, double aProbeDurationSeconds, double aMinimumConfidence, double aTimingTolerance ) {
		// Assignment follows parameter order exactly, and the constants list their seven doubles
		// in that same order, so swapping two arguments in a constant would still compile but
		// silently mislabel the values.
		_minimumWordsPerMinute = aMinimumWordsPerMinute;
		_maximumWordsPerMinute = aMaximumWordsPerMinute;
		_minimumToneFrequency = aMinimumToneFrequency;
		_maximumToneFrequency = aMaximumToneFrequency;
		_probeDurationSeconds = aProbeDurationSeconds;
		_minimumConfidence = aMinimumConfidence;
		_timingTolerance = aTimingTolerance;
	}

	// /////////////////////////////////////////////////////////////////////////
	// METHODS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSampleRate() {
		// Returns the same constant for every mode, unlike the getters below, which return values
		// stored per constant.
		return SAMPLE_RATE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModulationFormat getModulationFormat() {
		return MODULATION_FORMAT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ChannelSelector getChannelSelector() {
		return CHANNEL_SELECTOR;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getMinimumWordsPerMinute() {
		return _minimumWordsPerMinute;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getMaximumWordsPerMinute() {
		return _maximumWordsPerMinute;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getMinimumToneFrequency() {
		return _minimumToneFrequency;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getMaximumToneFrequency() {
		return _maximumToneFrequency;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getProbeDurationSeconds() {
		return _probeDurationSeconds;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getMinimumConfidence() {
		return _minimumConfidence;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getTimingTolerance() {
		// Values range from 0.30 in HIGH_SPEED to 0.45 in STANDARD, and no bounds check is
		// applied.
		return _timingTolerance;
	}
}
