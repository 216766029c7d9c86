/*
 * Subclass of LogLevel for the INFO constant that carries only its label.
 */
package bootloader;

 class InfoLevel extends LogLevel {
	 InfoLevel(String label) {
		super(label);
	}
}
