package org.zalmerel.modem;

/**
 * Provides an accessor for an FSK frequency threshold property.
 */
public interface FrequencyThresholdAccessor {

	/**
	 * Retrieves the FSK frequency threshold from the FSK frequency threshold
	 * property.
	 * 
	 * @return The {@link FrequencyThreshold} stored by the FSK frequency
	 *         threshold property.
	 */
	FrequencyThreshold getFrequencyThreshold();

	/**
	 * Provides a mutator for an FSK frequency threshold property.
	 */
	public interface FrequencyThresholdMutator {

		/**
		 * Sets the {@link FrequencyThreshold} for the FSK frequency threshold
		 * property.
		 * 
		 * @param aFrequencyThreshold The {@link FrequencyThreshold} to be stored
		 *        by the FSK frequency threshold property.
		 */
		void setFrequencyThreshold(FrequencyThreshold aFrequencyThreshold);
	}

	/**
	 * Provides a builder method for a FSK frequency threshold property returning
	 * the builder for applying multiple build operations.
	 *
	 * @param <B> The builder which implements the
	 *        {@link FrequencyThresholdBuilder}.
	 */
	public interface FrequencyThresholdBuilder<B extends FrequencyThresholdBuilder<B>> {

		/**
		 * Sets the {@link FrequencyThreshold} for the FSK frequency threshold
		 * property.
		 * 
		 * @param aFrequencyThreshold The {@link FrequencyThreshold} to be stored
		 *        by the FSK frequency threshold property.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		B withFrequencyThreshold(FrequencyThreshold aFrequencyThreshold);
	}

	/**
	 * Provides a FSK frequency threshold property.
	 */
	public interface FrequencyThresholdProperty extends FrequencyThresholdAccessor, FrequencyThresholdMutator {

		/**
		 * Sets the {@link FrequencyThreshold} for the FSK frequency threshold
		 * property.
		 * 
		 * @param aFrequencyThreshold The {@link FrequencyThreshold} to be stored
		 *        by the FSK frequency threshold property.
		 * 
		 * @return Returns the given parameter.
		 */
		default FrequencyThreshold letFrequencyThreshold(FrequencyThreshold aFrequencyThreshold) {
			// The value is stored first and the same argument is then handed back, so a caller can
			// set and use the threshold within one expression.
			setFrequencyThreshold(aFrequencyThreshold);
			// This is the argument as passed, not a value read back through getFrequencyThreshold,
			// so any adjustment the setter makes is not reflected here.
			return aFrequencyThreshold;
		}
	}
}
