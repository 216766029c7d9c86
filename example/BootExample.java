import java.nio.file.Paths;

import bootloader.Bootstrap;
import bootloader.ConfigException;
import bootloader.LaunchConfig;

/**
 * Prints the main class and jars to start: from CONTROL_FILE and REPO_DIR when given, else from the install that holds bootloader.jar.
 */
public class BootExample {
  public static void main(String[] args) throws Exception {
    Bootstrap.initClassSource();
    LaunchConfig config;
    try {
      if (args.length == 0) {
        config = Bootstrap.readDefaultConfig(Bootstrap.loadBootProperties());
      } else {
        config = Bootstrap.readControlConfig(Paths.get(args[0]), Paths.get(args[1]), Bootstrap.loadBootProperties());
      }
    } catch (ConfigException ex) {
      System.err.println(ex.getUserMessage());
      System.exit(1);
      return;
    }

    System.out.println("main class: " + config.getMainClassName());
    for (Object jar : config.getJars()) {
      System.out.println("jar: " + jar);
    }
  }
}
