/*
 * Turns a stream of pulses into C64 fastloader blocks, one bit per pulse, with a separate state
 * machine for each of the two modes. decode maps each pulse to a bit through the configuration and
 * routes it to the Turbo or Novaload machine. Both machines collect bytes in one shared buffer and
 * hand finished blocks to the consumer through emit. A pulse that yields no bit flushes the buffer
 * as an incomplete block and restarts the search. After finish, decode throws.
 */
package org.zalmerel.modem.ext.c64;

import java.io.ByteArrayOutputStream;
import java.util.Objects;
import java.util.function.Consumer;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.PwmPulse;

/**
 * Incremental decoder for Turbo Tape 64 and Novaload tape pulse streams.
 */
public final class C64FastloadTapeDecoder {

    /**
     * Turbo flow: search bit by bit for 0x02, count pilot bytes, match 0x09 and then 8 down to 1,
     * and read data. During data, possible pilot and sync bytes of the next block are held back.
     */
    private enum TurboState { SEARCH, PILOT, SYNC, DATA, DATA_PILOT, DATA_SYNC }
    /**
     * Novaload flow: count zero pilot bits, match 0xaa then 0x55, then read a page byte, 256 data
     * bytes and a checksum, returning to PAGE after each page.
     */
    private enum NovaState { PILOT, SYNC_AA, SYNC_55, PAGE, DATA, CHECKSUM }

    /** Minimum number of Turbo pilot bytes. */
    public static final int DEFAULT_TURBO_PILOT_BYTES = 32;

    /** Minimum number of zero Novaload pilot bits. */
    public static final int DEFAULT_NOVALOAD_PILOT_BITS = 160;

    private final C64TapeMode _tapeMode;
    private final C64FastloadTapeConfiguration _metrics;
    private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

    private TurboState _turboState = TurboState.SEARCH;
    private NovaState _novaState = NovaState.PILOT;
    /**
     * Holds the last eight bits while searching for Turbo byte alignment.
     */
    private int _shift;
    private int _bitCount;
    private int _value;
    /**
     * Counts 0x02 bytes in a Turbo pilot or zero bits in a Novaload pilot; in DATA_PILOT it is
     * also the number of held-back 0x02 bytes.
     */
    private int _pilotCount;
    /**
     * The next expected sync byte, counting down from 8; every value above it has already matched.
     */
    private int _syncValue;
    private int _dataCount;
    // Type byte, payload and checksum of the data block after a Turbo header; -1 while unknown.
    private int _dataLength = -1;
    private boolean _isFinished;

    /**
     * Creates a fastloader decoder.
     *
     * @param aTapeMode the selected fastloader mode.
     * @param aMetrics the pulse interpretation.
     */
    public C64FastloadTapeDecoder(C64TapeMode aTapeMode, C64FastloadTapeMetrics aMetrics) {
        _tapeMode = Objects.requireNonNull(aTapeMode, "The tape mode must not be null.");
        if (_tapeMode != C64TapeMode.TURBO_TAPE_64 && _tapeMode != C64TapeMode.NOVALOAD_SPECIAL) {
            throw new IllegalArgumentException("A fastloader decoder requires a fastloader tape mode.");
        }
        _metrics = new C64FastloadTapeConfiguration(aMetrics);
    }

    /**
     * Processes one pulse.
     *
     * @param aPulse the pulse to process.
     * @param aBlocks receives completed blocks.
     */
    public void decode(PwmPulse aPulse, Consumer<C64FastloadTapeBlock> aBlocks) {
        Objects.requireNonNull(aBlocks, "The block consumer must not be null.");
        if (_isFinished) {
            throw new IllegalStateException("The tape input has already been finished.");
        }
        final int theBit = _metrics.toBit(aPulse).getValue();
        // A negative bit ends the current block as incomplete and resets both state machines.
        if (theBit < 0) {
            interrupt(aBlocks);
        } else if (_tapeMode == C64TapeMode.TURBO_TAPE_64) {
            decodeTurboBit(theBit, aBlocks);
        } else {
            decodeNovaBit(theBit, aBlocks);
        }
    }

    /**
     * Finishes the input and emits a trailing block where possible.
     *
     * @param aBlocks receives the final block if any.
     */
    public void finish(Consumer<C64FastloadTapeBlock> aBlocks) {
        Objects.requireNonNull(aBlocks, "The block consumer must not be null.");
        if (_isFinished) {
            return;
        }
        _isFinished = true;
        // Data ending in held-back 0x02 or sync bytes keeps them.
        writeTurboLeadIn();
        // A Turbo block still in the buffer counts as complete only if no partial byte is pending.
        if (_tapeMode == C64TapeMode.TURBO_TAPE_64 && _bytes.size() != 0) {
            emit(aBlocks, _bitCount == 0);
        } else if (_tapeMode == C64TapeMode.NOVALOAD_SPECIAL && _novaState != NovaState.PILOT) {
            emit(aBlocks, false);
        }
    }

    /**
     * Returns the algorithm descriptor used by this decoder.
     *
     * @return immutable fastloader metrics.
     */
    public C64FastloadTapeConfiguration getMetrics() {
        return _metrics;
    }

    private void decodeTurboBit(int aBit, Consumer<C64FastloadTapeBlock> aBlocks) {
        if (_turboState == TurboState.SEARCH) {
            // The bits slide through the register until it reads 0x02, which fixes byte alignment
            // and counts as the first pilot byte.
            _shift = ((_shift << 1) | aBit) & 0xff;
            if (_shift == 0x02) {
                _turboState = TurboState.PILOT;
                _pilotCount = 1;
                _bitCount = 0;
                _value = 0;
            }
            return;
        }
        acceptBit(aBit);
        if (_bitCount != 0) {
            return;
        }
        final int theByte = _value;
        switch (_turboState) {
            case PILOT -> {
                if (theByte == 0x02) {
                    _pilotCount++;
                } else if (_pilotCount >= DEFAULT_TURBO_PILOT_BYTES && theByte == 0x09) {
                    _turboState = TurboState.SYNC;
                    _syncValue = 8;
                } else {
                    // The rejected byte seeds the search register, so the bit-level search
                    // continues from its bits.
                    resetTurboSearch(theByte);
                }
            }
            case SYNC -> {
                if (theByte == _syncValue) {
                    if (--_syncValue == 0) {
                        // The buffer is cleared only once the full sync has matched, so bytes from
                        // before the pilot never reach the block.
                        _bytes.reset();
                        _turboState = TurboState.DATA;
                    }
                } else {
                    resetTurboSearch(theByte);
                }
            }
            case DATA -> {
                // A 0x02 may begin the next block's pilot, so it is counted and held back instead
                // of being written.
                if (theByte == 0x02) {
                    _pilotCount = 1;
                    _turboState = TurboState.DATA_PILOT;
                } else {
                    _bytes.write(theByte);
                }
            }
            case DATA_PILOT -> {
                if (theByte == 0x02) {
                    _pilotCount++;
                } else if (_pilotCount >= DEFAULT_TURBO_PILOT_BYTES && theByte == 0x09) {
                    _turboState = TurboState.DATA_SYNC;
                    _syncValue = 8;
                } else {
                    // The run broke off, so the held 0x02 bytes were data; they go back into the
                    // buffer ahead of the new byte.
                    writeTurboPilot();
                    _bytes.write(theByte);
                    _turboState = TurboState.DATA;
                }
            }
            case DATA_SYNC -> {
                if (theByte == _syncValue) {
                    if (--_syncValue == 0) {
                        final byte[] theBlock = _bytes.toByteArray();
                        // The buffer holds the block before this sync. If it starts with 1 and has
                        // more than four bytes, the next data block is expected to hold the
                        // difference of the 16-bit values at offsets 3 and 1, plus two bytes. For
                        // example, values 0x0801 and 0x0901 give 258.
                        _dataLength = theBlock.length > 4 && theBlock[0] == 1 ? C64RomTapeFile.toUnsignedShort(theBlock, 3) - C64RomTapeFile.toUnsignedShort(theBlock, 1) + 2 : -1;
                        emit(aBlocks, true);
                        _turboState = TurboState.DATA;
                    }
                } else {
                    writeTurboLeadIn();
                    _bytes.write(theByte);
                    _turboState = TurboState.DATA;
                }
            }
            case SEARCH -> throw new IllegalStateException();
        }
        // A data block ends at the length its header gives, so 0x02 bytes ending it (a checksum
        // of 0x02) are not taken for the next pilot.
        final boolean isHeld = _turboState == TurboState.DATA_PILOT;
        // Held 0x02 bytes count toward the length. Example: after 257 bytes, a checksum of 0x02
        // moves the state to DATA_PILOT with one held byte. 257 + 1 reaches 258, so the byte is
        // written back and the block is emitted.
        if (_dataLength >= 0 && (isHeld || _turboState == TurboState.DATA) && _bytes.size() + (isHeld ? _pilotCount : 0) >= _dataLength) {
            if (isHeld) {
                writeTurboPilot();
            }
            emit(aBlocks, true);
            // Passing -1 clears the search register and the expected length, so the next block
            // needs a full pilot again.
            resetTurboSearch(-1);
        }
    }

    private void decodeNovaBit(int aBit, Consumer<C64FastloadTapeBlock> aBlocks) {
        if (_novaState == NovaState.PILOT) {
            if (aBit == 0) {
                _pilotCount++;
            } else if (_pilotCount >= DEFAULT_NOVALOAD_PILOT_BITS) {
                _novaState = NovaState.SYNC_AA;
                _bitCount = 0;
                _value = 0;
            } else {
                _pilotCount = 0;
            }
            return;
        }
        acceptBit(aBit);
        if (_bitCount != 0) {
            return;
        }
        final int theByte = _value;
        switch (_novaState) {
            case SYNC_AA -> _novaState = theByte == 0xaa ? NovaState.SYNC_55 : NovaState.PILOT;
            case SYNC_55 -> _novaState = theByte == 0x55 ? NovaState.PAGE : NovaState.PILOT;
            case PAGE -> {
                // A zero page is the end block: it is emitted alone as one byte, and the decoder
                // goes back to waiting for a pilot.
                if (theByte == 0) {
                    _bytes.reset();
                    _bytes.write(theByte);
                    emit(aBlocks, true);
                    resetNova();
                } else {
                    _bytes.reset();
                    _bytes.write(theByte);
                    _dataCount = 0;
                    _novaState = NovaState.DATA;
                }
            }
            case DATA -> {
                _bytes.write(theByte);
                // 256 data bytes after the page byte, plus one checksum byte, give the 258 bytes
                // that the block's structure check requires.
                if (++_dataCount == 256) {
                    _novaState = NovaState.CHECKSUM;
                }
            }
            case CHECKSUM -> {
                _bytes.write(theByte);
                emit(aBlocks, true);
                // The next page follows directly, with no new pilot or sync.
                _novaState = NovaState.PAGE;
            }
            default -> throw new IllegalStateException();
        }
    }

    private void acceptBit(int aBit) {
        if (_bitCount == 0) {
            _value = 0;
        }
        // MSB first shifts earlier bits up, while LSB first places bit n at position n. Example:
        // the bits 1,0,0,0,0,0,0,0 give 0x80 MSB first and 0x01 LSB first.
        if (_metrics.getBitOrder() == BinaryPwmMetrics.BitOrder.MSB_FIRST) {
            _value = (_value << 1) | aBit;
        } else {
            _value |= aBit << _bitCount;
        }
        // The count wraps after eight bits, and a zero count tells the callers that a byte is
        // complete.
        _bitCount = (_bitCount + 1) & 7;
        if (_bitCount == 0) {
            _value &= 0xff;
        }
    }

    private void interrupt(Consumer<C64FastloadTapeBlock> aBlocks) {
        writeTurboLeadIn();
        if (_bytes.size() != 0) {
            emit(aBlocks, false);
        }
        resetTurboSearch(-1);
        resetNova();
    }

    private void resetTurboSearch(int aByte) {
        _turboState = TurboState.SEARCH;
        // A negative argument clears the register; otherwise the rejected byte's bits stay in it
        // for the continuing search.
        _shift = aByte < 0 ? 0 : aByte;
        _bitCount = 0;
        _pilotCount = 0;
        _dataLength = -1;
    }

    private void resetNova() {
        _novaState = NovaState.PILOT;
        _pilotCount = 0;
        _bitCount = 0;
        _value = 0;
    }

    private void writeTurboPilot() {
        for (int i = 0; i < _pilotCount; i++) {
            _bytes.write(0x02);
        }
    }

    /**
     * Writes back what DATA_PILOT and DATA_SYNC hold back: the 0x02 bytes and, in DATA_SYNC, the
     * 0x09 and the sync values matched so far. Other states hold nothing back.
     */
    private void writeTurboLeadIn() {
        if (_turboState == TurboState.DATA_PILOT || _turboState == TurboState.DATA_SYNC) {
            writeTurboPilot();
        }
        if (_turboState == TurboState.DATA_SYNC) {
            _bytes.write(0x09);
            // Example: a _syncValue of 6 means 8 and 7 matched, so 8 and 7 are written after the
            // 0x09.
            for (int i = 8; i > _syncValue; i--) {
                _bytes.write(i);
            }
        }
    }

    private void emit(Consumer<C64FastloadTapeBlock> aBlocks, boolean isComplete) {
        // Nothing is sent for an empty buffer, but the buffer is always reset, so the next block
        // starts empty.
        if (_bytes.size() != 0) {
            aBlocks.accept(new C64FastloadTapeBlock(_tapeMode, _bytes.toByteArray(), isComplete));
        }
        _bytes.reset();
    }
}
