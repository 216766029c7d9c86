/*
 * Hands out loggers whose level LogLevel.levelFor chooses from the logger's name.
 */
package bootloader;

public class LogManager {
	private static final LoggerFactory factory = new LookupCache() {
		@Override
		protected Logger create(String name) {
			return new Logger(name, LogLevel.levelFor(name));
		}
	};

	public static Logger getLogger(String name) {
		return factory.getLogger(name);
	}
}
