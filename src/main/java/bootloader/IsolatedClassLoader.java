package bootloader;

/**
 * A class loader whose only parent is the bootstrap loader, so that a config jar is read apart from the bootloader's own classes.
 */
public class IsolatedClassLoader extends ClassLoader {
  public IsolatedClassLoader() {
    super(null);
  }
}
