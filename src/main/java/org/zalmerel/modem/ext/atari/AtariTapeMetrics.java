package org.zalmerel.modem.ext.atari;

import java.util.Optional;

import org.zalmerel.modem.TapeMetrics;

/**
 * Mode-specific Atari tape metrics. Exactly one specialized metrics object is
 * expected for the selected mode.
 */
public interface AtariTapeMetrics extends TapeMetrics<AtariTapeMode> {

	/**
	 * @return The FSK metrics, present for {@link AtariTapeMode#ATARI_FSK}.
	 */
	Optional<AtariFskTapeMetrics> getFskMetrics();

	/**
	 * @return The turbo pulse metrics, present for the turbo modes.
	 */
	Optional<AtariTurboTapeMetrics> getTurboMetrics();
}
