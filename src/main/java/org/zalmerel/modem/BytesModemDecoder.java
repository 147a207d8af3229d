package org.zalmerel.modem;

import org.zalmerel.codec.BytesDecoder;

/**
 * Modem decoder producing {@link Byte} values.
 */
public interface BytesModemDecoder extends ModemDecoder<Byte>, BytesDecoder {}
