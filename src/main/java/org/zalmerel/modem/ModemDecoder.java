/*
 * Combines a decoder of serializable data with access to modem metrics and demodulator status.
 */
package org.zalmerel.modem;

import java.io.Serializable;

import org.zalmerel.codec.Decoder;

public interface ModemDecoder<DATA extends Serializable> extends Decoder<DATA>, ModemMetricsAccessor, DemodulatorStatusAccessor {

}
