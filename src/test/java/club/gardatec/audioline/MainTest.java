/*
 * End-to-end tests that start the program's Main class in a child JVM on the test classpath, with
 * a fresh temporary directory as its working directory, and check its exit status, standard output
 * and standard error. Each test writes its input files there, runs send and then receive with
 * relative paths, and compares the received bytes with what was sent. The run helper feeds
 * standard input from a file, keeps standard output as raw bytes and standard error as text, and
 * passes any entries of the shared environment map to the child. The payload helper shapes random
 * bytes into what each format family expects.
 */
package club.gardatec.audioline;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Runs the program as a separate process, since it ends with its exit status.
 */
class MainTest {

	/**
	 * A new directory for each test; it is also the child's working directory, so every relative
	 * path in the arguments resolves here.
	 */
	@TempDir
	Path _directory;

	/**
	 * Added to the child's environment on each run; only the device test puts anything in it, and
	 * JUnit's default per-method instances start each test with an empty map.
	 */
	private final Map<String, String> _environment = new HashMap<>();

	/**
	 * Standard output stays as bytes because receive can write the binary payload there; only
	 * standard error is read as text.
	 */
	private record Result(int status, byte[] out, String err) {

		/**
		 * Only for checking printed text; payload bytes on standard output are compared through
		 * out() instead.
		 */
		String text() {
			return new String(out, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Help, version and system information must each end with status 0; the help text must list
	 * the format choices and the 1500 ms default.
	 */
	@Test
	void showsHelpVersionAndSystem() throws Exception {
		final Result theHelp = run(null, "--help");
		assertEquals(0, theHelp.status(), theHelp.err());
		assertTrue(theHelp.text().contains("audioline receive [--config <config>] [-f <format>]"), theHelp.text());
		assertTrue(theHelp.text().contains("-f, --format <format>") && theHelp.text().contains("The modem transport or tape format to use: FSK, PWM, MORSE, ATARI_FSK"), theHelp.text());
		assertTrue(theHelp.text().contains("(defaults to 1500 ms)"), theHelp.text());
		assertTrue(theHelp.text().contains("audioline receive -i <inputFile> -o <outputFile>"), theHelp.text());
		assertTrue(run(null, "--version").text().startsWith("audioline "));
		assertTrue(run(null, "--sysinfo").text().contains("Java = "));
	}

	/**
	 * Runs once for every format; send writes line.wav and receive must rebuild in.bin byte for
	 * byte.
	 */
	@ParameterizedTest
	@EnumSource(AudioLineFormat.class)
	void sendsAndReceivesThroughWav(AudioLineFormat aFormat) throws Exception {
		// Seed 7 gives 71 random bytes for plain formats, 77 for Atari (6 header bytes more), 258
		// for C64 and the text "CQ DE AUDIOLINE 7" for Morse.
		final byte[] thePayload = toPayload(aFormat, 7);
		Files.write(_directory.resolve("in.bin"), thePayload);
		assertSuccess(run(null, "send", "-f", aFormat.name(), "-i", "in.bin", "-o", "line.wav"));
		assertSuccess(run(null, "receive", "-f", aFormat.name(), "-i", "line.wav", "-o", "out.bin"));
		assertArrayEquals(thePayload, Files.readAllBytes(_directory.resolve("out.bin")));
	}

	/**
	 * Without -i the payload comes from standard input; without -o receive writes to standard
	 * output.
	 */
	@Test
	void sendsStandardInputAndReceivesToStandardOutput() throws Exception {
		final byte[] thePayload = toPayload(AudioLineFormat.PWM, 3);
		final Result theSend = run(thePayload, "send", "-f", "PWM", "-p", "LINE", "-o", "line.wav", "-v");
		assertSuccess(theSend);
		assertTrue(theSend.text().contains("Profile = LINE"), theSend.text());
		// The payload of seed 3 is 67 bytes, so the verbose output must report exactly 67 bytes.
		assertTrue(theSend.text().contains("Transmission progress: " + thePayload.length + " bytes"), theSend.text());
		// The comparison of out() with the payload needs standard output to hold nothing but the
		// payload, so --quiet must keep all messages off it.
		final Result theReceive = run(null, "receive", "-f", "PWM", "-p", "LINE", "-i", "line.wav", "--quiet");
		assertSuccess(theReceive);
		assertArrayEquals(thePayload, theReceive.out());
	}

	/**
	 * Sends two PRG files separately, joins their recordings into one WAV, and expects receive to
	 * write each file in the order it appears.
	 */
	@Test
	void receivesTwoTapeFilesToNumberedFiles() throws Exception {
		final List<AudioInputStream> theRecordings = new ArrayList<>();
		for (int i = 1; i <= 2; i++) {
			// Seeds 1 and 2 give 65 and 66 random bytes, both padded to one page, so both files
			// are 258 bytes long.
			Files.write(_directory.resolve(i + ".prg"), toPayload(AudioLineFormat.C64_TURBO_TAPE_64, i));
			assertSuccess(run(null, "send", "-f", "C64_TURBO_TAPE_64", "-i", i + ".prg", "-o", i + ".wav"));
			theRecordings.add(AudioSystem.getAudioInputStream(_directory.resolve(i + ".wav").toFile()));
		}
		final AudioInputStream theFirst = theRecordings.get(0);
		final AudioInputStream theSecond = theRecordings.get(1);
		// One recording holding both transmissions, one after the other.
		try (AudioInputStream theTape = new AudioInputStream(new SequenceInputStream(theFirst, theSecond), theFirst.getFormat(), theFirst.getFrameLength() + theSecond.getFrameLength())) {
			AudioSystem.write(theTape, AudioFileFormat.Type.WAVE, _directory.resolve("tape.wav").toFile());
		}
		// With two files on the tape the single output name gets a number per file, game-1.prg and
		// game-2.prg.
		assertSuccess(run(null, "receive", "-f", "C64_TURBO_TAPE_64", "-i", "tape.wav", "-o", "game.prg"));
		for (int i = 1; i <= 2; i++) {
			assertArrayEquals(Files.readAllBytes(_directory.resolve(i + ".prg")), Files.readAllBytes(_directory.resolve("game-" + i + ".prg")));
		}
	}

	/**
	 * Each row is the arguments and a fragment of the expected message; the arguments are split on
	 * single spaces, so none of them may contain one.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "send --bogus | Unknown argument <--bogus>", "send -f NOPE -i in.bin -o a.wav | <NOPE> of option <--format> is none of [FSK, PWM,", "send -i missing.bin -o a.wav | No input file",
			"send -i missing.bin -o a.wav --debug | java.io.FileNotFoundException", "send -i in.bin -o ./in.bin | The input and output files must be different.", "send -i empty.bin -o a.wav | The input contains no bytes",
			"send --preamble-bits 0 -i in.bin -o a.wav | The number of preamble bits must be greater than zero.", "receive --receive-idle-millis 0 -i silence.wav | The receive idle time must be greater than zero.",
			"receive -f C64_ROM_PAL -i silence.wav -o out.prg | No complete <C64_ROM_PAL> tape file was decoded." })
	void endsErrorsWithMessageAndStatus(String aArgs, String aMessage) throws Exception {
		// in.bin holds 65 bytes; empty.bin has none, for the empty-input row.
		Files.write(_directory.resolve("in.bin"), toPayload(AudioLineFormat.FSK, 1));
		Files.write(_directory.resolve("empty.bin"), new byte[0]);
		// One second of silence.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44_100 * 2]), new AudioFormat(44_100, 16, 1, true, false), 44_100), AudioFileFormat.Type.WAVE, _directory.resolve("silence.wav").toFile());
		// Every row must end with status 1 and a message on standard error starting with "ERROR:
		// ".
		final Result theResult = run(null, aArgs.split(" "));
		assertEquals(1, theResult.status(), theResult.text());
		assertTrue(theResult.err().startsWith("ERROR: ") && theResult.err().contains(aMessage), theResult.err());
	}

	/**
	 * Checks the default configuration file written by --init, that a second --init fails, and
	 * that --config replaces it.
	 */
	@Test
	void readsSettingsFromInitializedAndNamedConfiguration() throws Exception {
		final Result theInit = run(null, "--init");
		assertSuccess(theInit);
		final Path theIni = _directory.resolve("audioline.ini");
		// --init writes audioline.ini into the working directory and prints its absolute path.
		assertTrue(theInit.text().contains(theIni.toFile().getAbsolutePath()), theInit.text());
		assertEquals(1, run(null, "--init").status());
		// Turning the commented default into a setting only works while the initial file contains
		// the exact text "#format=FSK"; otherwise the replace changes nothing and the next check
		// fails.
		Files.writeString(theIni, Files.readString(theIni).replace("#format=FSK", "format=PWM"));
		Files.write(_directory.resolve("in.bin"), toPayload(AudioLineFormat.FSK, 1));
		assertTrue(run(null, "send", "-i", "in.bin", "-o", "a.wav", "-v").text().contains("Format = PWM"));
		Files.writeString(_directory.resolve("other.ini"), "profile=LINE\n");
		// other.ini sets only the profile, and the format shown is FSK again, so the settings of
		// audioline.ini are not merged into a named configuration.
		final String theText = run(null, "send", "--config", "other.ini", "-i", "in.bin", "-o", "a.wav", "-v").text();
		assertTrue(theText.contains("Format = FSK") && theText.contains("Profile = LINE"), theText);
		assertTrue(run(null, "send", "--config", "missing.ini", "-i", "in.bin", "-o", "a.wav").err().startsWith("ERROR: No configuration file"));
	}

	/**
	 * Each line of standard input is one command line of the session: a failing line reports its
	 * error without ending the session, the quoted output name keeps its spaces, and nothing after
	 * exit runs.
	 */
	@Test
	void runsTypedCommandLinesInTextSession() throws Exception {
		final byte[] thePayload = toPayload(AudioLineFormat.FSK, 5);
		Files.write(_directory.resolve("in.bin"), thePayload);
		final Result theResult = run("send -i in.bin -o t.wav\nsend --bogus\nreceive -i t.wav -o \"o u t.bin\"\nexit\nsend -i in.bin -o after.wav\n".getBytes(StandardCharsets.UTF_8), "--tui");
		// The session still ends with status 0 although one of its lines failed.
		assertSuccess(theResult);
		assertArrayEquals(thePayload, Files.readAllBytes(_directory.resolve("o u t.bin")));
		assertTrue(theResult.err().contains("ERROR: Unknown argument <--bogus>"), theResult.err());
		assertTrue(theResult.text().contains("audioline> "), theResult.text());
		assertFalse(Files.exists(_directory.resolve("after.wav")));
	}

	@Test
	void sendsAndReceivesThroughStandInDevice() throws Exception {
		// Playback writes loopback.raw in the working directory, and capture reads it back.
		_environment.put("ALSA_CONFIG_PATH", Path.of("stubs", "asound.conf").toAbsolutePath().toString());
		final byte[] thePayload = toPayload(AudioLineFormat.FSK, 2);
		Files.write(_directory.resolve("in.bin"), thePayload);
		// With -O and no -o the signal goes to the named output device.
		assertSuccess(run(null, "send", "-p", "LINE", "-O", "loopback [default]", "-i", "in.bin"));
		// Past its end capture repeats the last buffer, so the recording ends in a second of silence.
		Files.write(_directory.resolve("loopback.raw"), new byte[44_100 * 2], StandardOpenOption.APPEND);
		assertTrue(run(null, "--list-devices").text().contains("Input/output device (-I/-O) 'loopback [default]'"));
		// Without -i receive captures from the default device and stops after 500 ms without
		// signal.
		assertSuccess(run(null, "receive", "-p", "LINE", "-o", "out.bin", "--receive-idle-millis", "500"));
		assertArrayEquals(thePayload, Files.readAllBytes(_directory.resolve("out.bin")));
		// An unknown capture device must fail with a message naming the device.
		assertTrue(run(null, "receive", "-I", "nosuch").err().contains("No Java Sound mixer matching <nosuch>"));
	}

	/**
	 * Random(aSeed) makes each payload repeatable; the random bytes are made first but not used
	 * for Morse, which gets a short text.
	 */
	private static byte[] toPayload(AudioLineFormat aFormat, int aSeed) {
		final byte[] theBytes = new byte[64 + aSeed];
		new Random(aSeed).nextBytes(theBytes);
		if (aFormat.isMorse()) {
			return ("CQ DE AUDIOLINE " + aSeed).getBytes(StandardCharsets.UTF_8);
		}
		if (aFormat.isAtari()) {
			// One XEX segment from 0x2000.
			final int theEnd = 0x2000 + theBytes.length - 1;
			final byte[] theHeader = { (byte) 0xFF, (byte) 0xFF, 0x00, 0x20, (byte) theEnd, (byte) (theEnd >> 8) };
			return concat(theHeader, theBytes);
		}
		if (aFormat.isC64()) {
			// A PRG of whole pages from 0x0800, as Novaload needs.
			return concat(new byte[] { 0x00, 0x08 }, Arrays.copyOf(theBytes, 256));
		}
		return theBytes;
	}

	private static byte[] concat(byte[] aFirst, byte[] aSecond) {
		final byte[] theBytes = Arrays.copyOf(aFirst, aFirst.length + aSecond.length);
		System.arraycopy(aSecond, 0, theBytes, aFirst.length, aSecond.length);
		return theBytes;
	}

	private static void assertSuccess(Result aResult) {
		// Shows standard error when the status is not 0.
		assertEquals(0, aResult.status(), aResult.err());
	}

	private Result run(byte[] aInput, String... aArgs) throws IOException, InterruptedException {
		// Starts the same Java installation with the test's own classpath, so the child runs the
		// classes under test.
		final List<String> theCommand = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		theCommand.addAll(List.of(aArgs));
		// Standard input comes from a file, empty when no input is given, so a command that reads
		// it sees its end instead of waiting.
		final File theInput = Files.write(Files.createTempFile(_directory, "stdin", ".bin"), aInput != null ? aInput : new byte[0]).toFile();
		// Standard error goes to a file so only standard output has to be drained here, and the
		// child cannot block on a full error pipe.
		final File theErrors = Files.createTempFile(_directory, "stderr", ".txt").toFile();
		final ProcessBuilder theBuilder = new ProcessBuilder(theCommand).directory(_directory.toFile()).redirectInput(theInput).redirectError(theErrors);
		theBuilder.environment().putAll(_environment);
		final Process theProcess = theBuilder.start();
		// Reads standard output until the child closes it, before waiting for the exit.
		final byte[] theOut = theProcess.getInputStream().readAllBytes();
		// Fails the test if the child is still running after two minutes.
		assertTrue(theProcess.waitFor(2, TimeUnit.MINUTES));
		return new Result(theProcess.exitValue(), theOut, Files.readString(theErrors.toPath()));
	}
}
