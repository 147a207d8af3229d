package org.zalmerel.modem;

/**
 * A sine/cosine basis for in-phase and quadrature correlation of a single FSK
 * tone. The basis is detrended over the symbol window so constant and linear
 * drift are removed before correlation.
 */
final class FskCarrier {

	private final double[] _sine;
	private final double[] _cosine;
	private final double _indexEnergy;
	private final double _sineEnergy;
	private final double _cosineEnergy;
	private final double _crossEnergy;
	private final double _determinant;

	/**
	 * Creates a carrier from the given parameters.
	 * 
	 * @param aLength the length of the {@link FskCarrier}.
	 * @param aFrequency the frequency of the {@link FskCarrier}.
	 * @param aSampleRate the sample rate of the {@link FskCarrier}.
	 */
	FskCarrier(int aLength, double aFrequency, int aSampleRate) {
		// Three samples is the least that survives removing a mean and a line. Two points are
		// always fitted exactly by a line and detrend to zero, and one sample leaves the index
		// energy at zero. The frequency must also stay below half the sample rate.
		if (aLength < 3 || !Double.isFinite(aFrequency) || aFrequency <= 0 || aSampleRate <= 0 || aFrequency >= aSampleRate / 2.0) {
			throw new IllegalArgumentException("A carrier requires at least three samples and a finite frequency between zero and Nyquist.");
		}
		_sine = new double[aLength];
		_cosine = new double[aLength];
		double theSineSum = 0;
		double theCosineSum = 0;
		double theSineSlope = 0;
		double theCosineSlope = 0;
		double theIndexEnergy = 0;
		for (int i = 0; i < aLength; i++) {
			// Indices are centred, for example -2 to 2 for five samples, so they sum to zero and
			// mean and slope can be estimated independently.
			final double theIndex = i - (aLength - 1) / 2.0;
			// The phase is zero at the first sample of every window.
			final double theAngle = 2 * Math.PI * i * aFrequency / aSampleRate;
			_sine[i] = Math.sin(theAngle);
			_cosine[i] = Math.cos(theAngle);
			theSineSum += _sine[i];
			theCosineSum += _cosine[i];
			theSineSlope += _sine[i] * theIndex;
			theCosineSlope += _cosine[i] * theIndex;
			theIndexEnergy += theIndex * theIndex;
		}
		_indexEnergy = theIndexEnergy;

		// Remove mean and first-order drift from the reference basis so that
		// low-frequency components in each analyzed window do not dominate the
		// sine/cosine projections.
		final double theSineMean = theSineSum / aLength;
		final double theCosineMean = theCosineSum / aLength;
		// This is the least-squares slope against the centred index. For three samples the index
		// energy is 1 + 0 + 1 = 2.
		final double theSineGradient = theSineSlope / _indexEnergy;
		final double theCosineGradient = theCosineSlope / _indexEnergy;
		double theSineEnergy = 0;
		double theCosineEnergy = 0;
		double theCrossEnergy = 0;
		for (int i = 0; i < aLength; i++) {
			final double theIndex = i - (aLength - 1) / 2.0;
			_sine[i] -= theSineMean + theSineGradient * theIndex;
			_cosine[i] -= theCosineMean + theCosineGradient * theIndex;
			theSineEnergy += _sine[i] * _sine[i];
			theCosineEnergy += _cosine[i] * _cosine[i];
			theCrossEnergy += _sine[i] * _cosine[i];
		}
		_sineEnergy = theSineEnergy;
		_cosineEnergy = theCosineEnergy;
		_crossEnergy = theCrossEnergy;

		// Precompute the determinant once as the same sine/cosine basis is
		// projected against every symbol window.
		_determinant = _sineEnergy * _cosineEnergy - _crossEnergy * _crossEnergy;
	}

	/**
	 * Returns the normalized correlation magnitude for the window starting at the
	 * beginning of the supplied sample array.
	 *
	 * @param aSamples The samples for which the correlation magnitude shall be
	 *        computed.
	 * @return The normalized correlation magnitude.
	 */
	double toCorrelation(short[] aSamples) {
		return toCorrelation(aSamples, 0);
	}

	/**
	 * Returns the normalized correlation magnitude for the window starting at
	 * {@code aOffset}.
	 */
	double toCorrelation(short[] aSamples, int aOffset) {
		// An offset equal to the sample count minus the window length is the last one allowed; the
		// window then ends exactly at the array end.
		if (aOffset < 0 || aOffset > aSamples.length - _sine.length) {
			throw new IndexOutOfBoundsException("The carrier window must fit within the supplied samples.");
		}
		// Estimate the local DC offset and slope for this exact symbol window.
		double theSum = 0;
		double theSlope = 0;
		for (int i = 0; i < _sine.length; i++) {
			final double theSample = aSamples[aOffset + i];
			theSum += theSample;
			// This uses the same centred index as the constructor, so dividing by the stored index
			// energy gives the slope of this window.
			theSlope += theSample * (i - (_sine.length - 1) / 2.0);
		}
		final double theMean = theSum / _sine.length;
		final double theGradient = theSlope / _indexEnergy;
		// Detrend each sample and compute the projections in the same pass as the
		// total energy.
		double theEnergy = 0;
		double theSineProduct = 0;
		double theCosineProduct = 0;
		for (int i = 0; i < _sine.length; i++) {
			final double theSample = aSamples[aOffset + i] - theMean - theGradient * (i - (_sine.length - 1) / 2.0);
			theEnergy += theSample * theSample;
			theSineProduct += theSample * _sine[i];
			theCosineProduct += theSample * _cosine[i];
		}
		// A constant or perfectly linear window has no energy left after detrending and yields 0
		// instead of dividing by zero.
		if (theEnergy <= 0 || _determinant <= 0) {
			return 0;
		}
		// Solve the two normal equations of the least-squares fit analytically.
		final double theProjection = (_cosineEnergy * theSineProduct * theSineProduct + _sineEnergy * theCosineProduct * theCosineProduct - 2 * _crossEnergy * theSineProduct * theCosineProduct) / _determinant;
		// The fitted share of the window energy is clamped to [0, 1] against rounding, then
		// square-rooted. A share of 0.25 gives 0.5.
		return Math.sqrt(Math.max(0, Math.min(1, theProjection / theEnergy)));
	}
}
