/*
 * Holds one parsed control-file entry: its path key, repository file name (null when the line had
 * no prefix), extension, download URL, file type and size (-1 when omitted).
 */
package bootloader;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlEntry {
  private final PathNode key;
  private final String name;
  private final String extension;
  private final URL url;
  private final FileType type;
  private final long size;

  public ControlEntry(
      @NotNull PathNode key, @Nullable String name, @NotNull String extension,
      @Nullable URL url, FileType type, long size
  ) {
    this.key = key;
    this.name = name;
    this.extension = extension;
    this.url = url;
    this.type = type;
    this.size = size;
  }

  @Nullable
  public String getName() {
    return name;
  }
}
