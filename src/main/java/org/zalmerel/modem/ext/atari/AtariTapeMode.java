package org.zalmerel.modem.ext.atari;

import java.util.Optional;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.FrequencyThreshold;
import org.zalmerel.modem.PwmPulse;

/**
 * Atari 8-bit tape encoding modes. Turbo durations are in microseconds; a bit is one full wave,
 * the wide pulse twice the narrow one, and the sync pulse twice the pilot pulse, so that at 44.1
 * kHz a tape running ten percent off still reads.
 */
public enum AtariTapeMode implements AtariTapeMetrics {

	/**
	 * The operating system's cassette format: 600 baud, space 3995 Hz, mark 5327 Hz.
	 */
	ATARI_FSK( new FskPreset(), null ),

	/**
	 * Turbo 2000: bytes most significant bit first, no stop pulse, about 2000 baud.
	 */
	TURBO_2000( null, new TurboPreset( 320, 640, 1_200, 2_400, null, BinaryPwmMetrics.BitOrder.MSB_FIRST ) ),

	/**
	 * Super Turbo: bytes least significant bit first, each block closed by a stop pulse, about
	 * 2400 baud.
	 */
	ATARI_SUPER_TURBO( null, new TurboPreset( 280, 560, 1_120, 2_240, 4_480d, BinaryPwmMetrics.BitOrder.LSB_FIRST ) );

	private final AtariFskTapeMetrics _fskMetrics;
	private final AtariTurboTapeMetrics _turboMetrics;

	/**
	 * Each constant sets exactly one of the two, as AtariTapeConfiguration requires.
	 */
	private AtariTapeMode( AtariFskTapeMetrics aFskMetrics, AtariTurboTapeMetrics aTurboMetrics ) {
		_fskMetrics = aFskMetrics;
		_turboMetrics = aTurboMetrics;
	}

	@Override
	public AtariTapeMode getTapeMode() {
		return this;
	}

	@Override
	public Optional<AtariFskTapeMetrics> getFskMetrics() {
		return Optional.ofNullable( _fskMetrics );
	}

	@Override
	public Optional<AtariTurboTapeMetrics> getTurboMetrics() {
		return Optional.ofNullable( _turboMetrics );
	}

	private static final class FskPreset implements AtariFskTapeMetrics {

		@Override
		public double getBaudRate() {
			return 600;
		}

		@Override
		public double getLowerFrequency() {
			return 3_995;
		}

		@Override
		public double getHigherFrequency() {
			return 5_327;
		}

		/**
		 * Below the default of 2000, as tape recordings often come in quiet.
		 */
		@Override
		public int getSilenceThreshold() {
			return 1_000;
		}

		/**
		 * Ten percent covers the speed deviation of common recorders.
		 */
		@Override
		public double getAcquisitionTolerance() {
			return 0.1;
		}

		@Override
		public FrequencyThreshold getFrequencyThreshold() {
			return FrequencyThreshold.THRESHOLD_20;
		}
	}

	private static final class TurboPreset implements AtariTurboTapeMetrics {

		private final PwmPulse _narrowPulse;
		private final PwmPulse _widePulse;
		private final PwmPulse _pilotPulse;
		private final PwmPulse _synchronizationPulse;
		private final Optional<PwmPulse> _stopPulse;
		private final BinaryPwmMetrics.BitOrder _bitOrder;

		/**
		 * With the default tolerance of a quarter, the pulse kinds lie far enough apart that no
		 * tolerance range overlaps another.
		 */
		private TurboPreset( double aNarrowMicros, double aWideMicros, double aPilotMicros, double aSynchronizationMicros, Double aStopMicros, BinaryPwmMetrics.BitOrder aBitOrder ) {
			_narrowPulse = new PwmPulse( aNarrowMicros );
			_widePulse = new PwmPulse( aWideMicros );
			_pilotPulse = new PwmPulse( aPilotMicros );
			_synchronizationPulse = new PwmPulse( aSynchronizationMicros );
			_stopPulse = Optional.ofNullable( aStopMicros ).map( PwmPulse::new );
			_bitOrder = aBitOrder;
		}

		@Override
		public PwmPulse getNarrowPulse() {
			return _narrowPulse;
		}

		@Override
		public PwmPulse getWidePulse() {
			return _widePulse;
		}

		@Override
		public PwmPulse getPilotPulse() {
			return _pilotPulse;
		}

		@Override
		public PwmPulse getSynchronizationPulse() {
			return _synchronizationPulse;
		}

		@Override
		public Optional<PwmPulse> getStopPulse() {
			return _stopPulse;
		}

		@Override
		public BinaryPwmMetrics.BitOrder getBitOrder() {
			return _bitOrder;
		}
	}
}
