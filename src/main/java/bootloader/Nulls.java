/*
 * Null check that returns the value or throws via Preconditions.
 */
package bootloader;

public class Nulls {
	public static Object notNull(Object value) {
		return Preconditions.checkNotNull(value);
	}
}
