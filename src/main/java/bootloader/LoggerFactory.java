/*
 * Source of loggers by name, as used by LogManager.
 */
package bootloader;

public interface LoggerFactory {
	Logger getLogger(String name);
}
