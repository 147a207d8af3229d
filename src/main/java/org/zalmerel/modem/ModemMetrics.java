package org.zalmerel.modem;

/**
 * Basic modem metrics, defaulting to 44.1 kHz, {@link ModulationFormat#SHORT}
 * samples and {@link ChannelSelector#MONO}.
 */
public interface ModemMetrics extends SampleRateAccessor, ModulationFormatAccessor, ChannelSelectorAccessor {

	/**
	 * Defaults apply only where an implementation does not override these accessors.
	 */
	@Override
	default int getSampleRate() {
		return 44_100;
	}

	@Override
	default ModulationFormat getModulationFormat() {
		return ModulationFormat.SHORT;
	}

	@Override
	default ChannelSelector getChannelSelector() {
		return ChannelSelector.MONO;
	}
}
