/*
 * Sorts the running machine into one platform by the OS name, OS version and CPU architecture seen
 * once at class load, and exposes OS flags plus a DEFAULT constant. The static block fills every
 * flag from the OS name and version; detect() then picks a constant from the Windows, Mac and
 * Linux flags. Each constant carries the lower-case word that starts its platform jar's name, and
 * the three Linux constants share "linux".
 */
package bootloader;

import java.util.Locale;
import java.util.Objects;

/**
 * Several constants deliberately share a prefix, so code that needs the exact platform must
 * compare constants, not prefixes.
 */
public enum Platform {
	WINDOWS("windows"),
	MACOS("macos"),
	LINUX("linux"),
	/**
	 * Chosen for Linux on any architecture outside the x86 family, for example "aarch64".
	 */
	LINUX_ARCH("linux"),
	LINUX_OTHER("linux");

	private static final boolean isLinux;
	private static final boolean isBsd;
	private static final boolean isSolaris;
	private static final boolean isWindows;
	private static final boolean isWindows7;
	private static final boolean isWindows8OrLater;
	private static final boolean isWindows10;
	private static final boolean isWindows10OrLater;
	private static final boolean isMac;
	private static final boolean isMac10_10OrLater;
	private static final boolean isMac10_11OrLater;
	private static final boolean isMac10_12OrLater;
	private static final boolean isMac10_14OrLater;
	private static final boolean isMac10_15OrLater;
	private static final boolean isMac10_16OrLater;
	private static final boolean isMac10_17OrLater;

	private static final String desktopSession;

	static {
		// Locale.US keeps lower-casing independent of the user's locale, so "Mac OS X" always
		// becomes "mac os x" and the startsWith checks below match.
		String osName = SystemProperties.osName.toLowerCase(Locale.US);
		String osVersion = SystemProperties.osVersion;
		isLinux = osName.startsWith("linux");
		isBsd = osName.contains("bsd");
		isSolaris = osName.contains("solaris") || osName.contains("sunos");
		isWindows = osName.startsWith("windows");
		// Windows 7 and 10 need an exact version string, while the "OrLater" flags compare
		// numerically: a version of "10.0" sets both isWindows10 and isWindows10OrLater.
		isWindows7 = isWindows && Objects.equals(osVersion, "6.1");
		isWindows8OrLater = isWindows && VersionUtils.compareVersions(osVersion, "6.2") >= 0;
		isWindows10 = isWindows && Objects.equals(osVersion, "10.0");
		isWindows10OrLater = isWindows && VersionUtils.compareVersions(osVersion, "10.0") >= 0;

		isMac = osName.startsWith("mac os");
		// Numeric part-by-part comparison, so "10.15.7" against "10.10" compares 15 with 10 and
		// counts as later, where plain string order would not.
		isMac10_10OrLater = isMac && VersionUtils.compareVersions(osVersion, "10.10") >= 0;
		isMac10_11OrLater = isMac && VersionUtils.compareVersions(osVersion, "10.11") >= 0;
		isMac10_12OrLater = isMac && VersionUtils.compareVersions(osVersion, "10.12") >= 0;
		isMac10_14OrLater = isMac && VersionUtils.compareVersions(osVersion, "10.14") >= 0;
		isMac10_15OrLater = isMac && VersionUtils.compareVersions(osVersion, "10.15") >= 0;
		isMac10_16OrLater = isMac && VersionUtils.compareVersions(osVersion, "10.16") >= 0;
		isMac10_17OrLater = isMac && VersionUtils.compareVersions(osVersion, "10.17") >= 0;

		desktopSession = System.getenv("DESKTOP_SESSION");
	}

	/**
	 * Must stay below the static block: static fields initialise in source order, and detect()
	 * reads the flags that block sets.
	 */
	public static final Platform DEFAULT = detect();

	private final String prefix;

	Platform(String prefix) {
		this.prefix = prefix;
	}

	// the lower-case OS word that starts the platform jar's name
	public String getPrefix() {
		return prefix;
	}

	public static boolean isLinux() {
		return isLinux;
	}

	public static boolean isWindows() {
		return isWindows;
	}

	public static boolean isMac() {
		return isMac;
	}

	private static Platform detect() {
		if (isWindows()) {
			return WINDOWS;
		} else if (isMac()) {
			return MACOS;
		} else if (isLinux()) {
			// matches() must match the whole architecture string, so "amd64" gives LINUX and
			// "aarch64" gives LINUX_ARCH; any OS that is neither Windows, Mac nor Linux falls to
			// LINUX_OTHER.
			return System.getProperty("os.arch").matches("x86|i386|amd64|x86_64") ? LINUX : LINUX_ARCH;
		} else {
			return LINUX_OTHER;
		}
	}
}
