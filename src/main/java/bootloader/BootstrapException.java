/*
 * Unchecked exception for bootstrap failures, optionally wrapping the underlying cause.
 */
package bootloader;

public class BootstrapException extends RuntimeException {
  public BootstrapException() {
  }

  public BootstrapException(Throwable cause) {
    super(cause);
  }
}
