/*
 * Small helpers for building and reading java.nio Paths from strings.
 */
package bootloader;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.Nullable;

public class PathUtils {
  public static String getAbsolutePath(Path path) {
    // Relative paths resolve against the process's current working directory.
    return path.toAbsolutePath().toString();
  }

  @Nullable
  public static Path toPathOrNull(@Nullable String path) {
    // Null passes through as null instead of reaching Paths.get.
    return path != null ? Paths.get(path) : null;
  }

  public static Path combine(String base, String relative) {
    return Paths.get(base).resolve(relative);
  }

  // the last element's name, "" for a root
  public static String getFileName(Path path) {
    Path fileName = path.getFileName();
    return fileName != null ? fileName.toString() : "";
  }
}
