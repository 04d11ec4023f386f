package com.lantator.util;

/**
 *       Version of this library.
 */

public final class Version {

	private static int major = 0; // Major version number
	private static int minor = 0; // Minor version number
	private static int micro = 0; // Maintenance version number
	private static String buildId = "";
	private static volatile boolean initialized = false;

	/** Can't be instantiated. */
	private Version() {}

	/**
	 * Get the version string of this library.
	 *
	 * @return the version string
	 */
	public static String getVersion() {
		return "${com.lantator.kaleidoscope.basic_application_framework}";
	}

	/**
	 * Return the major version number of the implementation.
	 */
	public static int runtimeMajorVersion() {
		// Unsynchronized fast check; parseVersion checks the flag again under its lock.
		if (!initialized) {
			parseVersion();
		}
		return major;
	}

	/**
	 * Return the minor version number of the implementation.
	 */
	public static int runtimeMinorVersion() {
		if (!initialized) {
			parseVersion();
		}
		return minor;
	}

	/**
	 * Return the patch version number of the implementation.
	 */
	public static int runtimeMicroVersion() {
		if (!initialized) {
			parseVersion();
		}
		return micro;
	}

	/**
	 * Return the build id of the implementation.
	 */
	public static String runtimeBuildId() {
		if (!initialized) {
			parseVersion();
		}
		return buildId;
	}

	/**
	 * Separate the version String into major, minor, micro and buildId.
	 */
	private static synchronized void parseVersion() {
		// A second check, because another thread may have finished parsing while this one waited
		// for the lock.
		if (initialized) {
			return;
		}
		String[] parts = StringUtil.aTokenize("${com.lantator.kaleidoscope.basic_application_framework}", ".");
		try {
			if (parts.length > 0) {
				major = Integer.parseInt(parts[0]);
			}
			if (parts.length >= 2) {
				minor = Integer.parseInt(parts[1]);
			}
			if (parts.length >= 3) {
				micro = Integer.parseInt(parts[2]);
			}
			if (parts.length >= 4) {
				buildId = parts[3];
			}
		} catch (NumberFormatException nfe) {
		}
		// Set even after a failure, so parsing is attempted only once.
		initialized = true;
	}
}
