/*
 * Wraps a glob pattern string given at construction.
 */
package bootloader;

public class Glob {
  private final String pattern;

  public Glob(String pattern) {
    this.pattern = pattern;
  }
}
