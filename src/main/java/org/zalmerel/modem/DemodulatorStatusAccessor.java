package org.zalmerel.modem;

/**
 * Provides an accessor for a demodulator status property.
 */
public interface DemodulatorStatusAccessor {

	/**
	 * Retrieves the demodulator status from the demodulator status property.
	 * 
	 * @return The {@link DemodulatorStatus} stored by the demodulator status
	 *         property.
	 */
	DemodulatorStatus getDemodulatorStatus();

	/**
	 * Provides a mutator for a demodulator status property.
	 */
	public interface DemodulatorStatusMutator {

		/**
		 * Sets the {@link DemodulatorStatus} for the demodulator status
		 * property.
		 * 
		 * @param aDemodulatorStatus The {@link DemodulatorStatus} to be stored
		 *        by the demodulator status property.
		 */
		void setDemodulatorStatus(DemodulatorStatus aDemodulatorStatus);
	}

	/**
	 * Provides a builder method for a demodulator status property returning the
	 * builder for applying multiple build operations.
	 *
	 * @param <B> The builder which implements the
	 *        {@link DemodulatorStatusBuilder}.
	 */
	public interface DemodulatorStatusBuilder<B extends DemodulatorStatusBuilder<B>> {

		/**
		 * Sets the {@link DemodulatorStatus} for the demodulator status
		 * property.
		 * 
		 * @param aDemodulatorStatus The {@link DemodulatorStatus} to be stored
		 *        by the demodulator status property.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		B withDemodulatorStatus(DemodulatorStatus aDemodulatorStatus);
	}

	/**
	 * Provides a demodulator status property.
	 */
	public interface DemodulatorStatusProperty extends DemodulatorStatusAccessor, DemodulatorStatusMutator {

		/**
		 * Sets the {@link DemodulatorStatus} for the demodulator status
		 * property.
		 * 
		 * @param aDemodulatorStatus The {@link DemodulatorStatus} to be stored
		 *        by the demodulator status property.
		 * 
		 * @return Returns the given parameter.
		 */
		default DemodulatorStatus letDemodulatorStatus(DemodulatorStatus aDemodulatorStatus) {
			// The value is stored first and the same argument is then handed back, so a caller can
			// set and use the status within one expression.
			setDemodulatorStatus(aDemodulatorStatus);
			// This is the argument as passed, not a value read back through getDemodulatorStatus,
			// so any adjustment the setter makes is not reflected here.
			return aDemodulatorStatus;
		}
	}
}
