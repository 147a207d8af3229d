package org.zalmerel.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Helpers for resolving Java Sound devices and creating lines on them.
 */
public final class JavaSoundDeviceProvider {

	/**
	 * Static helpers only, so this class is never instantiated.
	 */
	private JavaSoundDeviceProvider() {}

	/**
	 * Returns all Java Sound mixers that provide input or output support.
	 *
	 * @return The available Java Sound devices.
	 */
	public static List<JavaSoundDevice> getDevices() {
		List<JavaSoundDevice> theDevices = new ArrayList<>();
		for ( Mixer.Info eMixerInfo : AudioSystem.getMixerInfo() ) {
			Mixer eMixer = AudioSystem.getMixer( eMixerInfo );
			// In Java Sound, target lines deliver captured data and source lines accept data to
			// play. A mixer with target lines counts as input, and one with source lines counts as
			// output.
			boolean isInputDevice = eMixer.getTargetLineInfo().length > 0;
			boolean isOutputDevice = eMixer.getSourceLineInfo().length > 0;
			// Mixers offering neither kind of line are left out of the device list.
			if ( isInputDevice || isOutputDevice ) {
				theDevices.add( new JavaSoundDevice( eMixerInfo, isInputDevice, isOutputDevice ) );
			}
		}
		// The mixers are queried again on every call, so the result reflects devices present right
		// now. The returned list is unmodifiable.
		return List.copyOf( theDevices );
	}

	/**
	 * Creates a source data line on the Java Sound default device or on one
	 * selected output mixer.
	 *
	 * @param aAudioFormat
	 *            The PCM format handled by the line.
	 * @param aDeviceSelector
	 *            Null or empty for the default output line, otherwise a Java
	 *            Sound mixer name/display name.
	 *
	 * @return The requested source data line.
	 *
	 * @throws LineUnavailableException
	 *             Thrown when the selected device does not support the format,
	 *             is missing, or cannot provide requested output lines.
	 */
	public static SourceDataLine toSourceDataLine( AudioFormat aAudioFormat, String aDeviceSelector ) throws LineUnavailableException {
		Objects.requireNonNull( aAudioFormat, "The audio format must not be null." );
		DataLine.Info theLineInfo = new DataLine.Info( SourceDataLine.class, aAudioFormat );
		return ( SourceDataLine ) toDataLine( theLineInfo, aDeviceSelector );
	}

	/**
	 * Creates a target data line on the Java Sound default device or on one
	 * selected input mixer.
	 *
	 * @param aAudioFormat
	 *            The PCM format handled by the line.
	 * @param aDeviceSelector
	 *            Null or empty for the default input line, otherwise a Java
	 *            Sound mixer name/display name.
	 *
	 * @return The requested target data line.
	 *
	 * @throws LineUnavailableException
	 *             Thrown when the selected device does not support the format,
	 *             is missing, or cannot provide requested input lines.
	 */
	public static TargetDataLine toTargetDataLine( AudioFormat aAudioFormat, String aDeviceSelector ) throws LineUnavailableException {
		Objects.requireNonNull( aAudioFormat, "The audio format must not be null." );
		DataLine.Info theLineInfo = new DataLine.Info( TargetDataLine.class, aAudioFormat );
		return ( TargetDataLine ) toDataLine( theLineInfo, aDeviceSelector );
	}

	/**
	 * Renders the device associated with an opened line. Lines owned by a
	 * known mixer display that mixer; otherwise the selector is resolved, and
	 * default-device lines include the Java Sound line information.
	 *
	 * @param aLine
	 *            The Java Sound line currently used by the stream.
	 * @param aDeviceSelector
	 *            The device selector configured on the stream; null or empty
	 *            for the Java Sound default device.
	 *
	 * @return The human readable device description.
	 */
	public static String toDeviceDescription( Line aLine, String aDeviceSelector ) {
		Objects.requireNonNull( aLine, "The Java Sound line must not be null." );
		for ( JavaSoundDevice eDevice : getDevices() ) {
			Mixer eMixer = AudioSystem.getMixer( eDevice.getMixerInfo() );
			// Mixer.getSourceLines() and getTargetLines() list only lines that are currently open,
			// so a line that has not been opened is never found here and falls through to the
			// selector.
			if ( containsLine( eMixer.getSourceLines(), aLine ) || containsLine( eMixer.getTargetLines(), aLine ) ) {
				return eDevice.getDisplayName();
			}
		}
		// Uses the same null-or-empty rule as toDataLine() to mean the system default device.
		if ( aDeviceSelector == null || aDeviceSelector.length() == 0 ) {
			return "system default (" + aLine.getLineInfo() + ")";
		}
		for ( JavaSoundDevice eDevice : getDevices() ) {
			if ( eDevice.matches( aDeviceSelector ) ) {
				return eDevice.getDisplayName();
			}
		}
		// A selector that matches no device is returned unchanged, so the result is never null.
		return aDeviceSelector;
	}

	private static Line toDataLine( DataLine.Info aLineInfo, String aDeviceSelector ) throws LineUnavailableException {
		// Lets AudioSystem choose any mixer that supports the requested line and format.
		if ( aDeviceSelector == null || aDeviceSelector.isEmpty() ) {
			return AudioSystem.getLine( aLineInfo );
		}
		// The first matching device wins, in the order AudioSystem.getMixerInfo() reports them.
		// The input and output flags are not consulted here; an unsuitable mixer is rejected by
		// the support check below.
		for ( JavaSoundDevice eDevice : getDevices() ) {
			if ( eDevice.matches( aDeviceSelector ) ) {
				Mixer theMixer = AudioSystem.getMixer( eDevice.getMixerInfo() );
				// Checked before getLine() so the exception names both the selector and the
				// format.
				if ( !theMixer.isLineSupported( aLineInfo ) ) {
					throw new LineUnavailableException( "Audio device <" + aDeviceSelector + "> does not support format <" + aLineInfo + ">." );
				}
				return theMixer.getLine( aLineInfo );
			}
		}
		throw new LineUnavailableException( "No Java Sound mixer matching <" + aDeviceSelector + "> is available." );
	}

	private static boolean containsLine( Line[] aLines, Line aLine ) {
		for ( Line eLine : aLines ) {
			// Compares by identity, not by equals().
			if ( eLine == aLine ) {
				return true;
			}
		}
		return false;
	}
}
