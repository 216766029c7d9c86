package bootloader;

public enum Platform {
	WINDOWS("windows"),
	MACOS("macos"),
	LINUX("linux"),
	LINUX_ARCH("linux"),
	LINUX_OTHER("linux");

	public static final Platform DEFAULT = detect();

	private final String prefix;

	Platform(String prefix) {
		this.prefix = prefix;
	}

	// the lower-case OS word that starts the platform jar's name
	public String getPrefix() {
		return prefix;
	}

	private static Platform detect() {
		if (Platform2.isWindows()) {
			return WINDOWS;
		} else if (Platform2.isMac()) {
			return MACOS;
		} else if (Platform2.isLinux()) {
			return System.getProperty("os.arch").matches("x86|i386|amd64|x86_64") ? LINUX : LINUX_ARCH;
		} else {
			return LINUX_OTHER;
		}
	}
}
