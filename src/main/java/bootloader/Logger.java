/*
 * Writes 'LEVEL name: message' lines to standard error, filtered by the logger's level.
 */
package bootloader;

public class Logger {
	private final String name;
	private final LogLevel level;

	public Logger(String name, LogLevel level) {
		this.name = name;
		this.level = level;
	}

	public void debug(String message) {
		// Only the TRACE and DEBUG instances, compared by identity, enable debug output.
		if (level == LogLevel.TRACE || level == LogLevel.DEBUG) {
			print(LogLevel.DEBUG, message);
		}
	}

	public void info(String message) {
		// A null level silences info; error always prints.
		if (level != null) {
			print(LogLevel.INFO, message);
		}
	}

	public void error(String message) {
		print(LogLevel.ERROR, message);
	}

	private void print(LogLevel messageLevel, String message) {
		System.err.println(messageLevel + " " + name + ": " + message);
	}
}
