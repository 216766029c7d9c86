/*
 * Defines a fixed set of shared log level constants, each of which prints as its label. It also
 * resolves a category's level from system properties. levelFor never creates a level: it returns
 * one of these constants or null.
 */
package bootloader;

public abstract class LogLevel {
	public static final LogLevel TRACE = new TraceLevel("TRACE");
	public static final LogLevel DEBUG = new DebugLevel("DEBUG");
	public static final LogLevel INFO = new InfoLevel("INFO");
	public static final LogLevel WARN = new WarnLevel("WARN");
	public static final LogLevel ERROR = new ErrorLevel("ERROR");
	public static final LogLevel FATAL = new FatalLevel("FATAL");

	private final String label;

	// Looks up "log4j.<category>", walking up the dotted category name until a property is set.
	public static LogLevel levelFor(String categoryName) {
		LogLevel logLevel = null;

		String category;
		int idx;
		// For "core.debug" the loop tries the property for "core.debug" and then the one for
		// "core". If neither is set, no dot remains and null is returned.
		for(category = categoryName; category != null; category = category.substring(0, idx)) {
			String value = System.getProperty("log4j." + category);
			if (value != null) {
				// Any value other than trace or debug, compared case-insensitively, maps to INFO.
				// So WARN, ERROR and FATAL are never returned from here.
				switch (value.toLowerCase()) {
					case "trace":
						logLevel = TRACE;
						break;
					case "debug":
						logLevel = DEBUG;
						break;
					default:
						logLevel = INFO;
				}
				break;
			}

			idx = category.lastIndexOf('.');
			if (idx < 0) {
				break;
			}
		}

		return logLevel;
	}

	LogLevel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
