/*
 * Argument checks that throw unchecked exceptions, without messages, when a condition fails.
 */
package bootloader;

public class Preconditions {
  public static Object checkNotNull(Object value) {
    if (value == null) {
      throw new NullPointerException();
    }

    return value;
  }

  public static void checkArgument(boolean condition) {
    if (!condition) {
      throw new IllegalArgumentException();
    }
  }
}
