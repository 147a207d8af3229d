package org.zalmerel.modem;

import org.zalmerel.codec.BytesEncoder;

/**
 * Modem encoder consuming {@link Byte} values.
 */
public interface BytesModemEncoder extends ModemEncoder<Byte>, BytesEncoder {}
