package org.zalmerel.modem;

/**
 * Describes a synchronized FSK pattern and its own modem configuration.
 */
public final class FskSynchronization {

	// /////////////////////////////////////////////////////////////////////////
	// Fields:
	// /////////////////////////////////////////////////////////////////////////

	private final double _sampleOffset;
	/**
	 * Holds its own copy, built from the passed metrics in the constructor.
	 */
	private final FskModemConfiguration _configuration;

	// /////////////////////////////////////////////////////////////////////////
	// Constructors:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Creates an immutable synchronization result.
	 *
	 * @param aSampleOffset The fractional sample offset.
	 * @param aConfiguration The matching modem configuration.
	 */
	FskSynchronization( double aSampleOffset, FskModemMetrics aConfiguration ) {
		// The constructor is package-private, so results are only created within this package.
		_sampleOffset = aSampleOffset;
		// Copies the passed metrics into a new configuration instead of keeping the caller's
		// instance.
		_configuration = new FskModemConfiguration( aConfiguration );
	}

	// /////////////////////////////////////////////////////////////////////////
	// Methods:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The fractional sample offset at which the synchronized prefix starts.
	 *
	 * @return The sample offset.
	 */
	public double getSampleOffset() {
		return _sampleOffset;
	}

	/**
	 * Returns the measured modem configuration.
	 *
	 * @return The configuration for the decoder.
	 */
	public FskModemConfiguration getConfiguration() {
		return _configuration;
	}
}
