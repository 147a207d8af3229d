package org.zalmerel.modem;

/**
 * Modem metrics of a tape mode.
 *
 * @param <M> The tape mode.
 */
public interface TapeMetrics<M> extends ModemMetrics {

	M getTapeMode();
}
