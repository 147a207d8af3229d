package org.zalmerel.modem;

/**
 * Provides an accessor for a sample rate property.
 */
public interface SampleRateAccessor {

	/**
	 * Retrieves the sample rate from the sample rate property.
	 * 
	 * @return The PCM frames per second stored by the sample rate property.
	 */
	int getSampleRate();

	/**
	 * Provides a builder method for a sample rate property returning the
	 * builder for applying multiple build operations.
	 *
	 * @param <B> The builder which implements the {@link SampleRateBuilder}.
	 */
	public interface SampleRateBuilder<B extends SampleRateBuilder<B>> {

		/**
		 * Sets the sample rate for the sample rate property.
		 * 
		 * @param aSampleRate The PCM frames per second to be stored by the
		 *        sample rate property.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		B withSampleRate(int aSampleRate);
	}
}
