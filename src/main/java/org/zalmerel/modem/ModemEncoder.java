/*
 * Combines an encoder of serializable data with access to modem metrics and modulator status.
 */
package org.zalmerel.modem;

import java.io.Serializable;

import org.zalmerel.codec.Encoder;

public interface ModemEncoder<DATA extends Serializable> extends Encoder<DATA>, ModemMetricsAccessor, ModulatorStatusAccessor {

}
