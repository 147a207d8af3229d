/*
 * Holds an immutable set of audio line parameters and converts it into the configuration objects
 * that the modem library and Java Sound need. Every instance goes through the seven-argument
 * constructor, which rejects nulls, a non-positive preamble and a negative silence threshold. The
 * shorter constructors and each with method delegate to it, so copies get the same checks. Every
 * modem metrics method fixes ModulationFormat.SHORT. The overloads that take a rate and channel
 * selector let a decoder describe the stream it really receives instead of the stored values.
 */
package club.gardatec.audioline;

import java.util.Objects;

import javax.sound.sampled.AudioFormat;

import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.FrequencyThreshold;
import org.zalmerel.modem.FskModemConfiguration;
import org.zalmerel.modem.FskModemMetrics;
import org.zalmerel.modem.FskModemMode;
import org.zalmerel.modem.ModulationFormat;
import org.zalmerel.modem.PwmModemConfiguration;
import org.zalmerel.modem.PwmModemMetrics;
import org.zalmerel.modem.PwmModemMode;
import org.zalmerel.modem.SampleRate;
import org.zalmerel.modem.ext.morse.MorseModemConfiguration;
import org.zalmerel.modem.ext.morse.MorseModemMetrics;
import org.zalmerel.modem.ext.morse.MorseModemMode;
import org.zalmerel.modem.ext.morse.MorseProbeConfiguration;
import org.zalmerel.modem.ext.morse.MorseProbeMetrics;
import org.zalmerel.modem.ext.morse.MorseProbeMode;

public final class AudioLineSettings {

	/**
	 * Bit depth for toAudioFormat; divided by Byte.SIZE, it also gives bytes per sample per
	 * channel.
	 */
	private static final int PCM_BITS_PER_SAMPLE = 16;

	/**
	 * Read only by toPwmModemMetrics, to choose its PWM mode, apart from the getter and the copies
	 * made by the with methods.
	 */
	private final AudioLineProfile _profile;
	private final SampleRate _sampleRate;
	private final ChannelSelector _channelSelector;
	private final FskModemMode _modemMode;
	private final FrequencyThreshold _frequencyThreshold;
	private final int _preambleBits;
	private final int _silenceThreshold;

	/**
	 * Defaults to a three-bit preamble, then to the SHORT format's silence threshold through the
	 * next constructor.
	 */
	public AudioLineSettings(AudioLineProfile aProfile, SampleRate aSampleRate, ChannelSelector aChannelSelector, FskModemMode aModemMode, FrequencyThreshold aFrequencyThreshold) {
		this(aProfile, aSampleRate, aChannelSelector, aModemMode, aFrequencyThreshold, 3);
	}

	public AudioLineSettings(AudioLineProfile aProfile, SampleRate aSampleRate, ChannelSelector aChannelSelector, FskModemMode aModemMode, FrequencyThreshold aFrequencyThreshold,
			int aPreambleBits) {
		this(aProfile, aSampleRate, aChannelSelector, aModemMode, aFrequencyThreshold, aPreambleBits, ModulationFormat.SHORT.getSilenceThreshold());
	}

	public AudioLineSettings(AudioLineProfile aProfile, SampleRate aSampleRate, ChannelSelector aChannelSelector, FskModemMode aModemMode, FrequencyThreshold aFrequencyThreshold,
			int aPreambleBits, int aSilenceThreshold) {
		_profile = Objects.requireNonNull(aProfile, "The audio link profile must not be null.");
		_sampleRate = Objects.requireNonNull(aSampleRate, "The sample rate must not be null.");
		_channelSelector = Objects.requireNonNull(aChannelSelector, "The channel selector must not be null.");
		_modemMode = Objects.requireNonNull(aModemMode, "The modem mode must not be null.");
		_frequencyThreshold = Objects.requireNonNull(aFrequencyThreshold, "The frequency threshold must not be null.");
		// Zero is rejected along with negatives, while the silence threshold below may be zero.
		if (aPreambleBits <= 0) {
			throw new IllegalArgumentException("The number of preamble bits must be greater than zero.");
		}
		if (aSilenceThreshold < 0) {
			throw new IllegalArgumentException("The silence threshold must not be negative.");
		}
		_preambleBits = aPreambleBits;
		_silenceThreshold = aSilenceThreshold;
	}

	public AudioLineProfile getProfile() {
		return _profile;
	}

	public SampleRate getSampleRate() {
		return _sampleRate;
	}

	public ChannelSelector getChannelSelector() {
		return _channelSelector;
	}

	public FskModemMode getModemMode() {
		return _modemMode;
	}

	public FrequencyThreshold getFrequencyThreshold() {
		return _frequencyThreshold;
	}

	public int getPreambleBits() {
		return _preambleBits;
	}

	public int getSilenceThreshold() {
		return _silenceThreshold;
	}

	/**
	 * Creates the matching 16-bit PCM JAVA Sound format.
	 */
	public AudioFormat toAudioFormat() {
		// Example: a selector reporting two channels at 44100 Hz gives frames of 2 * 16 / 8 = 4
		// bytes and a frame rate of 44100, one frame per sample instant. The final false makes the
		// samples little-endian.
		final int theChannels = _channelSelector.getChannelCount();
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, _sampleRate.getValue(), PCM_BITS_PER_SAMPLE, theChannels, theChannels * PCM_BITS_PER_SAMPLE / Byte.SIZE,
				_sampleRate.getValue(), false);
	}

	/**
	 * Creates byte-stream FSK metrics.
	 */
	public FskModemMetrics toFskModemMetrics() {
		// Uses the stored rate and channel selector; this is how an encoder built by
		// AudioLineFormat gets its metrics.
		return toFskModemMetrics(_sampleRate.getValue(), _channelSelector);
	}

	/**
	 * Creates byte-stream FSK metrics for the given stream shape.
	 */
	public FskModemMetrics toFskModemMetrics(int aSampleRate, ChannelSelector aChannelSelector) {
		// All stored FSK values go in: modem mode, frequency threshold, preamble bits and silence
		// threshold. Only the rate and channel layout come from the arguments.
		return FskModemConfiguration.builder().withMetrics(_modemMode).withSampleRate(aSampleRate).withModulationFormat(ModulationFormat.SHORT).withChannelSelector(aChannelSelector)
				.withFrequencyThreshold(_frequencyThreshold).withPreambleBits(_preambleBits).withSilenceThreshold(_silenceThreshold).build();
	}

	/**
	 * Creates byte-stream PWM metrics.
	 */
	public PwmModemMetrics toPwmModemMetrics() {
		return toPwmModemMetrics(_sampleRate.getValue(), _channelSelector);
	}

	/**
	 * Creates byte-stream PWM metrics for the given stream shape.
	 */
	public PwmModemMetrics toPwmModemMetrics(int aSampleRate, ChannelSelector aChannelSelector) {
		// The FSK modem mode and frequency threshold play no part here. AUDIO gives SOFT_MODEM_1,
		// and any other profile, which in AudioLineProfile is LINE, gives SOFT_MODEM_2.
		final PwmModemMode theMode = _profile == AudioLineProfile.AUDIO ? PwmModemMode.SOFT_MODEM_1 : PwmModemMode.SOFT_MODEM_2;
		// The stored silence threshold serves as the PWM signal threshold, next to the stored
		// preamble length.
		return PwmModemConfiguration.builder(theMode).withSampleRate(aSampleRate).withModulationFormat(ModulationFormat.SHORT).withChannelSelector(aChannelSelector)
				.withSignalThreshold(_silenceThreshold).withPreambleBits(_preambleBits).build();
	}

	/**
	 * Creates Morse modem metrics for the requested Morse mode.
	 */
	public MorseModemMetrics toMorseModemMetrics(MorseModemMode aMode) {
		// Morse metrics use only the requested mode plus the stored rate and channel layout; the
		// FSK mode, preamble and thresholds are ignored.
		return toMorseModemMetrics(aMode, _sampleRate.getValue(), _channelSelector);
	}

	/**
	 * Same as above, but the rate and channel layout come from the caller.
	 */
	public MorseModemMetrics toMorseModemMetrics(MorseModemMode aMode, int aSampleRate, ChannelSelector aChannelSelector) {
		return MorseModemConfiguration.builder(aMode).withSampleRate(aSampleRate).withModulationFormat(ModulationFormat.SHORT).withChannelSelector(aChannelSelector).build();
	}

	/**
	 * Creates Morse probe metrics for the requested probe mode.
	 */
	public MorseProbeMetrics toMorseProbeMetrics(MorseProbeMode aMode, int aSampleRate, ChannelSelector aChannelSelector) {
		// Reads no field of this instance: the mode, rate and channel layout all come from the
		// arguments, and the modulation format is fixed.
		return MorseProbeConfiguration.builder(aMode).withSampleRate(aSampleRate).withModulationFormat(ModulationFormat.SHORT).withChannelSelector(aChannelSelector).build();
	}

	/**
	 * Each with method returns a new instance with one value replaced and leaves this one
	 * unchanged. The full constructor runs its checks again, so withPreambleBits(0) or
	 * withSilenceThreshold(-1) throws IllegalArgumentException.
	 */
	public AudioLineSettings withSampleRate(SampleRate aSampleRate) {
		return new AudioLineSettings(_profile, aSampleRate, _channelSelector, _modemMode, _frequencyThreshold, _preambleBits, _silenceThreshold);
	}

	public AudioLineSettings withChannelSelector(ChannelSelector aChannelSelector) {
		return new AudioLineSettings(_profile, _sampleRate, aChannelSelector, _modemMode, _frequencyThreshold, _preambleBits, _silenceThreshold);
	}

	public AudioLineSettings withModemMode(FskModemMode aModemMode) {
		return new AudioLineSettings(_profile, _sampleRate, _channelSelector, aModemMode, _frequencyThreshold, _preambleBits, _silenceThreshold);
	}

	public AudioLineSettings withFrequencyThreshold(FrequencyThreshold aFrequencyThreshold) {
		return new AudioLineSettings(_profile, _sampleRate, _channelSelector, _modemMode, aFrequencyThreshold, _preambleBits, _silenceThreshold);
	}

	public AudioLineSettings withPreambleBits(int aPreambleBits) {
		return new AudioLineSettings(_profile, _sampleRate, _channelSelector, _modemMode, _frequencyThreshold, aPreambleBits, _silenceThreshold);
	}

	public AudioLineSettings withSilenceThreshold(int aSilenceThreshold) {
		return new AudioLineSettings(_profile, _sampleRate, _channelSelector, _modemMode, _frequencyThreshold, _preambleBits, aSilenceThreshold);
	}
}
