package org.zalmerel.modem.ext.c64;

import java.util.Optional;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.PwmPulse;

/**
 * Commodore 64 tape encoding modes. Each preset derives its PWM pulses from
 * CPU cycle counts: 985248 Hertz for PAL ROM and fastloaders, 1022727 Hertz
 * for NTSC ROM.
 */
public enum C64TapeMode implements C64TapeMetrics {

	/**
	 * Commodore ROM encoding for PAL C64 systems; derived from 384/528/672
	 * cycles at 985248 Hertz.
	 */
	ROM_PAL( new RomPreset( 985_248 ), null ),

	/**
	 * Commodore ROM encoding for NTSC C64 systems; derived from 384/528/672
	 * cycles at 1022727 Hertz.
	 */
	ROM_NTSC( new RomPreset( 1_022_727 ), null ),

	/**
	 * Turbo Tape 64 style encoding; zero and one bits correspond to 210/341
	 * cycles at 985248 Hertz, MSB first with an XOR checksum.
	 */
	TURBO_TAPE_64( null, new FastloadPreset( 210, 341, BinaryPwmMetrics.BitOrder.MSB_FIRST, C64FastloadTapeMetrics.Checksum.XOR ) ),

	/**
	 * Novaload style encoding; zero and one bits correspond to 300/704 cycles
	 * at 985248 Hertz, LSB first with an additive checksum.
	 */
	NOVALOAD_SPECIAL( null, new FastloadPreset( 300, 704, BinaryPwmMetrics.BitOrder.LSB_FIRST, C64FastloadTapeMetrics.Checksum.ADDITIVE ) );

	private final C64RomTapeMetrics _romMetrics;
	private final C64FastloadTapeMetrics _fastloadMetrics;

	/**
	 * Each constant sets exactly one of these two fields, which matches the exactly-one rule
	 * C64TapeConfiguration enforces.
	 */
	private C64TapeMode( C64RomTapeMetrics aRomMetrics, C64FastloadTapeMetrics aFastloadMetrics ) {
		_romMetrics = aRomMetrics;
		_fastloadMetrics = aFastloadMetrics;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public C64TapeMode getTapeMode() {
		// Returning itself lets a mode constant be used wherever complete C64TapeMetrics are
		// expected.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<C64RomTapeMetrics> getRomMetrics() {
		return Optional.ofNullable( _romMetrics );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<C64FastloadTapeMetrics> getFastloadMetrics() {
		return Optional.ofNullable( _fastloadMetrics );
	}

	private static final class RomPreset implements C64RomTapeMetrics {
		private static final int SHORT_CYCLES = 384;
		private static final int MEDIUM_CYCLES = 528;
		private static final int LONG_CYCLES = 672;

		private final PwmPulse _shortPulse;
		private final PwmPulse _mediumPulse;
		private final PwmPulse _longPulse;

		private RomPreset( int aCpuClock ) {
			// @formatter:off
			_shortPulse = toPulse( SHORT_CYCLES, aCpuClock );
			_mediumPulse = toPulse( MEDIUM_CYCLES, aCpuClock );
			_longPulse = toPulse( LONG_CYCLES, aCpuClock );
			// @formatter:on
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public PwmPulse getShortPulse() {
			return _shortPulse;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public PwmPulse getMediumPulse() {
			return _mediumPulse;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public PwmPulse getLongPulse() {
			return _longPulse;
		}

		private static PwmPulse toPulse( int aCycles, int aCpuClock ) {
			// Converts CPU cycles to microseconds. The double cast keeps the fraction that integer
			// division would drop. For example, 384 cycles at 985248 Hertz give about 389.75, and
			// at 1022727 Hertz about 375.47.
			return new PwmPulse( ( (double) aCycles ) * 1_000_000 / aCpuClock );
		}
	}

	private static final class FastloadPreset implements C64FastloadTapeMetrics {
		/**
		 * Fastloader presets always use the PAL clock. No NTSC variant exists.
		 */
		private static final int PAL_CPU_CLOCK = 985_248;
		private final PwmPulse _zeroPulse;
		private final PwmPulse _onePulse;
		private final BinaryPwmMetrics.BitOrder _bitOrder;
		private final C64FastloadTapeMetrics.Checksum _checksum;

		private FastloadPreset( int aZeroCycles, int aOneCycles, BinaryPwmMetrics.BitOrder aBitOrder, C64FastloadTapeMetrics.Checksum aChecksum ) {
			// @formatter:off
			_zeroPulse = RomPreset.toPulse( aZeroCycles, PAL_CPU_CLOCK );
			_onePulse = RomPreset.toPulse( aOneCycles, PAL_CPU_CLOCK );
			_bitOrder = aBitOrder;
			_checksum = aChecksum;
			// @formatter:on
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public PwmPulse getZeroPulse() {
			return _zeroPulse;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public PwmPulse getOnePulse() {
			return _onePulse;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public BinaryPwmMetrics.BitOrder getBitOrder() {
			return _bitOrder;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public C64FastloadTapeMetrics.Checksum getChecksum() {
			return _checksum;
		}
	}
}
