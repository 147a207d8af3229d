package org.zalmerel.modem.ext.atari;

import org.zalmerel.modem.TapeBlock;

/**
 * Marker for Atari tape blocks.
 */
public interface AtariTapeBlock extends TapeBlock<AtariTapeMode> {}
