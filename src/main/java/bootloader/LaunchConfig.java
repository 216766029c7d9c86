package bootloader;

import java.util.List;

/**
 * The main class to start and the jars (as Paths) of its class path.
 */
public class LaunchConfig {
  private final String mainClassName;
  private final List/* <Path> */ jars;

  public LaunchConfig(String mainClassName, List/* <Path> */ jars) {
    this.mainClassName = mainClassName;
    this.jars = jars;
  }

  public String getMainClassName() {
    return mainClassName;
  }

  public List/* <Path> */ getJars() {
    return jars;
  }
}
