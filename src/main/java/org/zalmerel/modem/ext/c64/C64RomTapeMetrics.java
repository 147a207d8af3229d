package org.zalmerel.modem.ext.c64;

import java.util.Objects;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.ModulationFormat;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseConfiguration;
import org.zalmerel.modem.PwmPulseEdge;

/**
 * Defines the constituents for configuring or implementing a standard
 * Commodore 64 ROM tape encoder or decoder.
 */
public interface C64RomTapeMetrics {

	/**
	 * Provides the configured short pulse.
	 *
	 * @return the short pulse.
	 */
	PwmPulse getShortPulse();

	/**
	 * Provides the configured medium pulse.
	 *
	 * @return the medium pulse.
	 */
	PwmPulse getMediumPulse();

	/**
	 * Provides the configured long pulse.
	 *
	 * @return the long pulse.
	 */
	PwmPulse getLongPulse();

	/**
	 * Relative pulse tolerance accepted by the decoder. The default uses a 20
	 * percent tolerance window.
	 *
	 * @return the relative pulse tolerance.
	 */
	default double getPulseTolerance() {
		return 0.20D;
	}

	/**
	 * Provides the configured threshold level which helps to differentiate
	 * between a tape signal and noise floor. By setting this value too high,
	 * the tape signal might not be recorded at all. By setting this value too
	 * low, noise might be decoded to garbage bytes.
	 *
	 * @return the configured threshold.
	 */
	default int getSignalThreshold() {
		return 500;
	}

	/**
	 * Returns the edge class from which the ROM tape pulse timing is measured.
	 *
	 * @return The pulse reference edge.
	 */
	default PwmPulseEdge getPulseEdge() {
		return PwmPulseEdge.FALLING;
	}

	/**
	 * Provides the default minimum silence between two physical blocks.
	 *
	 * @return The silence in micro seconds.
	 */
	default double getInterBlockSilenceMicros() {
		return 200_000D;
	}

	/**
	 * Checks as of the current configuration, if the given observed pulse is a
	 * pulse of the given nominal pulse.
	 *
	 * @param aPulse The pulse to check.
	 * @param aNominalPulse The nominal pulse of which to check.
	 *
	 * @return True in case the pulse is the given nominal pulse, else false.
	 */
	default boolean isPulse( PwmPulse aPulse, PwmPulse aNominalPulse ) {
		final double theDuration = Objects.requireNonNull( aPulse, "The observed pulse must not be null." ).getDurationMicros();
		final double theNominalDuration = Objects.requireNonNull( aNominalPulse, "The nominal pulse must not be null." ).getDurationMicros();
		// The tolerance window is relative to the nominal duration and inclusive at both ends. For
		// example, a nominal 400 µs pulse with 0.20 accepts 320 to 480 µs.
		return Math.abs( theDuration - theNominalDuration ) <= theNominalDuration * getPulseTolerance();
	}

	/**
	 * Converts a measured PWM pulse to the nearest Commodore 64 ROM tape pulse,
	 * if its duration is within the configured tolerance around one of the
	 * nominal short, medium or long pulses.
	 *
	 * @param aPulse The measured PWM pulse.
	 *
	 * @return The matching C64 ROM
	 *         {@link org.zalmerel.modem.ext.c64.C64RomTapePulse} or
	 *         {@link org.zalmerel.modem.ext.c64.C64RomTapePulse#UNKNOWN} if the
	 *         pulse does not fit the configured nominal pulses.
	 */
	default C64RomTapePulse toPulse( PwmPulse aPulse ) {
		Objects.requireNonNull( aPulse, "The observed pulse must not be null." );
		// The result stays UNKNOWN when no window matches. When windows overlap, the smallest
		// relative deviation wins, and on a tie the earlier (shorter) pulse is kept because the
		// comparison is strict.
		C64RomTapePulse theResult = C64RomTapePulse.UNKNOWN;
		double theDeviation = Double.POSITIVE_INFINITY;
		PwmPulse[] theNominalPulses = { getShortPulse(), getMediumPulse(), getLongPulse() };
		C64RomTapePulse[] thePulses = { C64RomTapePulse.SHORT, C64RomTapePulse.MEDIUM, C64RomTapePulse.LONG };

		for ( int i = 0; i < theNominalPulses.length; i++ ) {
			if ( isPulse( aPulse, theNominalPulses[i] ) ) {
				// Deviation is divided by the nominal duration so each candidate is judged on its
				// own scale rather than in absolute microseconds.
				double eDeviation = Math.abs( aPulse.getDurationMicros() - theNominalPulses[i].getDurationMicros() ) / theNominalPulses[i].getDurationMicros();
				if ( eDeviation < theDeviation ) {
					theDeviation = eDeviation;
					theResult = thePulses[i];
				}
			}
		}
		return theResult;
	}

	/**
	 * Converts to a PWM pulse configuration describing the timing of the pulses
	 * stored on the binary stream, using 16 bit samples.
	 *
	 * @param aSampleRate The sample rate (number of samples per second).
	 * @param aChannelSelector The channel(s) of which to read the sample data.
	 *
	 * @return The {@link PwmPulseConfiguration} describing the timing of the
	 *         pulses stored on the binary stream.
	 */
	default PwmPulseConfiguration toPwmPulseConfiguration( int aSampleRate, ChannelSelector aChannelSelector ) {
		// This defaults to 16-bit samples, so the threshold is used unscaled.
		return toPwmPulseConfiguration( aSampleRate, ModulationFormat.SHORT, aChannelSelector );
	}

	/**
	 * Converts to a PWM pulse configuration describing the timing of the pulses
	 * stored on the binary stream. For byte samples the signal threshold is
	 * scaled down accordingly.
	 *
	 * @param aSampleRate The sample rate (number of samples per second).
	 * @param aModulationFormat The format of a single modulated sample.
	 * @param aChannelSelector The channel(s) of which to read the sample data.
	 *
	 * @return The {@link PwmPulseConfiguration} describing the timing of the
	 *         pulses stored on the binary stream.
	 */
	default PwmPulseConfiguration toPwmPulseConfiguration( int aSampleRate, ModulationFormat aModulationFormat, ChannelSelector aChannelSelector ) {
		// The threshold is given on the 16-bit scale and shrunk for 8-bit samples. For example,
		// the default 500 becomes round(500 / 256) = 2.
		int theSignalThreshold = aModulationFormat == ModulationFormat.BYTE ? Math.round( getSignalThreshold() / 256F ) : getSignalThreshold();
		// The signal timeout is twice the long pulse, so a 500 µs long pulse gives 1000 µs. Any
		// gap beyond that cannot be part of a valid symbol.
		return PwmPulseConfiguration.builder().withSampleRate( aSampleRate ).withModulationFormat( aModulationFormat ).withChannelSelector( aChannelSelector ).withSignalThreshold( theSignalThreshold ).withPulseEdge( getPulseEdge() ).withSignalTimeoutMicros( getLongPulse().getDurationMicros() * 2D ).withSilenceMicros( getInterBlockSilenceMicros() ).build();
	}
}
