/*
 * Command-line tool that moves bytes, Morse text or tape files through audio, either to and from a
 * Java Sound device or a WAV file. main declares the options and the allowed syntax and hands them
 * to a TuiHelper builder. Its callback turns the resolved properties into settings and then lists
 * devices, sends or receives. Sending opens a file or standard input, picks a WAV or device sink,
 * and encodes through a wrapper that checks for cancellation on every chunk. Receiving opens a WAV
 * or device receiver and runs a polling loop for the chosen format. Each loop stops when the
 * thread is interrupted, when the WAV input runs out, or after an idle period on live input.
 */
package club.gardatec.audioline;

import static org.zalmerel.cli.CliSugar.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.LongConsumer;

import javax.sound.sampled.LineUnavailableException;

import org.zalmerel.archetype.CliHelper;
import org.zalmerel.archetype.CliProgress;
import org.zalmerel.archetype.CliReporter;
import org.zalmerel.archetype.TuiHelper;
import org.zalmerel.audio.JavaSoundDevice;
import org.zalmerel.audio.JavaSoundDeviceProvider;
import org.zalmerel.audio.JavaSoundShortsReceiver;
import org.zalmerel.audio.JavaSoundShortsSource;
import org.zalmerel.audio.WavShortsReceiver;
import org.zalmerel.audio.WavShortsSource;
import org.zalmerel.cli.ConfigurationOption;
import org.zalmerel.cli.EnumOption;
import org.zalmerel.cli.Example;
import org.zalmerel.cli.FileOption;
import org.zalmerel.cli.Flag;
import org.zalmerel.cli.IntOption;
import org.zalmerel.cli.Operation;
import org.zalmerel.cli.StringOption;
import org.zalmerel.cli.Term;
import org.zalmerel.cli.ext.tui.TuiFlag;
import org.zalmerel.data.AsciiColorPalette;
import org.zalmerel.io.DeferredOutputStream;
import org.zalmerel.io.ShortTransmitterDecorator;
import org.zalmerel.io.ShortsReceiver;
import org.zalmerel.io.ShortsSource;
import org.zalmerel.logger.LogPriority;
import org.zalmerel.logger.RuntimeLogger;
import org.zalmerel.logger.RuntimeLoggerFactorySingleton;
import org.zalmerel.modem.BytesModemDecoder;
import org.zalmerel.modem.BytesModemEncoder;
import org.zalmerel.modem.ChannelSelector;
import org.zalmerel.modem.FrequencyThreshold;
import org.zalmerel.modem.FskModemMode;
import org.zalmerel.modem.PwmModemMetrics;
import org.zalmerel.modem.SampleRate;
import org.zalmerel.modem.TapeRecordingDecoder;
import org.zalmerel.modem.ext.morse.MorseModemDecoder;
import org.zalmerel.modem.ext.morse.MorseModemEncoder;
import org.zalmerel.modem.ext.morse.MorseModemMetrics;
import org.zalmerel.modem.ext.morse.MorseModemMode;
import org.zalmerel.modem.ext.morse.MorseProbeMode;
import org.zalmerel.properties.ext.application.ApplicationProperties;
import org.zalmerel.textual.Font;
import org.zalmerel.textual.FontFamily;
import org.zalmerel.textual.FontStyle;

/**
 * Command-line application for transferring arbitrary bytes or UTF-8 payloads
 * over an audio device, a loopback cable or a WAV file.
 */
public class Main {

	// /////////////////////////////////////////////////////////////////////////
	// CONSTANTS:
	// /////////////////////////////////////////////////////////////////////////

	private static final RuntimeLogger LOGGER = RuntimeLoggerFactorySingleton.createRuntimeLogger();
	/**
	 * Base name used for the title, the default configuration file name and the builder's name.
	 */
	private static final String NAME = "audioline";
	/**
	 * Upper-cased name between tildes, i.e. "~AUDIOLINE~", shown as the banner title.
	 */
	private static final String TITLE = "~" + NAME.toUpperCase() + "~";
	/**
	 * Default properties file ("audioline.ini"), passed to the builder as its file path.
	 */
	private static final String DEFAULT_CONFIG = NAME + ".ini";
	private static final String DESCRIPTION = "Transfers byte streams, Morse text, Atari XEX files and Commodore PRG files through audio devices or WAV files.";
	private static final String LICENSE_NOTE = "You may choose between the LGPL v3.0 or later and the Apache License v2.0 when using this software";
	private static final String COPYRIGHT = "Copyright (c) by EXAMPLE CODES | See [https://www.docs.example/manpages/audioline_manpage]";

	/**
	 * Palette and font for the banner the builder renders.
	 */
	private static final char[] BANNER_PALETTE = AsciiColorPalette.MAX_LEVEL_GRAY.getPalette();
	private static final Font BANNER_FONT = new Font(FontFamily.DIALOG, FontStyle.BOLD);

	/**
	 * Fallback for --receive-idle-millis. Live reception ends after this many milliseconds without
	 * new data or signal; toReceive rejects values of zero or below.
	 */
	private static final int DEFAULT_RECEIVE_IDLE_MILLIS = 1_500;
	/**
	 * Chunk size for each read while sending: 256 chars for Morse or 256 bytes for the byte
	 * modems.
	 */
	private static final int TRANSFER_BUFFER_SIZE = 256;
	/**
	 * Largest run of PCM samples handled at once: 256 * 32 = 8192 shorts. The interruptible source
	 * splits writes to this size, and tape reception reads at most this many shorts per decode.
	 */
	private static final int PCM_BUFFER_SIZE = TRANSFER_BUFFER_SIZE * 32;
	/**
	 * Pause between polls when a receive loop finds nothing available, so the loop does not spin
	 * on live input.
	 */
	private static final int RECEIVE_SLEEP_MILLIS = 10;
	/**
	 * Interval between debug diagnostic lines printed while a live receive is still waiting.
	 */
	private static final int RECEIVE_DIAGNOSTICS_MILLIS = 1_000;
	/**
	 * Identifier given to the reporter when it creates the send progress indicator.
	 */
	private static final String TRANSMIT_PROGRESS_ID = "audioline.send";

	/**
	 * Property keys that bind each option to its entry in the properties file, so a value can come
	 * from the command line or the configuration.
	 */
	private static final String CHANNEL_SELECTOR_PROPERTY = "channelSelector";
	private static final String FREQUENCY_THRESHOLD_PROPERTY = "frequencyThreshold";
	private static final String FORMAT_PROPERTY = "format";
	private static final String INPUT_DEVICE_PROPERTY = "inputDevice";
	private static final String INPUT_FILE_PROPERTY = "inputFile";
	private static final String LIST_DEVICES_PROPERTY = "listDevices";
	private static final String MODEM_MODE_PROPERTY = "modemMode";
	private static final String MORSE_MODE_PROPERTY = "morseMode";
	private static final String MORSE_PROBE_MODE_PROPERTY = "morseProbeMode";
	private static final String OUTPUT_DEVICE_PROPERTY = "outputDevice";
	private static final String OUTPUT_FILE_PROPERTY = "outputFile";
	private static final String PREAMBLE_BITS_PROPERTY = "preambleBits";
	private static final String PROFILE_PROPERTY = "profile";
	private static final String RECEIVE_IDLE_MILLIS_PROPERTY = "receiveIdleMillis";
	private static final String SAMPLE_RATE_PROPERTY = "sampleRate";
	private static final String SILENCE_THRESHOLD_PROPERTY = "silenceThreshold";

	// /////////////////////////////////////////////////////////////////////////
	// IMPLEMENTATIONS:
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Runs this application.
	 *
	 * @param aArgs The command-line arguments.
	 */
	public static void main(String[] aArgs) {
		final Operation theReceiveOperation = operation("receive", "Receive a transmission from a WAV file or the selected input device (use --quiet when writing the payload to standard output).");
		final Operation theSendOperation = operation("send", "Send standard input or an input file to a WAV file or the selected output device.");
		final EnumOption<ChannelSelector> theChannelSelectorArg = enumOption('c', "channel-selector", ChannelSelector.class, CHANNEL_SELECTOR_PROPERTY, "The PCM channel arrangement to use: {0}.").withDescriptionArgument(ChannelSelector.values());
		final EnumOption<FrequencyThreshold> theFrequencyThresholdArg = enumOption('t', "frequency-threshold", FrequencyThreshold.class, FREQUENCY_THRESHOLD_PROPERTY, "The accepted FSK frequency correlation variance: {0}.").withDescriptionArgument(FrequencyThreshold.values());
		final EnumOption<AudioLineFormat> theFormatArg = enumOption('f', "format", AudioLineFormat.class, FORMAT_PROPERTY, "The modem transport or tape format to use: {0}.").withDescriptionArgument(AudioLineFormat.values());
		final EnumOption<FskModemMode> theModemModeArg = enumOption('m', "modem-mode", FskModemMode.class, MODEM_MODE_PROPERTY, "The FSK modem mode to use: {0}.").withDescriptionArgument(FskModemMode.values());
		final EnumOption<MorseModemMode> theMorseModeArg = enumOption("morse-mode", MorseModemMode.class, MORSE_MODE_PROPERTY, "The Morse mode used for transmission or exact reception; omit it during reception to probe automatically: {0}.").withDescriptionArgument(MorseModemMode.values());
		final EnumOption<MorseProbeMode> theMorseProbeModeArg = enumOption("morse-probe-mode", MorseProbeMode.class, MORSE_PROBE_MODE_PROPERTY, "The automatic Morse reception search mode to use: {0}.").withDescriptionArgument(MorseProbeMode.values());
		// The description asks for a positive value, but this method does not check it; the value
		// only flows into the settings.
		final IntOption thePreambleBitsArg = intOption("preamble-bits", PREAMBLE_BITS_PROPERTY, "The positive number of preamble bits preceding each modem data block.");
		final IntOption theSilenceThresholdArg = intOption("silence-threshold", SILENCE_THRESHOLD_PROPERTY, "The non-negative root mean square amplitude treated as silence by modem, live tape and Morse reception.");
		final EnumOption<AudioLineProfile> theProfileArg = enumOption('p', "profile", AudioLineProfile.class, PROFILE_PROPERTY, "The transmission profile to use (defaults to {1}): {0}.").withDescriptionArguments(AudioLineProfile.values(), AudioLineProfile.AUDIO);
		final EnumOption<SampleRate> theSampleRateArg = enumOption('S', "sample-rate", SampleRate.class, SAMPLE_RATE_PROPERTY, "The PCM sample rate to use: {0}.").withDescriptionArgument(SampleRate.values());
		final ConfigurationOption theConfigurationOption = configurationOption();
		final Flag theDebugFlag = debugFlag();
		final Flag theHelpFlag = helpFlag();
		final Flag theInitFlag = initFlag();
		final Flag theListDevicesFlag = flag('l', "list-devices", LIST_DEVICES_PROPERTY, "List the available Java Sound input and output devices.");
		final Flag theQuietFlag = quietFlag(true);
		final Flag theSysInfoFlag = sysInfoFlag(false);
		final Flag theVerboseFlag = verboseFlag();
		// Read only for receive; the default is filled into the description placeholder.
		final IntOption theReceiveIdleMillisArg = intOption("receive-idle-millis", RECEIVE_IDLE_MILLIS_PROPERTY, "The idle time after the final decoded modem byte, completed tape file or Morse signal becomes silent (defaults to {0} ms).").withDescriptionArguments(DEFAULT_RECEIVE_IDLE_MILLIS);
		final StringOption theInputDeviceArg = stringOption('I', "input-device", INPUT_DEVICE_PROPERTY, "The Java Sound input device name or complete displayed description. Use --list-devices to list valid devices.");
		final FileOption theInputFileArg = fileOption('i', "input-file", INPUT_FILE_PROPERTY, "The raw, UTF-8 text, XEX or PRG file to send, or the WAV file to receive from. Standard input or the selected audio input device is used when omitted.");
		final StringOption theOutputDeviceArg = stringOption('O', "output-device", OUTPUT_DEVICE_PROPERTY, "The Java Sound output device name or complete displayed description. Use --list-devices to list valid devices.");
		final FileOption theOutputFileArg = fileOption('o', "output-file", OUTPUT_FILE_PROPERTY, "The WAV file to send to, or the raw, UTF-8 text, XEX or PRG output. Multiple decoded tape files receive numeric suffixes. The selected audio output device or standard output is used when omitted.");
		// Each case fixes which options are accepted. Send takes an output device but no input
		// device, probe mode or idle time. Receive takes those but no output device. List-devices
		// and init take only configuration and verbosity options. Help, version and sysinfo are
		// alternatives within one xor.
		final Term theArgsSyntax = cases(and(theSendOperation, optional(theConfigurationOption, theFormatArg, theProfileArg, theSampleRateArg, theChannelSelectorArg, theModemModeArg, theMorseModeArg, theFrequencyThresholdArg, thePreambleBitsArg, theSilenceThresholdArg, theInputFileArg, theOutputFileArg, theOutputDeviceArg, theVerboseFlag, theQuietFlag, theDebugFlag)),
				and(theReceiveOperation, optional(theConfigurationOption, theFormatArg, theProfileArg, theSampleRateArg, theChannelSelectorArg, theModemModeArg, theMorseModeArg, theMorseProbeModeArg, theFrequencyThresholdArg, thePreambleBitsArg, theSilenceThresholdArg, theInputFileArg, theInputDeviceArg, theOutputFileArg, theReceiveIdleMillisArg, theVerboseFlag, theQuietFlag, theDebugFlag)),
				and(theListDevicesFlag, optional(theConfigurationOption, theVerboseFlag, theQuietFlag, theDebugFlag)),
				and(theInitFlag, optional(theConfigurationOption, theVerboseFlag, theQuietFlag, theDebugFlag)), xor(theHelpFlag, and(versionFlag(), optional(theVerboseFlag, theQuietFlag)), and(theSysInfoFlag, any(theVerboseFlag, theQuietFlag))),
				new TuiFlag());
		// Each example pairs a message-bundle key with fallback text and the options it shows.
		final Example[] theExamples = examples(
				example("example.sendAudio.description", "Send a file over a loudspeaker-to-microphone link", theSendOperation, theProfileArg, theInputFileArg),
				example("example.receiveAudio.description", "Receive a file over a loudspeaker-to-microphone link", theReceiveOperation, theProfileArg, theOutputFileArg),
				example("example.sendWav.description", "Encode a payload file as WAV audio", theSendOperation, theInputFileArg, theOutputFileArg),
				example("example.receiveWav.description", "Decode a WAV file to a payload file", theReceiveOperation, theInputFileArg, theOutputFileArg),
				example("example.sendMorse.description", "Encode UTF-8 text as International Morse WAV audio", theSendOperation, theFormatArg, theMorseModeArg, theInputFileArg, theOutputFileArg),
				example("example.receiveMorse.description", "Decode International Morse WAV audio to UTF-8 text", theReceiveOperation, theFormatArg, theMorseProbeModeArg, theInputFileArg, theOutputFileArg),
				example("example.sendLine.description", "Send standard input over a line-out to line-in cable", theSendOperation, theProfileArg),
				example("example.receiveLine.description", "Receive to standard output over a line-out to line-in cable", theReceiveOperation, theQuietFlag, theProfileArg),
				example("example.listDevices.description", "List Java Sound devices", theListDevicesFlag),
				example("example.init.description", "Create a configurable properties file", theInitFlag),
				example("example.help.description", "To show the help text", theHelpFlag));
		// Gathers arguments, syntax, examples, configuration path, resource and message bundles,
		// banner styling, standard streams and logger before run is called.
		final TuiHelper.Builder theCliBuilder = TuiHelper.builder().withArgs(aArgs).withArgsSyntax(theArgsSyntax).withExamples(theExamples).withFilePath(DEFAULT_CONFIG).withResourceClass(Main.class).withMessageBundle(Main.class).withName(NAME).withTitle(TITLE).withDescription(DESCRIPTION).withLicense(LICENSE_NOTE).withCopyright(COPYRIGHT).withBannerFontPalette(BANNER_PALETTE)
				.withBannerFont(BANNER_FONT).withStandardOut(System.out).withErrorOut(System.err).withLogger(LOGGER);
		// The callback does the actual work once arguments and configuration have been resolved
		// into theCliHelper.
		theCliBuilder.run(theCliHelper -> {
			final ApplicationProperties theProperties = theCliHelper.getApplicationProperties();
			final CliReporter theReporter = theCliHelper.getCliReporter();
			final String theTransmitProgressMessage = theCliHelper.toLocalizedMessage("message.transmitProgress", "Transmission progress");
			final boolean isDebug = theCliHelper.isDebug();

			// Device listing is handled first and returns at once, so no settings are resolved and
			// no audio line is opened.
			if (theProperties.getBoolean(theListDevicesFlag)) {
				listDevices(theReporter);
				return;
			}
			// The profile supplies defaults; any explicitly given rate, channel, modem, threshold,
			// preamble or silence option overrides them one by one.
			final AudioLineSettings theSettings = toSettings(theProperties, theProfileArg, theSampleRateArg, theChannelSelectorArg, theModemModeArg, theFrequencyThresholdArg, thePreambleBitsArg, theSilenceThresholdArg);
			// Plain FSK is the format when none is configured.
			final AudioLineFormat theFormat = theProperties.getEnumOr(AudioLineFormat.class, theFormatArg, AudioLineFormat.FSK);
			// This mode is always used for sending, falling back to 20 WPM. Receiving uses it only
			// when the key is present; otherwise null is passed and the decoder probes.
			final MorseModemMode theMorseMode = theProperties.getEnumOr(MorseModemMode.class, theMorseModeArg, MorseModemMode.STANDARD_20_WPM);
			// Records whether a Morse mode was actually given. For example, a receive without
			// --morse-mode passes null to toReceive, which selects probe metrics.
			final boolean isMorseModeConfigured = theProperties.containsKey(theMorseModeArg);
			final MorseProbeMode theMorseProbeMode = theProperties.getEnumOr(MorseProbeMode.class, theMorseProbeModeArg, MorseProbeMode.STANDARD);
			// Blank device names become null, so whitespace alone does not count as a device
			// choice.
			final String theInputDeviceName = toDeviceName(theProperties.get(theInputDeviceArg));
			final String theOutputDeviceName = toDeviceName(theProperties.get(theOutputDeviceArg));
			// Only one of send and receive runs. Init and the help variants reach neither branch.
			if (theSendOperation.isEnabled()) {
				toSend(theCliHelper, theFormat, theSettings, theMorseMode, theProperties.get(theInputFileArg), theProperties.get(theOutputFileArg), theOutputDeviceName, theTransmitProgressMessage, theReporter);
			}
			else if (theReceiveOperation.isEnabled()) {
				// Read here, not with the other settings, because only reception uses an idle
				// time.
				final int theReceiveIdleMillis = theProperties.getIntOr(theReceiveIdleMillisArg, DEFAULT_RECEIVE_IDLE_MILLIS);
				toReceive(theFormat, theSettings, isMorseModeConfigured ? theMorseMode : null, theMorseProbeMode, theProperties.get(theInputFileArg), theInputDeviceName, theProperties.get(theOutputFileArg), theReceiveIdleMillis, theReporter, isDebug, theCliHelper.getStandardPrintStream());
			}
		});
	}

	/**
	 * Sends to a WAV file when an output path is given and to a Java Sound device otherwise. The
	 * input is a file or standard input.
	 */
	private static void toSend(CliHelper aCliHelper, AudioLineFormat aFormat, AudioLineSettings aSettings, MorseModemMode aMorseMode, String aInputFilePath, String aOutputFilePath, String aOutputDeviceName, String aTransmitProgressMessage, CliReporter aReporter) throws IOException, LineUnavailableException {
		// Stops a send from writing its WAV output over its own input file.
		validateDifferentFiles(aInputFilePath, aOutputFilePath);
		final boolean isWavOutput = hasFilePath(aOutputFilePath);
		// File length for progress, or -1 for standard input.
		final long theInputLength = toInputLength(aInputFilePath);
		if (aReporter.isVerbose()) {
			// Endpoint details are printed only for WAV output; the device description is reported
			// separately once the line is opened.
			printSettings("Sending", aFormat, aSettings, isWavOutput ? "WAV output" : null, isWavOutput ? aOutputFilePath : null, aReporter);
			if (aFormat.isMorse()) {
				aReporter.verbose("Morse mode = " + aMorseMode + " (" + Math.round(aMorseMode.getWordsPerMinute()) + " WPM, " + Math.round(aMorseMode.getToneFrequency()) + " Hz)");
			}
		}
		// The sink is opened and closed inside the input's try block, so it is closed before the
		// input stream.
		try (InputStream theInputStream = toInputStream(aInputFilePath, aCliHelper)) {
			if (isWavOutput) {
				// Writes PCM samples into the output file in the audio format built from the
				// settings.
				try (WavShortsSource theShortsSource = new WavShortsSource(new File(aOutputFilePath), aSettings.toAudioFormat())) {
					toTransmit(aFormat, aSettings, aMorseMode, theInputStream, theInputLength, theShortsSource, aTransmitProgressMessage, aReporter);
				}
			}
			else {
				// Opens the named output device, or null when none was given, in the settings'
				// audio format.
				try (JavaSoundShortsSource theShortsSource = new JavaSoundShortsSource(aSettings.toAudioFormat(), aOutputDeviceName)) {
					aReporter.info("Audio output device = " + theShortsSource.getDeviceDescription());
					toTransmit(aFormat, aSettings, aMorseMode, theInputStream, theInputLength, theShortsSource, aTransmitProgressMessage, aReporter);
				}
			}
		}
	}

	/**
	 * Receives from a WAV file when an input path is given and from a Java Sound device otherwise,
	 * then hands over to the format-specific overload.
	 */
	private static void toReceive(AudioLineFormat aFormat, AudioLineSettings aSettings, MorseModemMode aMorseMode, MorseProbeMode aMorseProbeMode, String aInputFilePath, String aInputDeviceName, String aOutputFilePath, int aReceiveIdleMillis, CliReporter aReporter, boolean isDebug, OutputStream aStandardOut) throws IOException, LineUnavailableException {
		// A zero or negative idle time would end live reception on the first empty poll, so it is
		// rejected before any file or device is opened.
		if (aReceiveIdleMillis <= 0) {
			throw new IllegalArgumentException("The receive idle time must be greater than zero.");
		}
		validateDifferentFiles(aInputFilePath, aOutputFilePath);
		final boolean isWavInput = hasFilePath(aInputFilePath);
		if (aReporter.isVerbose()) {
			printSettings("Receiving", aFormat, aSettings, isWavInput ? "WAV input" : null, isWavInput ? aInputFilePath : null, aReporter);
			if (aFormat.isMorse()) {
				if (aMorseMode != null) {
					aReporter.verbose("Morse mode = " + aMorseMode + " (exact reception, " + Math.round(aMorseMode.getWordsPerMinute()) + " WPM, " + Math.round(aMorseMode.getToneFrequency()) + " Hz)");
				}
				else {
					aReporter.verbose("Morse probe mode = " + aMorseProbeMode + " (automatic reception)");
				}
			}
		}
		if (isWavInput) {
			try (WavShortsReceiver theShortsReceiver = new WavShortsReceiver(new File(aInputFilePath))) {
				// The channel selector follows the file's actual channel count rather than the
				// configured setting alone.
				final ChannelSelector theChannelSelector = toInputChannelSelector(aSettings.getChannelSelector(), theShortsReceiver.getChannelCount());
				if (aReporter.isVerbose()) {
					aReporter.verbose("WAV source format = " + theShortsReceiver.getSourceAudioFormat());
					aReporter.verbose("PCM input = " + theShortsReceiver.getSamplingRate() + " Hz, " + theShortsReceiver.getChannelCount() + " channel(s), selector " + theChannelSelector);
				}
				// The WAV receiver is passed twice: as the sample source and as the end-of-input
				// marker that makes loops stop at isExhausted. The sample rate comes from the file
				// header, not from the settings.
				toReceive(aFormat, aSettings, aMorseMode, aMorseProbeMode, theShortsReceiver, aOutputFilePath, aReceiveIdleMillis, theShortsReceiver, theShortsReceiver.getSamplingRate(), theChannelSelector, aReporter, isDebug, aStandardOut);
			}
		}
		else {
			try (JavaSoundShortsReceiver theShortsReceiver = new JavaSoundShortsReceiver(aSettings.toAudioFormat(), aInputDeviceName)) {
				aReporter.info("Audio input device = " + theShortsReceiver.getDeviceDescription());
				// The device line is opened explicitly before polling starts; the WAV receiver is
				// not opened this way.
				theShortsReceiver.open();
				// A null WAV receiver marks the input as live, which turns on the idle-time
				// endings. Rate and channel selector come from the settings.
				toReceive(aFormat, aSettings, aMorseMode, aMorseProbeMode, theShortsReceiver, aOutputFilePath, aReceiveIdleMillis, null, aSettings.getSampleRate().getValue().intValue(), aSettings.getChannelSelector(), aReporter, isDebug, aStandardOut);
			}
		}
	}

	/**
	 * Encodes the whole input into aShortsSource, choosing Morse, tape or byte-modem encoding by
	 * format. Cancellation is checked between the main steps.
	 */
	private static void toTransmit(AudioLineFormat aFormat, AudioLineSettings aSettings, MorseModemMode aMorseMode, InputStream aInputStream, long aInputLength, ShortsSource aShortsSource, String aTransmitProgressMessage, CliReporter aReporter) throws IOException {
		// Fails fast if the thread was interrupted before any audio is produced.
		requireTransmissionActive();
		// All encoders write through the wrapper, so long sample runs are split into chunks and
		// checked for cancellation.
		final ShortsSource theOutput = toInterruptibleSource(aShortsSource);
		// An unknown total is given as -1. A 0-byte file (length 0) also maps to -1, the same as
		// standard input.
		final long theTotalSteps = aInputLength > 0 ? aInputLength : -1;
		try (CliProgress theProgress = aReporter.createProgress(LogPriority.INFO, TRANSMIT_PROGRESS_ID, aTransmitProgressMessage, theTotalSteps)) {
			theProgress.begin();
			if (aFormat.isMorse()) {
				// Progress advances by UTF-8 byte counts per character, so it adds up to the same
				// total as the file length.
				final long theCharacters = toTransmitMorse(aInputStream, aSettings.toMorseModemMetrics(aMorseMode), theOutput, theProgress::advance);
				requireTransmissionActive();
				theProgress.complete();
				if (aReporter.isVerbose()) {
					aReporter.verbose("Sent Morse text characters = " + theCharacters);
				}
			}
			else if (aFormat.isTape()) {
				// Tape codecs encode a whole host file at once, so the input is read fully into
				// memory first.
				final byte[] theBytes = aInputStream.readAllBytes();
				requireTransmissionActive();
				// An empty tape payload is rejected before any audio is written.
				if (theBytes.length == 0) {
					throw new IOException("The input contains no tape file data.");
				}
				aFormat.createTapeCodec(aSettings.getSampleRate().getValue(), aSettings.getChannelSelector()).encodeHostBytes(theBytes, theOutput);
				requireTransmissionActive();
				// Tape progress jumps from zero to the full byte count in one step, after encoding
				// has finished.
				theProgress.advance(theBytes.length);
				theProgress.complete();
				if (aReporter.isVerbose()) {
					aReporter.verbose("Sent tape file bytes = " + theBytes.length);
				}
			}
			else {
				// Both byte-stream formats stream the input through the shared encoder loop,
				// reporting progress after each buffer.
				final long theBytes = toTransmitBytes(aFormat, aSettings, aInputStream, theOutput, theProgress::advance);
				requireTransmissionActive();
				theProgress.complete();
				if (aReporter.isVerbose()) {
					aReporter.verbose("Sent bytes = " + theBytes);
				}
			}
		}
	}

	/**
	 * Wraps a sample sink so cancellation is checked before each flush and around every chunk. The
	 * single-sample and whole-array overloads route into the ranged method, so every write goes
	 * through the same chunking. For example, 20000 shorts are written as 8192, 8192 and 3616,
	 * with a check before each chunk and one after the last.
	 */
	private static ShortsSource toInterruptibleSource(ShortsSource aSource) {
		return new ShortTransmitterDecorator(aSource) {
			@Override
			public void flush() throws IOException {
				requireTransmissionActive();
				super.flush();
			}

			@Override
			public void transmitShort(short aShort) throws IOException {
				transmitShorts(new short[] { aShort }, 0, 1);
			}

			@Override
			public void transmitShorts(short[] aShorts) throws IOException {
				transmitShorts(aShorts, 0, aShorts.length);
			}

			@Override
			public void transmitShorts(short[] aShorts, int aOffset, int aLength) throws IOException {
				// End index (exclusive) of the requested range. The loop advances eOffset by each
				// chunk length until it reaches this value.
				final int theEnd = aOffset + aLength;
				for (int eOffset = aOffset; eOffset < theEnd;) {
					requireTransmissionActive();
					final int theLength = Math.min(PCM_BUFFER_SIZE, theEnd - eOffset);
					super.transmitShorts(aShorts, eOffset, theLength);
					eOffset += theLength;
				}
				// A final check catches an interruption that arrived during the last chunk.
				requireTransmissionActive();
			}
		};
	}

	/**
	 * Thread.isInterrupted only reads the interrupt flag without clearing it. Once set, every
	 * later check also throws, so cancellation reaches the outermost caller.
	 */
	private static void requireTransmissionActive() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("The audio transmission was cancelled.");
		}
	}

	/**
	 * Package-visible variant that discards progress by passing a consumer that does nothing.
	 */
	static long toTransmitMorse(InputStream aInputStream, MorseModemMetrics aMetrics, ShortsSource aShortsSource) throws IOException {
		return toTransmitMorse(aInputStream, aMetrics, aShortsSource, l -> {
		});
	}

	/**
	 * Decodes the input as UTF-8, feeds each char to the Morse encoder, and returns the number of
	 * chars read. The count is in UTF-16 units, not code points.
	 */
	private static long toTransmitMorse(InputStream aInputStream, MorseModemMetrics aMetrics, ShortsSource aShortsSource, LongConsumer aProgressConsumer) throws IOException {
		final MorseModemEncoder theEncoder = new MorseModemEncoder(aMetrics, aShortsSource);
		try {
			final InputStreamReader theReader = new InputStreamReader(aInputStream, StandardCharsets.UTF_8);
			final char[] theBuffer = new char[TRANSFER_BUFFER_SIZE];
			long theCharacterCount = 0;
			// Set once any non-whitespace char is seen. The check runs only after all input has
			// been passed to the encoder, so whitespace-only input has already been sent when the
			// error is raised.
			boolean hasNonWhitespace = false;
			int theLength;
			while ((theLength = theReader.read(theBuffer)) != -1) {
				requireTransmissionActive();
				if (theLength > 0) {
					for (int i = 0; i < theLength; i++) {
						// Checked per char as well as per buffer, because encoding one char
						// produces many samples.
						requireTransmissionActive();
						final char theCharacter = theBuffer[i];
						hasNonWhitespace |= !Character.isWhitespace(theCharacter);
						theEncoder.transmit(theCharacter);
						// For example, 'A' advances progress by 1 and 'é' by 2, matching their
						// UTF-8 sizes.
						aProgressConsumer.accept(String.valueOf(theCharacter).getBytes(StandardCharsets.UTF_8).length);
					}
					theCharacterCount += theLength;
				}
			}
			if (!hasNonWhitespace) {
				throw new IOException("The input contains no Morse text.");
			}
			return theCharacterCount;
		}
		finally {
			// The encoder is closed on every exit path, including the empty-input error and
			// cancellation.
			theEncoder.close();
		}
	}

	/**
	 * Streams the input in 256-byte buffers into the byte encoder built for the format, and
	 * returns the total number of bytes sent.
	 */
	private static long toTransmitBytes(AudioLineFormat aFormat, AudioLineSettings aSettings, InputStream aInputStream, ShortsSource aShortsSource, LongConsumer aProgressConsumer) throws IOException {
		final BytesModemEncoder theEncoder = aFormat.createBytesEncoder(aSettings, aShortsSource);
		try {
			final byte[] theBuffer = new byte[TRANSFER_BUFFER_SIZE];
			long theBytes = 0;
			int theLength;
			while ((theLength = aInputStream.read(theBuffer)) != -1) {
				requireTransmissionActive();
				if (theLength > 0) {
					theEncoder.transmitBytes(theBuffer, 0, theLength);
					theBytes += theLength;
					aProgressConsumer.accept(theLength);
				}
			}

			// Raised after the whole input has been read; the finally block still closes the
			// encoder.
			if (theBytes == 0) {
				throw new IOException("The input contains no bytes; no audio transmission can be sent.");
			}
			return theBytes;
		}
		finally {
			theEncoder.close();
		}
	}

	/**
	 * Picks the receive loop for the format. Byte-stream and Morse formats write to the output as
	 * they decode, so an output file is created or truncated before anything is decoded. Tape
	 * files are written only after decoding has succeeded.
	 */
	private static void toReceive(AudioLineFormat aFormat, AudioLineSettings aSettings, MorseModemMode aMorseMode, MorseProbeMode aMorseProbeMode, ShortsReceiver aShortsReceiver, String aOutputFilePath, int aReceiveIdleMillis, WavShortsReceiver aWavShortsReceiver, int aSampleRate, ChannelSelector aChannelSelector, CliReporter aReporter, boolean isDebug,
			OutputStream aStandardOut) throws IOException {
		if (aFormat.isByteStream()) {
			try (OutputStream theOutputStream = toOutputStream(aOutputFilePath, aStandardOut)) {
				toReceiveModem(aFormat, aSettings, aShortsReceiver, theOutputStream, aReceiveIdleMillis, aWavShortsReceiver, aSampleRate, aChannelSelector, hasFilePath(aOutputFilePath), aReporter, isDebug);
			}
		}
		else if (aFormat.isMorse()) {
			try (OutputStream theOutputStream = toOutputStream(aOutputFilePath, aStandardOut)) {
				toReceiveMorse(aSettings, aMorseMode, aMorseProbeMode, aShortsReceiver, theOutputStream, aReceiveIdleMillis, aWavShortsReceiver, aSampleRate, aChannelSelector, hasFilePath(aOutputFilePath), aReporter, isDebug);
			}
		}
		else if (aFormat.isTape()) {
			// All tape files are collected in memory first, because their number decides how they
			// are named.
			final List<byte[]> theFiles = toReceiveTape(aFormat, aSettings, aShortsReceiver, aReceiveIdleMillis, aWavShortsReceiver, aSampleRate, aChannelSelector, aReporter, isDebug);
			writeTapeFiles(aOutputFilePath, theFiles, aReporter, aStandardOut);
		}
		else {
			// Formats that are not byte-stream, Morse or tape have no receive path.
			throw new IllegalStateException("Unsupported audio line format <" + aFormat + ">.");
		}
	}

	/**
	 * Polls the decoder and writes each batch of decoded bytes straight to the output, flushing
	 * after each write. The loop stops on interrupt, when the WAV input is used up, or when live
	 * input has had no data for the idle time.
	 */
	private static void toReceiveModem(AudioLineFormat aFormat, AudioLineSettings aSettings, ShortsReceiver aShortsReceiver, OutputStream aOutputStream, int aReceiveIdleMillis, WavShortsReceiver aWavShortsReceiver, int aSampleRate, ChannelSelector aChannelSelector, boolean isFileOutput, CliReporter aReporter, boolean isDebug)
			throws IOException {
		final BytesModemDecoder theDecoder = aFormat.createBytesDecoder(aSettings, aShortsReceiver, aSampleRate, aChannelSelector);
		try {
			final JavaSoundShortsReceiver theJavaSoundReceiver = aShortsReceiver instanceof JavaSoundShortsReceiver ? (JavaSoundShortsReceiver) aShortsReceiver : null;
			// A deferred stream is used only for verbose debug output to the terminal, where
			// diagnostic lines and payload share the console. It is released when data first
			// arrives or at the end of reception.
			DeferredOutputStream theDeferredOutputStream = aReporter.isVerbose() && isDebug && !isFileOutput ? new DeferredOutputStream(aOutputStream) : null;
			final OutputStream thePayloadOutputStream = theDeferredOutputStream != null ? theDeferredOutputStream : aOutputStream;
			final int theSilenceThreshold = aSettings.getSilenceThreshold();
			long theBytes = 0;
			long theLastReceiveMillis = -1;
			long theNextDiagnosticsMillis = System.currentTimeMillis() + RECEIVE_DIAGNOSTICS_MILLIS;
			boolean isDataReceived = false;
			// In verbose, non-debug terminal output, the tail separator is printed once before the
			// payload. In debug mode it is printed later, when the deferred data is released.
			if (aReporter.isVerbose() && !isFileOutput && !isDebug) {
				aReporter.printTail();
			}
			while (!Thread.currentThread().isInterrupted()) {
				final int theAvailable = theDecoder.available();
				if (theAvailable > 0) {
					final byte[] theData = theDecoder.receiveBytes(theAvailable);
					thePayloadOutputStream.write(theData);
					// Runs only on the first non-empty batch, so the release and tail printing
					// happen once.
					if (!isDataReceived && theData.length > 0) {
						isDataReceived = true;
						if (theDeferredOutputStream != null && theDeferredOutputStream.hasBufferedData()) {
							if (aReporter.isVerbose()) {
								aReporter.printTail();
							}
							theDeferredOutputStream.release();
						}
					}
					thePayloadOutputStream.flush();
					theBytes += theData.length;
					// Only decoded data refreshes this time. Live reception therefore waits
					// without limit until a first byte arrives, and then ends aReceiveIdleMillis
					// after the last one. For example, with 1500 it ends 1.5 s after the final
					// byte.
					theLastReceiveMillis = System.currentTimeMillis();
				}
				else {
					// Checked only when the decoder has nothing available, so bytes still buffered
					// are drained before a WAV receive ends.
					if (aWavShortsReceiver != null && aWavShortsReceiver.isExhausted()) {
						if (!isFileOutput) {
							aReporter.finishStandardOutput();
						}
						break;
					}
					if (aWavShortsReceiver == null && theLastReceiveMillis > 0 && System.currentTimeMillis() - theLastReceiveMillis >= aReceiveIdleMillis) {
						if (!isFileOutput) {
							aReporter.finishStandardOutput();
						}
						// The message is skipped once deferred payload has been released, so it
						// does not appear among payload text on the terminal.
						if (aReporter.isVerbose() && (theDeferredOutputStream == null || !theDeferredOutputStream.isReleased())) {
							aReporter.verbose("Reception completed after " + aReceiveIdleMillis + " ms without decoded data.");
						}
						break;
					}
					toSleep();
				}
				// Diagnostics appear only in debug mode, on live input, and while nothing has been
				// received yet. They show captured samples, RMS against the silence threshold, and
				// decoder status.
				if (isDebug && !isDataReceived && theJavaSoundReceiver != null && System.currentTimeMillis() >= theNextDiagnosticsMillis) {
					if (aReporter.isVerbose()) {
						aReporter.printSeparator();
					}
					aReporter.debug("Mic = " + theJavaSoundReceiver.getCapturedSamples() + " samples; RMS = " + theJavaSoundReceiver.getRootMeanSquareAmplitude() + "/" + theSilenceThreshold);
					aReporter.debug("Decoder = " + theDecoder.getDemodulatorStatus() + "; bytes = " + theBytes);
					theNextDiagnosticsMillis = System.currentTimeMillis() + RECEIVE_DIAGNOSTICS_MILLIS;
				}
			}
			if (aReporter.isVerbose()) {
				aReporter.verbose("Received bytes = " + theBytes);
			}
			// If no data ever arrived, the deferred stream is released here so nothing it holds is
			// dropped.
			if (theDeferredOutputStream != null && !theDeferredOutputStream.isReleased()) {
				theDeferredOutputStream.release();
				if (aReporter.isVerbose()) {
					aReporter.printTail();
				}
			}
		}
		finally {
			theDecoder.close();
		}
	}

	/**
	 * Morse reception judges live silence by input RMS amplitude, not by decoded output. An exact
	 * mode builds fixed metrics; a null mode builds probe metrics that search for speed and tone.
	 */
	private static void toReceiveMorse(AudioLineSettings aSettings, MorseModemMode aMorseMode, MorseProbeMode aProbeMode, ShortsReceiver aShortsReceiver, OutputStream aOutputStream, int aReceiveIdleMillis, WavShortsReceiver aWavShortsReceiver, int aSampleRate, ChannelSelector aChannelSelector, boolean isFileOutput, CliReporter aReporter,
			boolean isDebug) throws IOException {
		final JavaSoundShortsReceiver theJavaSoundReceiver = aShortsReceiver instanceof JavaSoundShortsReceiver ? (JavaSoundShortsReceiver) aShortsReceiver : null;
		final boolean isWavInput = aWavShortsReceiver != null;
		final int theSilenceThreshold = aSettings.getSilenceThreshold();
		long theLastSignalMillis = -1;
		long theNextDiagnosticsMillis = System.currentTimeMillis() + RECEIVE_DIAGNOSTICS_MILLIS;
		// WAV input counts as started from the beginning, since it ends at exhaustion rather than
		// by silence.
		boolean isSignalStarted = isWavInput;
		final MorseModemDecoder theDecoder = aMorseMode != null ? new MorseModemDecoder(aSettings.toMorseModemMetrics(aMorseMode, aSampleRate, aChannelSelector), aShortsReceiver) : new MorseModemDecoder(aSettings.toMorseProbeMetrics(aProbeMode, aSampleRate, aChannelSelector), aShortsReceiver);
		long theCharacterCount = 0;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// Decoded chars are drained on every pass so text appears while reception is still
				// running.
				theCharacterCount = writeAvailableMorse(theDecoder, aOutputStream, isFileOutput, aReporter, theCharacterCount);
				// Any pass with RMS above the silence threshold marks the signal as present and
				// restarts the idle clock.
				if (theJavaSoundReceiver != null && theJavaSoundReceiver.getRootMeanSquareAmplitude() > theSilenceThreshold) {
					isSignalStarted = true;
					theLastSignalMillis = System.currentTimeMillis();
				}
				if (isWavInput && aWavShortsReceiver.isExhausted()) {
					break;
				}
				// Live reception waits without limit for the first loud input, then ends
				// aReceiveIdleMillis after the last pass above the threshold.
				if (!isWavInput && isSignalStarted && theLastSignalMillis > 0 && System.currentTimeMillis() - theLastSignalMillis >= aReceiveIdleMillis) {
					// The message is shown only for file output or when no text was printed, so
					// decoded text on the terminal is not split by it.
					if (aReporter.isVerbose() && (isFileOutput || theCharacterCount == 0)) {
						aReporter.verbose("Morse reception completed after " + aReceiveIdleMillis + " ms of silence.");
					}
					break;
				}
				if (isDebug && theJavaSoundReceiver != null && theCharacterCount == 0 && System.currentTimeMillis() >= theNextDiagnosticsMillis) {
					final String theDiagnostics = "Mic = " + theJavaSoundReceiver.getCapturedSamples() + " samples; RMS = " + theJavaSoundReceiver.getRootMeanSquareAmplitude() + "/" + theSilenceThreshold + "; Morse samples = " + theDecoder.getSampleCount();
					aReporter.debug(theDiagnostics);
					theNextDiagnosticsMillis = System.currentTimeMillis() + RECEIVE_DIAGNOSTICS_MILLIS;
				}
				// WAV input is polled without sleeping, since its samples are already on disk.
				if (!isWavInput) {
					toSleep();
				}
			}
			// Lets the decoder flush any symbols still pending; the final drain then picks up the
			// chars this produced.
			theDecoder.finish();
			theCharacterCount = writeAvailableMorse(theDecoder, aOutputStream, isFileOutput, aReporter, theCharacterCount);
			// Raised after the output stream was opened, so an empty output file may be left
			// behind.
			if (theCharacterCount == 0) {
				throw new IOException("No International Morse text was decoded.");
			}
			if (!isFileOutput) {
				aReporter.finishStandardOutput();
			}
			// Statistics go out only for file output, keeping terminal text free of them. Probe
			// reception reports detected speed, tone and confidence as a percentage.
			if (aReporter.isVerbose() && isFileOutput) {
				final MorseModemMetrics theMetrics = theDecoder.getModemMetrics();
				aReporter.verbose("Received Morse samples = " + theDecoder.getSampleCount());
				if (aMorseMode == null) {
					aReporter.verbose("Detected Morse = " + Math.round(theMetrics.getWordsPerMinute()) + " WPM, " + Math.round(theMetrics.getToneFrequency()) + " Hz, confidence " + Math.round(theMetrics.getConfidence() * 100.0) + "%");
				}
				else {
					aReporter.verbose("Received Morse = " + Math.round(theMetrics.getWordsPerMinute()) + " WPM, " + Math.round(theMetrics.getToneFrequency()) + " Hz (exact mode)");
				}
				aReporter.verbose("Received Morse text characters = " + theCharacterCount);
			}
		}
		finally {
			theDecoder.close();
		}
	}

	/**
	 * Drains every char the decoder holds, writing each as UTF-8 and flushing it right away. It
	 * returns the updated running count, which callers must store back.
	 */
	private static long writeAvailableMorse(MorseModemDecoder aDecoder, OutputStream aOutputStream, boolean isFileOutput, CliReporter aReporter, long aCharacterCount) throws IOException {
		long theCharacterCount = aCharacterCount;
		while (aDecoder.available() > 0) {
			// Prints the tail separator before the very first terminal char only, because the
			// count is still zero at that point.
			if (theCharacterCount == 0 && aReporter.isVerbose() && !isFileOutput) {
				aReporter.printTail();
			}
			final Character eCharacter = aDecoder.receive();
			aOutputStream.write(eCharacter.toString().getBytes(StandardCharsets.UTF_8));
			aOutputStream.flush();
			theCharacterCount++;
		}
		return theCharacterCount;
	}

	/**
	 * Feeds samples into a tape recording decoder and returns the complete host files it
	 * assembled. Live input ends only after at least one file exists and the idle time has passed
	 * since the last new block or loud input.
	 */
	private static List<byte[]> toReceiveTape(AudioLineFormat aFormat, AudioLineSettings aSettings, ShortsReceiver aShortsReceiver, int aReceiveIdleMillis, WavShortsReceiver aWavShortsReceiver, int aSampleRate, ChannelSelector aChannelSelector, CliReporter aReporter, boolean isDebug) throws IOException {
		try (TapeRecordingDecoder<?, ?, ?> theDecoder = aFormat.createTapeCodec(aSampleRate, aChannelSelector).createRecordingDecoder()) {
			final JavaSoundShortsReceiver theJavaSoundReceiver = aShortsReceiver instanceof JavaSoundShortsReceiver ? (JavaSoundShortsReceiver) aShortsReceiver : null;
			long theLastSignalMillis = -1;
			long theNextDiagnosticsMillis = System.currentTimeMillis() + RECEIVE_DIAGNOSTICS_MILLIS;
			while (!Thread.currentThread().isInterrupted()) {
				final int theAvailable = aShortsReceiver.available();
				if (theAvailable > 0) {
					// The block count before and after decoding shows whether this chunk completed
					// a block, which counts as signal activity.
					final int thePreviousBlockCount = theDecoder.getBlockCount();
					// Reads at most 8192 shorts at a time, even when more are available.
					theDecoder.decode(aShortsReceiver.receiveShorts(Math.min(theAvailable, PCM_BUFFER_SIZE)));
					if (theDecoder.getBlockCount() > thePreviousBlockCount) {
						theLastSignalMillis = System.currentTimeMillis();
					}
				}
				else {
					// Reached only when no samples are available, so a WAV receive decodes
					// everything before it stops.
					if (aWavShortsReceiver != null && aWavShortsReceiver.isExhausted()) {
						break;
					}
					toSleep();
				}
				// Loud live input keeps reception alive even when no block completes, for example
				// during a long leader tone.
				if (theJavaSoundReceiver != null && theJavaSoundReceiver.getRootMeanSquareAmplitude() > aSettings.getSilenceThreshold()) {
					theLastSignalMillis = System.currentTimeMillis();
				}
				// A file count above zero is required, so live reception never times out before
				// the first complete tape file.
				if (aWavShortsReceiver == null && theDecoder.getFileCount() > 0 && theLastSignalMillis > 0 && System.currentTimeMillis() - theLastSignalMillis >= aReceiveIdleMillis) {
					if (aReporter.isVerbose()) {
						aReporter.verbose("Tape reception completed after " + aReceiveIdleMillis + " ms of silence.");
					}
					break;
				}
				if (isDebug && theJavaSoundReceiver != null && System.currentTimeMillis() >= theNextDiagnosticsMillis) {
					final String theDiagnostics = "Mic = " + theJavaSoundReceiver.getCapturedSamples() + " samples; RMS = " + theJavaSoundReceiver.getRootMeanSquareAmplitude() + "/" + aSettings.getSilenceThreshold() + "; blocks = " + theDecoder.getBlockCount() + "; files = " + theDecoder.getFileCount();
					aReporter.debug(theDiagnostics);
					theNextDiagnosticsMillis = System.currentTimeMillis() + RECEIVE_DIAGNOSTICS_MILLIS;
				}
			}
			// Collects the finished files. Blocks that never formed a complete file do not appear
			// in the list.
			final List<byte[]> theFiles = theDecoder.finishHostBytes();
			if (theFiles.isEmpty()) {
				throw new IOException("No complete <" + aFormat + "> tape file was decoded.");
			}
			if (aReporter.isVerbose()) {
				aReporter.verbose("Received tape blocks = " + theDecoder.getBlockCount());
				aReporter.verbose("Received tape files = " + theFiles.size());
			}
			return theFiles;
		}
	}

	/**
	 * Writes a single decoded file to the given path, or to standard output when there is none.
	 * Several files need a path and are written as numbered siblings starting at 1.
	 */
	private static void writeTapeFiles(String aOutputFilePath, List<byte[]> aFiles, CliReporter aReporter, OutputStream aStandardOut) throws IOException {
		if (aFiles.size() == 1) {
			if (aReporter.isVerbose() && !hasFilePath(aOutputFilePath)) {
				aReporter.printTail();
			}
			writeTapeFile(aOutputFilePath, aFiles.getFirst(), aStandardOut);
			if (aReporter.isVerbose() && hasFilePath(aOutputFilePath)) {
				aReporter.verbose("Tape file output = " + aOutputFilePath);
			}
			return;
		}
		if (!hasFilePath(aOutputFilePath)) {
			// Several files cannot be told apart on standard output, so they are refused without a
			// path.
			throw new IOException("The tape contains <" + aFiles.size() + "> files; specify --output-file so they can be written as numbered files.");
		}
		for (int i = 0; i < aFiles.size(); i++) {
			final String eOutputFilePath = toNumberedFilePath(aOutputFilePath, i + 1);
			writeTapeFile(eOutputFilePath, aFiles.get(i), aStandardOut);
			if (aReporter.isVerbose()) {
				aReporter.verbose("Tape file output = " + eOutputFilePath);
			}
		}
	}

	/**
	 * toOutputStream's standard-output wrapper only flushes on close, so writing several times to
	 * the console stays possible.
	 */
	private static void writeTapeFile(String aOutputFilePath, byte[] aBytes, OutputStream aStandardOut) throws IOException {
		try (OutputStream theOutputStream = toOutputStream(aOutputFilePath, aStandardOut)) {
			theOutputStream.write(aBytes);
			theOutputStream.flush();
		}
	}

	/**
	 * Adds "-n" before the last extension. For example, "out/game.xex" with 2 gives
	 * "out/game-2.xex", "game" gives "game-2", and ".tape" (dot at index 0) gives ".tape-2". A
	 * path without a parent is returned as the bare name.
	 */
	private static String toNumberedFilePath(String aFilePath, int aNumber) {
		final File theFile = new File(aFilePath);
		final String theName = theFile.getName();
		final int theExtensionIndex = theName.lastIndexOf('.');
		final String theNumberedName = theExtensionIndex > 0 ? theName.substring(0, theExtensionIndex) + "-" + aNumber + theName.substring(theExtensionIndex) : theName + "-" + aNumber;
		final File theParent = theFile.getParentFile();
		return theParent != null ? new File(theParent, theNumberedName).getPath() : theNumberedName;
	}

	/**
	 * Mono files always use MONO, whatever is configured. For stereo files a configured MONO
	 * becomes STEREO and any other selector is kept. Other channel counts are rejected.
	 */
	private static ChannelSelector toInputChannelSelector(ChannelSelector aConfiguredSelector, int aChannelCount) throws IOException {
		if (aChannelCount == 1) {
			return ChannelSelector.MONO;
		}
		if (aChannelCount == 2) {
			return aConfiguredSelector == ChannelSelector.MONO ? ChannelSelector.STEREO : aConfiguredSelector;
		}
		throw new IOException("Only mono and stereo WAV input is supported, but the recording has <" + aChannelCount + "> channels.");
	}

	/**
	 * Starts from the profile's settings (AUDIO when none is given), and lets each explicitly set
	 * option replace the matching profile value. For example, a profile with a different
	 * --sample-rate changes only the rate.
	 */
	private static AudioLineSettings toSettings(ApplicationProperties aProperties, EnumOption<AudioLineProfile> aProfileArg, EnumOption<SampleRate> aSampleRateArg, EnumOption<ChannelSelector> aChannelSelectorArg, EnumOption<FskModemMode> aModemModeArg, EnumOption<FrequencyThreshold> aFrequencyThresholdArg, IntOption aPreambleBitsArg,
			IntOption aSilenceThresholdArg) {
		final AudioLineProfile theProfile = aProperties.getEnumOr(AudioLineProfile.class, aProfileArg, AudioLineProfile.AUDIO);
		final AudioLineSettings theProfileSettings = theProfile.toSettings();
		final SampleRate theSampleRate = aProperties.getEnumOr(SampleRate.class, aSampleRateArg, theProfileSettings.getSampleRate());
		final ChannelSelector theChannelSelector = aProperties.getEnumOr(ChannelSelector.class, aChannelSelectorArg, theProfileSettings.getChannelSelector());
		final FskModemMode theModemMode = aProperties.getEnumOr(FskModemMode.class, aModemModeArg, theProfileSettings.getModemMode());
		final FrequencyThreshold theFrequencyThreshold = aProperties.getEnumOr(FrequencyThreshold.class, aFrequencyThresholdArg, theProfileSettings.getFrequencyThreshold());
		final int thePreambleBits = aProperties.getIntOr(aPreambleBitsArg, theProfileSettings.getPreambleBits());
		final int theSilenceThreshold = aProperties.getIntOr(aSilenceThresholdArg, theProfileSettings.getSilenceThreshold());
		return new AudioLineSettings(theProfile, theSampleRate, theChannelSelector, theModemMode, theFrequencyThreshold, thePreambleBits, theSilenceThreshold);
	}

	/**
	 * A null or empty path reads standard input through the helper. Otherwise the path must name
	 * an existing regular file; directories are rejected.
	 */
	private static InputStream toInputStream(String aInputFilePath, CliHelper aCliHelper) throws FileNotFoundException {
		if (aInputFilePath == null || aInputFilePath.isEmpty()) {
			return aCliHelper.requireStandardInput();
		}
		final File theInputFile = new File(aInputFilePath);
		if (!theInputFile.isFile()) {
			throw new FileNotFoundException("No input file <" + theInputFile.getAbsolutePath() + "> found.");
		}
		return new BufferedInputStream(new FileInputStream(theInputFile));
	}

	private static long toInputLength(String aInputFilePath) {
		// File.length returns 0 when the path does not exist; toTransmit treats that the same as
		// an unknown length.
		return hasFilePath(aInputFilePath) ? new File(aInputFilePath).length() : -1;
	}

	/**
	 * Returns a buffered file stream that truncates any existing file, or a wrapper over standard
	 * output.
	 */
	private static OutputStream toOutputStream(String aOutputFilePath, OutputStream aStandardOut) throws FileNotFoundException {
		if (!hasFilePath(aOutputFilePath)) {
			return new FilterOutputStream(aStandardOut) {
				@Override
				public void write(byte[] aBytes, int aOffset, int aLength) throws IOException {
					// FilterOutputStream's default range write sends one byte at a time, so the
					// range is forwarded to the wrapped stream in a single call.
					out.write(aBytes, aOffset, aLength);
				}

				@Override
				public void close() throws IOException {
					// Close only flushes, so closing the payload stream leaves the shared standard
					// output open.
					flush();
				}
			};
		}
		return new BufferedOutputStream(new FileOutputStream(new File(aOutputFilePath)));
	}

	private static String toDeviceName(String aDeviceName) {
		// Surrounding whitespace is removed; a name made only of whitespace becomes null.
		return aDeviceName == null || aDeviceName.trim().isEmpty() ? null : aDeviceName.trim();
	}

	private static boolean hasFilePath(String aFilePath) {
		// Only null and empty count as no path, so a string made of spaces is treated as a file
		// path.
		return aFilePath != null && aFilePath.length() != 0;
	}

	private static void validateDifferentFiles(String aInputFilePath, String aOutputFilePath) throws IOException {
		// Canonical forms are compared, so relative segments such as "./" or ".." that name the
		// same file are caught. getCanonicalFile may itself throw IOException.
		if (hasFilePath(aInputFilePath) && hasFilePath(aOutputFilePath) && new File(aInputFilePath).getCanonicalFile().equals(new File(aOutputFilePath).getCanonicalFile())) {
			throw new IllegalArgumentException("The input and output files must be different.");
		}
	}

	/**
	 * Prints the resolved settings in verbose mode, with format-specific lines for FSK, PWM and
	 * the remaining formats.
	 */
	private static void printSettings(String aOperation, AudioLineFormat aFormat, AudioLineSettings aSettings, String aEndpointType, String aEndpoint, CliReporter aReporter) {
		aReporter.verbose("Operation = " + aOperation);
		aReporter.verbose("Format = " + aFormat);
		aReporter.verbose("Profile = " + aSettings.getProfile());
		aReporter.verbose("Sample rate = " + aSettings.getSampleRate() + " (" + aSettings.getSampleRate().getValue() + " Hz)");
		aReporter.verbose("Channel selector = " + aSettings.getChannelSelector());
		if (aFormat == AudioLineFormat.FSK) {
			aReporter.verbose("Modem mode = " + aSettings.getModemMode() + " (" + aSettings.getModemMode().getBaudRate() + " baud)");
			// Preamble length in milliseconds is bits * 1000 / baud, rounded. For example, 100
			// bits at 1200 baud gives 83 ms.
			aReporter.verbose("Preamble = " + aSettings.getPreambleBits() + " bits (" + Math.round(aSettings.getPreambleBits() * 1_000.0 / aSettings.getModemMode().getBaudRate()) + " ms)");
			aReporter.verbose("Silence threshold = " + aSettings.getSilenceThreshold() + " RMS");
			aReporter.verbose("Frequency threshold = " + aSettings.getFrequencyThreshold());
		}
		else if (aFormat == AudioLineFormat.PWM) {
			// PWM details come from metrics built from the settings, not from the FSK fields.
			final PwmModemMetrics theMetrics = aSettings.toPwmModemMetrics();
			aReporter.verbose("PWM zero/one pulses = " + theMetrics.getZeroPulse().getDurationMicros() + "/" + theMetrics.getOnePulse().getDurationMicros() + " us");
			aReporter.verbose("Preamble = " + theMetrics.getPreambleBits() + " bits");
			aReporter.verbose("Signal threshold = " + theMetrics.getSignalThreshold());
		}
		else {
			aReporter.verbose("Live silence threshold = " + aSettings.getSilenceThreshold() + " RMS");
		}
		if (aEndpoint != null) {
			aReporter.verbose(aEndpointType + " = " + aEndpoint);
		}
	}

	private static void listDevices(CliReporter aReporter) {
		for (JavaSoundDevice eDevice : JavaSoundDeviceProvider.getDevices()) {
			// A device that reports both directions is labeled with both flags; any device not
			// flagged as input is labeled as output.
			final String theDirection = eDevice.isInputDevice() && eDevice.isOutputDevice() ? "Input/output device (-I/-O)" : eDevice.isInputDevice() ? "Input device (-I)" : "Output device (-O)";
			aReporter.result(theDirection + " '" + eDevice.getName() + "' - " + eDevice.getDescription());
		}
	}

	/**
	 * Waits RECEIVE_SLEEP_MILLIS between polls when a receive loop has nothing to read.
	 */
	private static void toSleep() throws IOException {
		try {
			Thread.sleep(RECEIVE_SLEEP_MILLIS);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag cleared by the caught exception, so later isInterrupted
			// checks and callers can still see the cancellation before the IOException ends the
			// loop.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for modem samples.", e);
		}
	}
}
