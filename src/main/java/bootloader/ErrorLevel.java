/*
 * Log level subclass for errors; the label goes to LogLevel unchanged.
 */
package bootloader;

class ErrorLevel extends LogLevel {
	ErrorLevel(String label) {
		super(label);
	}
}
