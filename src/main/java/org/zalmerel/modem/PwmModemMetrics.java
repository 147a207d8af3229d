/*
 * Joins pulse and binary metrics and adds framing defaults: a fixed synchronization word, a
 * 128-bit preamble and a 1,048,576-byte payload limit.
 */
package org.zalmerel.modem;

public interface PwmModemMetrics extends PwmPulseMetrics, BinaryPwmMetrics {

	long DEFAULT_SYNCHRONIZATION_WORD = 0xD391C5A7F06E2B48L;

	int DEFAULT_PREAMBLE_BITS = 128;
	int DEFAULT_MAXIMUM_PAYLOAD_LENGTH = 1_048_576;

	default long getSynchronizationWord() {
		return DEFAULT_SYNCHRONIZATION_WORD;
	}

	default int getPreambleBits() {
		return DEFAULT_PREAMBLE_BITS;
	}

	default int getMaximumPayloadLength() {
		return DEFAULT_MAXIMUM_PAYLOAD_LENGTH;
	}
}
