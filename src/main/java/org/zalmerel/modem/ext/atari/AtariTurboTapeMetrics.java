package org.zalmerel.modem.ext.atari;

import java.util.Optional;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModulationFormat;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseConfiguration;
import org.zalmerel.modem.PwmPulseEdge;

/**
 * Pulse metrics of the Atari turbo tape systems: each block is a pilot of equal pulses, a sync
 * pulse, the bits as narrow (zero) and wide (one) pulses and, for some systems, a stop pulse.
 */
public interface AtariTurboTapeMetrics extends BinaryPwmMetrics {

	PwmPulse getNarrowPulse();

	PwmPulse getWidePulse();

	PwmPulse getPilotPulse();

	PwmPulse getSynchronizationPulse();

	/**
	 * @return The pulse ending each block, present only where the system has one.
	 */
	Optional<PwmPulse> getStopPulse();

	@Override
	default PwmPulse getZeroPulse() {
		return getNarrowPulse();
	}

	@Override
	default PwmPulse getOnePulse() {
		return getWidePulse();
	}

	default int getSignalThreshold() {
		return 500;
	}

	default PwmPulseEdge getPulseEdge() {
		return PwmPulseEdge.RISING;
	}

	/**
	 * The timeout is twice the longest pulse of any kind, so a block's last pulse is delivered
	 * well within the 200 ms of silence that follows each block.
	 */
	default PwmPulseConfiguration toPwmPulseConfiguration( int aSampleRate, ChannelSelector aChannelSelector ) {
		double theLongest = Math.max( Math.max( getNarrowPulse().getDurationMicros(), getWidePulse().getDurationMicros() ), Math.max( getPilotPulse().getDurationMicros(), getSynchronizationPulse().getDurationMicros() ) );
		theLongest = Math.max( theLongest, getStopPulse().map( PwmPulse::getDurationMicros ).orElse( 0d ) );
		return PwmPulseConfiguration.builder().withSampleRate( aSampleRate ).withModulationFormat( ModulationFormat.SHORT ).withChannelSelector( aChannelSelector ).withSignalThreshold( getSignalThreshold() ).withPulseEdge( getPulseEdge() ).withSignalTimeoutMicros( theLongest * 2d ).withSilenceMicros( 200_000d ).build();
	}
}
