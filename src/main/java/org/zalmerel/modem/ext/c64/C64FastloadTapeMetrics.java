package org.zalmerel.modem.ext.c64;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModulationFormat;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseConfiguration;
import org.zalmerel.modem.PwmPulseEdge;

/**
 * Static metrics shared by fastloading tape formats.
 *
 * Pulse encoding and bit order are represented explicitly.
 */
public interface C64FastloadTapeMetrics extends BinaryPwmMetrics {

	/**
	 * Data checksum scheme used by a fastloading tape format.
	 */
	enum Checksum {

		/**
		 * XOR checksum over all block data bytes.
		 */
		XOR,

		/**
		 * Eight-bit additive checksum over the data bytes.
		 */
		ADDITIVE
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	PwmPulse getZeroPulse();

	/**
	 * {@inheritDoc}
	 */
	@Override
	PwmPulse getOnePulse();

	/**
	 * {@inheritDoc}
	 */
	@Override
	BitOrder getBitOrder();

	/**
	 * Returns the data checksum scheme.
	 *
	 * @return the checksum scheme
	 */
	Checksum getChecksum();

	/**
	 * {@inheritDoc}
	 */
	@Override
	default double getPulseTolerance() {
		// Default shared by all fastloader formats unless an implementation overrides it.
		return 0.25;
	}

	/**
	 * Returns the minimum detector amplitude.
	 *
	 * @return the absolute amplitude threshold
	 */
	default int getSignalThreshold() {
		return 500;
	}

	/**
	 * The fastloader bitstream is detected at rising edges.
	 *
	 * @return {@link PwmPulseEdge#RISING}
	 */
	default PwmPulseEdge getPulseEdge() {
		return PwmPulseEdge.RISING;
	}

	/**
	 * Returns the silence between blocks.
	 *
	 * @return the silence duration in microseconds
	 */
	default double getInterBlockSilenceMicros() {
		// 200_000 microseconds is 0.2 seconds of silence between blocks.
		return 200_000d;
	}

	/**
	 * Converts the metrics into generic PWM-pulse configuration.
	 *
	 * @param aSampleRate the PCM sample rate
	 * @param aChannelSelector the channel layout
	 *
	 * @return the generic PWM-pulse configuration
	 */
	default PwmPulseConfiguration toPwmPulseConfiguration( int aSampleRate, ChannelSelector aChannelSelector ) {
		// The timeout is twice the longer of the two pulses, e.g. pulses of 250 and 500
		// microseconds give 1000 microseconds.
		double theLongest = Math.max( getZeroPulse().getDurationMicros(), getOnePulse().getDurationMicros() );
		// Fastloader PCM is always rendered as SHORT samples, whatever the caller's channel
		// layout.
		return PwmPulseConfiguration.builder().withSampleRate( aSampleRate ).withModulationFormat( ModulationFormat.SHORT ).withChannelSelector( aChannelSelector ).withSignalThreshold( getSignalThreshold() ).withPulseEdge( getPulseEdge() ).withSignalTimeoutMicros( theLongest * 2d ).withSilenceMicros( getInterBlockSilenceMicros() ).build();
	}
}
