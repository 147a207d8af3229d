package org.zalmerel.modem;

/**
 * Provides an accessor for a {@link ModulatorStatus} property.
 */
public interface ModulatorStatusAccessor {

	/**
	 * Retrieves the {@link ModulatorStatus} from the {@link ModulatorStatus}
	 * property.
	 * 
	 * @return The {@link ModulatorStatus} stored by the {@link ModulatorStatus}
	 *         property.
	 */
	ModulatorStatus getModulatorStatus();

	/**
	 * Provides a mutator for a {@link ModulatorStatus} property.
	 */
	public interface ModulatorStatusMutator {
		/**
		 * Sets the {@link ModulatorStatus} for the {@link ModulatorStatus} property.
		 * 
		 * @param aModulatorStatus The {@link ModulatorStatus} to be stored by the
		 *        {@link ModulatorStatus} property.
		 */
		void setModulatorStatus( ModulatorStatus aModulatorStatus );
	}

	/**
	 * Provides a builder method for a {@link ModulatorStatus} property returning the
	 * builder for applying multiple build operations.
	 *
	 * @param <B> The builder which implements the {@link ModulatorStatusBuilder}.
	 */
	public interface ModulatorStatusBuilder<B extends ModulatorStatusBuilder<B>> {

		/**
		 * Sets the {@link ModulatorStatus} for the {@link ModulatorStatus} property.
		 * 
		 * @param aModulatorStatus The {@link ModulatorStatus} to be stored by the
		 *        {@link ModulatorStatus} property.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		B withModulatorStatus( ModulatorStatus aModulatorStatus );
	}

	/**
	 * Provides a {@link ModulatorStatus} property.
	 */
	public interface ModulatorStatusProperty extends ModulatorStatusAccessor, ModulatorStatusAccessor.ModulatorStatusMutator {

		/**
		 * Sets the {@link ModulatorStatus} for the {@link ModulatorStatus} property.
		 * 
		 * @param aModulatorStatus The {@link ModulatorStatus} to be stored by the
		 *        {@link ModulatorStatus} property returning the very same value.
		 * 
		 * @return the {@link ModulatorStatus} for further processing.
		 */
		default ModulatorStatus letModulatorStatus( ModulatorStatus aModulatorStatus ) {
			// Stores the value through the mutator and hands the argument back, so setting and
			// using it fit in one expression. Any checks or side effects are those of
			// setModulatorStatus.
			setModulatorStatus( aModulatorStatus );
			// Returns the argument, not a re-read of the property. An implementation that adjusts
			// the stored status is not reflected here.
			return aModulatorStatus;
		}
	}
}
