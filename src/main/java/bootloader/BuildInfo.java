/*
 * Immutable record of a build's number, date and display version, each returned unchanged by its
 * getter.
 */
package bootloader;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class BuildInfo {
  private final Integer buildNumber;
  private final Date buildDate;
  private final String displayVersion;

  /**
   * The build number may be null; date and version are not checked.
   */
  public BuildInfo(@Nullable Integer buildNumber, Date buildDate, String displayVersion) {
    this.buildNumber = buildNumber;
    this.buildDate = buildDate;
    this.displayVersion = displayVersion;
  }

  @Nullable
  public Integer getBuildNumber() {
    return buildNumber;
  }

  public Date getBuildDate() {
    return buildDate;
  }

  public String getDisplayVersion() {
    return displayVersion;
  }
}
