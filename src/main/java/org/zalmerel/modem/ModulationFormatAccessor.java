package org.zalmerel.modem;

/**
 * Provides an accessor for a {@link ModulationFormat} property.
 */
public interface ModulationFormatAccessor {

	/**
	 * Retrieves the {@link ModulationFormat} from the {@link ModulationFormat}
	 * property.
	 * 
	 * @return The {@link ModulationFormat} stored by the {@link ModulationFormat}
	 *         property.
	 */
	ModulationFormat getModulationFormat();

	/**
	 * Provides a mutator for a {@link ModulationFormat} property.
	 */
	public interface ModulationFormatMutator {
		/**
		 * Sets the {@link ModulationFormat} for the {@link ModulationFormat} property.
		 * 
		 * @param aModulationFormat The {@link ModulationFormat} to be stored by the
		 *        {@link ModulationFormat} property.
		 */
		void setModulationFormat( ModulationFormat aModulationFormat );
	}

	/**
	 * Provides a builder method for a {@link ModulationFormat} property returning
	 * the builder for applying multiple build operations.
	 *
	 * @param <B> The builder which implements the {@link ModulationFormatBuilder}.
	 */
	public interface ModulationFormatBuilder<B extends ModulationFormatBuilder<B>> {

		/**
		 * Sets the {@link ModulationFormat} for the {@link ModulationFormat} property.
		 * 
		 * @param aModulationFormat The {@link ModulationFormat} to be stored by the
		 *        {@link ModulationFormat} property.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		B withModulationFormat( ModulationFormat aModulationFormat );
	}

	/**
	 * Provides a {@link ModulationFormat} property.
	 */
	public interface ModulationFormatProperty extends ModulationFormatAccessor, ModulationFormatAccessor.ModulationFormatMutator {

		/**
		 * Sets the {@link ModulationFormat} for the {@link ModulationFormat} property.
		 * 
		 * @param aModulationFormat The {@link ModulationFormat} to be stored by the
		 *        {@link ModulationFormat} property returning the very same value.
		 * 
		 * @return the {@link ModulationFormat} for further processing.
		 */
		default ModulationFormat letModulationFormat( ModulationFormat aModulationFormat ) {
			// Stores the value through the mutator and hands the argument back, so setting and
			// using it fit in one expression. Any checks or side effects are those of
			// setModulationFormat.
			setModulationFormat( aModulationFormat );
			// Returns the argument, not a re-read of the property. An implementation that adjusts
			// the stored value is not reflected in this result.
			return aModulationFormat;
		}
	}
}
