/*
 * Subclass of LogLevel for the TRACE constant that carries only its label.
 */
package bootloader;

class TraceLevel extends LogLevel {
	TraceLevel(String label) {
		super(label);
	}
}
