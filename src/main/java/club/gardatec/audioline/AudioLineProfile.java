/*
 * Provides two preset bundles, AUDIO and LINE, of the values that AudioLineSettings needs.
 * toSettings turns a preset into a settings object that records which preset it came from.
 */
package club.gardatec.audioline;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.FrequencyThreshold;
import org.zalmerel.modem.FskModemMode;
import org.zalmerel.modem.ModulationFormat;
import org.zalmerel.modem.SampleRate;

/**
 * Shared defaults for audio line settings.
 */
public enum AudioLineProfile {

	/**
	 * The preamble length is half the SOFT_MODEM_1 baud rate, truncated to an int by the cast. The
	 * silence threshold is fixed at 1000 instead of taken from the modulation format.
	 */
	AUDIO(SampleRate.HZ_44100, ChannelSelector.MONO, FskModemMode.SOFT_MODEM_1, FrequencyThreshold.THRESHOLD_60,
			(int) (FskModemMode.SOFT_MODEM_1.getBaudRate() / 2), 1000),
	/**
	 * Uses a three-bit preamble and the SHORT modulation format's own silence threshold, the same
	 * defaults that the shorter AudioLineSettings constructors apply.
	 */
	LINE(SampleRate.HZ_44100, ChannelSelector.MONO, FskModemMode.SOFT_MODEM_5, FrequencyThreshold.THRESHOLD_20, 3,
			ModulationFormat.SHORT.getSilenceThreshold());

	private final SampleRate _sampleRate;
	private final ChannelSelector _channelSelector;
	private final FskModemMode _modemMode;
	private final FrequencyThreshold _frequencyThreshold;
	private final int _preambleBits;
	private final int _silenceThreshold;

	AudioLineProfile(SampleRate aSampleRate, ChannelSelector aChannelSelector, FskModemMode aModemMode, FrequencyThreshold aFrequencyThreshold, int aPreambleBits, int aSilenceThreshold) {
		_sampleRate = aSampleRate;
		_channelSelector = aChannelSelector;
		_modemMode = aModemMode;
		_frequencyThreshold = aFrequencyThreshold;
		_preambleBits = aPreambleBits;
		_silenceThreshold = aSilenceThreshold;
	}

	/**
	 * Passes this constant as the profile, which later selects the PWM mode in toPwmModemMetrics.
	 * The settings constructor validates the preset values on each call, not when the enum loads.
	 */
	public AudioLineSettings toSettings() {
		return new AudioLineSettings(this, _sampleRate, _channelSelector, _modemMode, _frequencyThreshold, _preambleBits, _silenceThreshold);
	}
}
