package org.zalmerel.modem.ext.atari;

import org.zalmerel.modem.FskModemMetrics;

/**
 * Metrics of the standard Atari cassette format: FSK bytes framed 8N1, least
 * significant bit first, the mark (higher) tone denoting a one.
 */
public interface AtariFskTapeMetrics extends FskModemMetrics {

	/**
	 * The relative deviation of baud rate and tones, as from a tape running fast or slow, up to
	 * which a record is still acquired.
	 */
	double getAcquisitionTolerance();
}
