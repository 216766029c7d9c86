/*
 * Subclass of LogLevel for the WARN constant that carries only its label.
 */
package bootloader;

class WarnLevel extends LogLevel {
	WarnLevel(String label) {
		super(label);
	}
}
