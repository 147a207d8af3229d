package org.zalmerel.modem.ext.c64;

import java.util.Optional;

import org.zalmerel.modem.TapeMetrics;

/**
 * Mode-specific Commodore 64 tape metrics. Exactly one specialized metrics
 * object is expected for the selected mode.
 */
public interface C64TapeMetrics extends TapeMetrics<C64TapeMode> {

	/**
	 * Returns the C64 ROM pulse metrics of this configuration.
	 *
	 * @return The set C64 ROM pulse metrics being present for ROM tape modes.
	 */
	Optional<C64RomTapeMetrics> getRomMetrics();

	/**
	 * Returns the fastloader pulse metrics of this configuration.
	 *
	 * @return The set fastloader pulse metrics being present for fastloader tape
	 *         modes.
	 */
	Optional<C64FastloadTapeMetrics> getFastloadMetrics();
}
