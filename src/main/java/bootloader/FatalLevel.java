/*
 * Log level subclass for fatal messages, passing its label to LogLevel.
 */
package bootloader;

class FatalLevel extends LogLevel {
	FatalLevel(String label) {
		super(label);
	}
}
