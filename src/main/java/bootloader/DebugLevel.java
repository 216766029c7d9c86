/*
 * Subclass of LogLevel for the DEBUG constant that carries only its label.
 */
package bootloader;

 class DebugLevel extends LogLevel {
	DebugLevel(String label) {
		super(label);
	}
}
