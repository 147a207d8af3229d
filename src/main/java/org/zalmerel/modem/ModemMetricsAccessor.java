/*
 * Exposes the modem metrics that modem encoders and decoders extend this to provide.
 */
package org.zalmerel.modem;

public interface ModemMetricsAccessor {

	ModemMetrics getModemMetrics();

}
