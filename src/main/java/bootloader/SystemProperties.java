/*
 * Reads JVM system properties and environment variables. Common properties are read once into
 * constants when the class is initialized, while boolean flags are looked up under a fixed name
 * prefix on every call. getPrefixedBoolean adds the prefix, getBooleanProperty reads the raw
 * value, and parseBooleanOr turns it into a Boolean. getDataHome and getConfigHome follow the XDG
 * base directory convention and fall back to folders under the user's home.
 */
package bootloader;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemProperties {
	/**
	 * file.encoding and line.separator fall back to defaults when unset; the remaining constants
	 * pass the raw property, which may be null, to Nulls.notNull.
	 */
	public static final String fileEncoding = (String) Nulls.notNull(getPropertyOrDefault("file.encoding", "UTF-8"));
	public static final String lineSeparator = (String) Nulls.notNull(getPropertyOrDefault("line.separator", "\n"));
	public static final String osName = (String) Nulls.notNull(getProperty("os.name"));
	public static final String osVersion = (String) Nulls.notNull(getProperty("os.version"));
	public static final String tempDir = (String) Nulls.notNull(getProperty("java.io.tmpdir"));
	public static final String userName = (String) Nulls.notNull(getProperty("user.name"));
	public static final String userHome = (String) Nulls.notNull(getProperty("user.home"));
	public static final String userDir = (String) Nulls.notNull(getProperty("user.dir"));

	private static String propertyPrefix = "syntevo";

	/**
	 * Example: getPrefixedBoolean("debug.simulateNetworkErrors", false) reads the prefixed name
	 * and returns false unless that property is exactly "true".
	 */
	public static boolean getPrefixedBoolean(String propertyName, boolean defaultValue) {
		if (propertyName == null) {
			reportNullArgument(0);
		}

		return getBooleanProperty(withPrefix(propertyName), defaultValue);
	}

	public static String getProperty(String propertyName) {
		return System.getProperty(propertyName);
	}

	public static String getPropertyOrDefault(String propertyName, String defaultValue) {
		return System.getProperty(propertyName, defaultValue);
	}

	public static boolean getBooleanProperty(String propertyName, boolean defaultValue) {
		if (propertyName == null) {
			reportNullArgument(2);
		}

		String propertyValue = System.getProperty(propertyName);
		return (Boolean) Nulls.notNull(parseBooleanOr(propertyValue, defaultValue));
	}

	/**
	 * Matching is exact and case-sensitive, so "TRUE", " true" and null all return the fallback,
	 * which may itself be null.
	 */
	public static Boolean parseBooleanOr(String text, Boolean fallback) {
		Boolean result = null;
		if ("true".equals(text)) {
			result = Boolean.TRUE;
		} else if ("false".equals(text)) {
			result = Boolean.FALSE;
		}

		return result != null ? result : fallback;
	}

	public static String withPrefix(String propertyName) {
		// A name that already carries the prefix is returned unchanged rather than prefixed twice.
		// This is reported on stderr only when debug utilities are present.
		if (propertyName.startsWith(propertyPrefix + ".")) {
			if (!DebugFlags.isNotDebugUtils()) {
				System.err.println("Property '" + propertyName + "' already has a prefix.");
			}

			return propertyName;
		} else {
			return propertyPrefix + "." + propertyName;
		}
	}

	public static Path getDataHome() {
		String dataHome = System.getenv("XDG_DATA_HOME");
		// If the variable is unset, the path falls back to ".local/share" under user.home. A set
		// but empty value still takes the first branch.
		return dataHome != null ? Paths.get(dataHome) : Paths.get(userHome, ".local/share");
	}

	public static Path getConfigHome() {
		String configHome = System.getenv("XDG_CONFIG_HOME");
		return configHome != null ? Paths.get(configHome) : Paths.get(userHome, ".config");
	}

	/**
	 * Every code reports argument 0. This matches both callers, since each checks only its first
	 * parameter.
	 */
	private static void reportNullArgument(int ignored) {
		String msg = String.format("Argument %s for @NotNull parameter must not be null", "0");
		throw new IllegalArgumentException(msg);
	}
}
