package org.zalmerel.modem.ext.c64;

import org.zalmerel.modem.TapeBlock;

/**
 * A Commodore 64 tape block.
 */
public interface C64TapeBlock extends TapeBlock<C64TapeMode> {}
