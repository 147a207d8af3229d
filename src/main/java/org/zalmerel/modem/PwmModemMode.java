/*
 * Two preset modem setups, each given as zero and one pulse durations, tolerance, signal timeout
 * and silence in microseconds, plus preamble length in bits. Both report MSB_FIRST and keep the
 * interface's synchronization word and payload limit.
 */
package org.zalmerel.modem;

public enum PwmModemMode implements PwmModemMetrics {

	SOFT_MODEM_1( 1000.0d, 2_000.0d, 0.35d, 5_000.0d, 20_000.0d, 256 ),
	SOFT_MODEM_2( 250.0d, 500.0d, 0.25d, 1_500.0d, 5_000.0d, 128 );

	private final PwmPulse _zeroPulse;
	private final PwmPulse _onePulse;
	private final double _pulseTolerance;
	private final double _signalTimeoutMicros;
	private final double _silenceMicros;
	private final int _preambleBits;

	PwmModemMode( double aZeroPulseMicros, double aOnePulseMicros, double aPulseTolerance, double aSignalTimeoutMicros, double aSilenceMicros, int aPreambleBits ) {
		// The single-duration PwmPulse constructor splits each time evenly, so SOFT_MODEM_1's 1000
		// µs zero pulse becomes two 500 µs sections.
		_zeroPulse = new PwmPulse( aZeroPulseMicros );
		_onePulse = new PwmPulse( aOnePulseMicros );
		_pulseTolerance = aPulseTolerance;
		_signalTimeoutMicros = aSignalTimeoutMicros;
		_silenceMicros = aSilenceMicros;
		_preambleBits = aPreambleBits;
	}

	@Override
	public PwmPulse getZeroPulse() {
		return _zeroPulse;
	}

	@Override
	public PwmPulse getOnePulse() {
		return _onePulse;
	}

	@Override
	public BitOrder getBitOrder() {
		return BitOrder.MSB_FIRST;
	}

	@Override
	public double getPulseTolerance() {
		return _pulseTolerance;
	}

	@Override
	public double getSignalTimeoutMicros() {
		return _signalTimeoutMicros;
	}

	@Override
	public double getSilenceMicros() {
		return _silenceMicros;
	}

	@Override
	public int getPreambleBits() {
		return _preambleBits;
	}
}
