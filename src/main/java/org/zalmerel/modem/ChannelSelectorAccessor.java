package org.zalmerel.modem;

/**
 * Provides an accessor for a channel selector property.
 */
public interface ChannelSelectorAccessor {

	/**
	 * Retrieves the channel selector from the channel selector property.
	 * 
	 * @return The {@link ChannelSelector} stored by the channel selector
	 *         property.
	 */
	ChannelSelector getChannelSelector();

	/**
	 * Provides a mutator for a channel selector property.
	 */
	public interface ChannelSelectorMutator {

		/**
		 * Sets the {@link ChannelSelector} for the channel selector property.
		 * 
		 * @param aChannelSelector The {@link ChannelSelector} to be stored by
		 *        the channel selector property.
		 */
		void setChannelSelector(ChannelSelector aChannelSelector);
	}

	/**
	 * Provides a builder method for a channel selector property returning the
	 * builder for applying multiple build operations.
	 *
	 * @param <B> The builder which implements the {@link ChannelSelectorBuilder}.
	 */
	public interface ChannelSelectorBuilder<B extends ChannelSelectorBuilder<B>> {

		/**
		 * Sets the {@link ChannelSelector} for the channel selector property.
		 * 
		 * @param aChannelSelector The {@link ChannelSelector} to be stored by the
		 *        channel selector property.
		 * 
		 * @return The builder for applying multiple build operations.
		 */
		B withChannelSelector(ChannelSelector aChannelSelector);
	}

	/**
	 * Provides a channel selector property.
	 */
	public interface ChannelSelectorProperty extends ChannelSelectorAccessor, ChannelSelectorMutator {

		/**
		 * Sets the {@link ChannelSelector} for the channel selector property.
		 * 
		 * @param aChannelSelector The {@link ChannelSelector} to be stored by the
		 *        channel selector property.
		 * 
		 * @return Returns the given parameter.
		 */
		default ChannelSelector letChannelSelector(ChannelSelector aChannelSelector) {
			// The value is stored first and the same argument is then handed back, so a caller can
			// set and use it within one expression.
			setChannelSelector(aChannelSelector);
			// This is the argument as passed, not a value read back through getChannelSelector, so
			// any adjustment the setter makes is not reflected here.
			return aChannelSelector;
		}
	}
}
