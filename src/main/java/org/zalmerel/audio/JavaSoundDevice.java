package org.zalmerel.audio;

import java.util.Objects;

import javax.sound.sampled.Mixer;

/**
 * Immutable information about one Java Sound mixer that may be backed by a real
 * operating-system device.
 */
public final class JavaSoundDevice {

	private final Mixer.Info _mixerInfo;
	/**
	 * The input and output flags are fixed when the device is created and are not queried from the
	 * mixer again.
	 */
	private final boolean _isInputDevice;
	private final boolean _isOutputDevice;

	/**
	 * Creates one device description.
	 *
	 * @param aMixerInfo
	 *            The Java Sound mixer metadata.
	 * @param isInputDevice
	 *            True when the mixer offers input lines.
	 * @param isOutputDevice
	 *            True when the mixer offers output lines.
	 */
	JavaSoundDevice( Mixer.Info aMixerInfo, boolean isInputDevice, boolean isOutputDevice ) {
		// The mixer metadata is required because every getter delegates to it, so a null value
		// would otherwise only fail later, on first use.
		_mixerInfo = Objects.requireNonNull( aMixerInfo, "The mixer information must not be null." );
		_isInputDevice = isInputDevice;
		_isOutputDevice = isOutputDevice;
	}

	/**
	 * Returns the device name.
	 *
	 * @return The mixer name reported by Java Sound.
	 */
	public String getName() {
		return _mixerInfo.getName();
	}

	/**
	 * Returns the device description.
	 *
	 * @return The mixer description reported by Java Sound.
	 */
	public String getDescription() {
		return _mixerInfo.getDescription();
	}

	/**
	 * Returns the vendor.
	 *
	 * @return The mixer vendor reported by Java Sound.
	 */
	public String getVendor() {
		return _mixerInfo.getVendor();
	}

	/**
	 * Returns the version.
	 *
	 * @return The mixer version reported by Java Sound.
	 */
	public String getVersion() {
		return _mixerInfo.getVersion();
	}

	/**
	 * Returns a user readable name combining Java Sound name and description.
	 *
	 * @return The combined device name and description.
	 */
	public String getDisplayName() {
		// Joins name and description with " - ". For example, name "Mic" and description "Line"
		// give "Mic - Line"; matches() accepts this exact text.
		return getName() + " - " + getDescription();
	}

	/**
	 * Tells whether the device provides input lines.
	 *
	 * @return True if captures may use this device.
	 */
	public boolean isInputDevice() {
		return _isInputDevice;
	}

	/**
	 * Tells whether the device provides output lines.
	 *
	 * @return True if playback may use this device.
	 */
	public boolean isOutputDevice() {
		return _isOutputDevice;
	}

	/**
	 * Tells whether a textual selector matches this device.
	 *
	 * @param aDeviceSelector
	 *            Either the Java Sound mixer name or display name.
	 *
	 * @return True if this device matches the selector.
	 */
	public boolean matches( String aDeviceSelector ) {
		// Compares without regard to case, against either the bare name or the display name. A
		// null selector never matches.
		return aDeviceSelector != null && ( getName().equalsIgnoreCase( aDeviceSelector ) || getDisplayName().equalsIgnoreCase( aDeviceSelector ) );
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	/**
	 * Returns the associated Java Sound mixer metadata.
	 *
	 * @return The Java Sound mixer metadata.
	 */
	Mixer.Info getMixerInfo() {
		return _mixerInfo;
	}
}
