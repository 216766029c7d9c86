/*
 * Exercises Bootstrap end to end on real files under a per-test temporary folder: where the
 * updates, repo and state folders lie, how the install root follows from the bootloader jar, how
 * the current build is read and recovered from its backup, how build info and launch configs are
 * loaded, and how the control digest is formed. Tests steer Bootstrap through three JVM-wide
 * system properties, and the helpers at the bottom create control files, plain files and
 * single-entry jars.
 */
package bootloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {
  /**
   * JUnit gives each test a fresh empty folder here and deletes it afterwards, so paths built from
   * it never clash between tests.
   */
  @TempDir
  Path tmp;

  @AfterEach
  void clearProperties() {
    // These properties are global to the JVM; if a test left smartboot.classSource set, later
    // tests would resolve the install and updates folders from a deleted temp file.
    System.clearProperty("smartboot.classSource");
    System.clearProperty("smartboot.sourceDirectory");
    System.clearProperty("smartboot.additionalJars");
  }

  @Test
  void updatesDirComesFromThePropertyOrTheUserFolders() throws Exception {
    // An absolute source directory is used as given, and repo and logs are named subfolders of it.
    System.setProperty("smartboot.sourceDirectory", tmp.resolve("updates").toString());
    assertEquals(tmp.resolve("updates"), Bootstrap.getUpdatesDir("Product", "Vendor"));
    assertEquals(tmp.resolve("updates/repo"), Bootstrap.getRepoDir("Product", "Vendor"));
    assertEquals(tmp.resolve("updates/logs"), Bootstrap.getSubdirectory("Product", "Vendor", "logs"));
    // The state names are fixed siblings in the given folder; a control folder carries its build
    // number, so build 7 gives "control-7".
    assertEquals(tmp.resolve("current"), Bootstrap.getCurrentDir(tmp));
    assertEquals(tmp.resolve("current.bak"), Bootstrap.getBackupDir(tmp));
    assertEquals(tmp.resolve("control-7"), Bootstrap.getControlDir(tmp, 7));

    System.setProperty("smartboot.classSource", installJar("install/lib/bootloader.jar").toString());
    // A relative source directory is resolved against the install root, here the folder above lib,
    // giving install/updates.
    System.setProperty("smartboot.sourceDirectory", "updates");
    assertEquals(tmp.resolve("install/updates"), Bootstrap.getUpdatesDir("Product", "Vendor"));

    // XDG_DATA_HOME and XDG_CONFIG_HOME point here (pom.xml)
    System.clearProperty("smartboot.sourceDirectory");
    Path dataHome = Paths.get(System.getenv("XDG_DATA_HOME"));
    Path configHome = Paths.get(System.getenv("XDG_CONFIG_HOME"));
    // Both folders are removed first so the fallback can be seen; the order matters: with neither
    // present the home folder with the lower-cased product is used, a config home alone is taken
    // next, and a data home wins over the config home once both exist.
    Files.deleteIfExists(dataHome);
    Files.deleteIfExists(configHome);
    assertEquals(Paths.get(System.getProperty("user.home"), ".product", "updates"), Bootstrap.getUpdatesDir("Product", "Vendor"));
    Files.createDirectories(configHome);
    assertEquals(configHome.resolve("product/updates"), Bootstrap.getUpdatesDir("Product", "Vendor"));
    Files.createDirectories(dataHome);
    assertEquals(dataHome.resolve("product/updates"), Bootstrap.getUpdatesDir("Product", "Vendor"));
  }

  @Test
  void installIsFoundFromTheClassSource() throws Exception {
    // With no property set, initClassSource stores the absolute location of Bootstrap's own code
    // source.
    Bootstrap.initClassSource();
    Path codeSource = Paths.get(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    assertEquals(codeSource.toAbsolutePath().toString(), System.getProperty("smartboot.classSource"));

    System.setProperty("smartboot.classSource", installJar("install/lib/bootloader.jar").toString());
    // A property that is already set is kept unchanged rather than replaced by the code source.
    Bootstrap.initClassSource();
    assertEquals(tmp.resolve("install/lib/bootloader.jar").toString(), System.getProperty("smartboot.classSource"));
    // A jar inside a lib folder makes the folder above lib the root; a jar anywhere else makes its
    // own folder the root, as the portable case shows.
    assertEquals(tmp.resolve("install"), Bootstrap.getAppRoot());
    assertEquals(tmp.resolve("install"), Bootstrap.getInstallRoot());

    System.setProperty("smartboot.classSource", installJar("portable/bootloader.jar").toString());
    assertEquals(tmp.resolve("portable"), Bootstrap.getAppRoot());
  }

  @Test
  void currentBuildFallsBackToTheBackup() throws Exception {
    // With neither state file present the result is null, not an error.
    assertNull(Bootstrap.readCurrentBuild(tmp));

    write(tmp.resolve("current"), "42");
    assertEquals(42, Bootstrap.readCurrentBuild(tmp));

    write(tmp.resolve("current"), "broken");
    // An unreadable current file without a backup fails instead of guessing a build.
    assertThrows(IOException.class, () -> Bootstrap.readCurrentBuild(tmp));

    write(tmp.resolve("current.bak"), "41");
    // With a backup present its build wins, is copied back into current and the backup is removed,
    // as the next two assertions check.
    assertEquals(41, Bootstrap.readCurrentBuild(tmp));
    assertEquals(Collections.singletonList("41"), Files.readAllLines(tmp.resolve("current")));
    assertFalse(Files.exists(tmp.resolve("current.bak")));

    // Only a backup left, as after an interrupted switch: it is restored the same way.
    Files.move(tmp.resolve("current"), tmp.resolve("current.bak"));
    assertEquals(41, Bootstrap.readCurrentBuild(tmp));
    assertFalse(Files.exists(tmp.resolve("current.bak")));
  }

  @Test
  void buildInfoIsReadFromAResource() {
    // The resource lives on the test class path; a file without a build number yields null, while
    // a missing file or a bad date throws BootstrapException.
    BuildInfo info = Bootstrap.loadBuildInfo("/bootloader/build.properties");
    assertEquals(123, info.getBuildNumber());
    assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 1).getTime(), info.getBuildDate());
    assertEquals("23.1 Preview", info.getDisplayVersion());

    assertNull(Bootstrap.loadBuildInfo("/bootloader/build-unnumbered.properties").getBuildNumber());
    assertThrows(BootstrapException.class, () -> Bootstrap.loadBuildInfo("/bootloader/missing.properties"));
    assertThrows(BootstrapException.class, () -> Bootstrap.loadBuildInfo("/bootloader/build-bad-date.properties"));
  }

  @Test
  void launchConfigComesFromTheRepository() throws Exception {
    String arch = System.getProperty("os.arch");
    // The expected platform jar name mirrors os.arch, folding amd64 into x86_64, so the test runs
    // on any architecture.
    String platformJar = "platform-linux." + (arch.matches("amd64|x86_64") ? "x86_64" : arch) + ".jar";
    // Entry fields are tab-separated: type, flag, repository name, install path and an optional
    // number; the repository name plus ".jar" is the file looked up in the repo.
    Path control = controlFile(
        "jar\tf\tc0\tlib/bootloader-config.jar\t10",
        "jar\tf\ta1\tlib/app.jar",
        "jar\tf\ts2\tlib/swt-gtk.jar",
        "jar\tf\tp3\tlib/" + platformJar);
    Path repo = Files.createDirectories(tmp.resolve("repo"));
    // The config jar holds one entry whose lines are the main class followed by install jar names,
    // which the control file maps to repo files.
    writeJar(repo.resolve("c0.jar"), "bootloader/config", "com.example.Main\napp.jar\n");
    for (String name : Arrays.asList("a1.jar", "s2.jar", "p3.jar")) {
      write(repo.resolve(name), name);
    }

    // the boot properties on the test class path add swt-$G.jar
    LaunchConfig config = Bootstrap.readControlConfig(control, repo, Bootstrap.loadBootProperties());
    assertEquals("com.example.Main", config.getMainClassName());
    // app.jar is mapped through the control file to a1.jar, and the extra jar from the boot
    // properties resolves to s2.jar.
    assertEquals(Arrays.asList(repo.resolve("a1.jar"), repo.resolve("s2.jar")), config.getJars());

    // The property takes the place of the boot properties' extra jar, so only the platform jar is
    // appended now.
    System.setProperty("smartboot.additionalJars", "platform-$P.jar");
    config = Bootstrap.readControlConfig(control, repo, Bootstrap.loadBootProperties());
    assertEquals(Arrays.asList(repo.resolve("a1.jar"), repo.resolve("p3.jar")), config.getJars());
  }

  @Test
  void unresolvableLaunchConfigIsRefused() throws Exception {
    Path repo = Files.createDirectories(tmp.resolve("repo"));
    writeJar(repo.resolve("c0.jar"), "bootloader/config", "com.example.Main\napp.jar\n");
    writeJar(repo.resolve("e0.jar"), "bootloader/other", "");

    ConfigException noEntry = assertThrows(ConfigException.class, () -> Bootstrap.readControlConfig(
        controlFile("jar\tf\ta1\tlib/app.jar"), repo, Bootstrap.loadBootProperties()));
    // The user message names the control file by its file name only, while the exception message
    // may hold full paths.
    assertEquals("Control file 'control' does not contain entry 'lib/bootloader-config.jar'.", noEntry.getUserMessage());
    // An entry whose repository name is blank is refused like a missing entry.
    assertThrows(ConfigException.class, () -> Bootstrap.readControlConfig(
        controlFile("jar\tf\t \tlib/bootloader-config.jar"), repo, Bootstrap.loadBootProperties()));
    ConfigException noFile = assertThrows(ConfigException.class, () -> Bootstrap.readControlConfig(
        controlFile("jar\tf\tc0\tlib/bootloader-config.jar", "jar\tf\ta1\tlib/app.jar"), repo, Bootstrap.loadBootProperties()));
    assertEquals("Repository does not contain file 'a1.jar'", noFile.getUserMessage());

    IOException noConfig = assertThrows(IOException.class, () -> Bootstrap.readControlConfig(
        controlFile("jar\tf\te0\tlib/bootloader-config.jar"), repo, Bootstrap.loadBootProperties()));
    // A config jar without the config entry gives a plain IOException naming the full jar path.
    assertEquals("Could not find bootloader/config in " + repo.resolve("e0.jar"), noConfig.getMessage());
  }

  @Test
  void launchConfigComesFromTheInstall() throws Exception {
    System.setProperty("smartboot.classSource", installJar("install/lib/bootloader.jar").toString());
    writeJar(tmp.resolve("install/lib/bootloader-config.jar"), "bootloader/config", "com.example.Main\napp.jar\nutil.jar\n");

    // Without a control file the jars are taken straight from the lib folder next to the
    // bootloader jar, in the listed order, with the extra jar last.
    LaunchConfig config = Bootstrap.readDefaultConfig(Bootstrap.loadBootProperties());
    assertEquals("com.example.Main", config.getMainClassName());
    Path lib = tmp.resolve("install/lib");
    assertEquals(Arrays.asList(lib.resolve("app.jar"), lib.resolve("util.jar"), lib.resolve("swt-gtk.jar")), config.getJars());

    System.setProperty("smartboot.classSource", installJar("bare/lib/bootloader.jar").toString());
    writeJar(tmp.resolve("bare/lib/bootloader-config.jar"), "bootloader/other", "");
    // Here the missing config entry surfaces as IllegalArgumentException, unlike the repository
    // path above.
    assertThrows(IllegalArgumentException.class, () -> Bootstrap.readDefaultConfig(Bootstrap.loadBootProperties()));
  }

  @Test
  void digestIsSha1OfTheNonEmptyLines() throws Exception {
    BigInteger digest = Bootstrap.computeDigest(Arrays.asList("build=1", "CONTENT"));

    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("build=1CONTENT".getBytes(StandardCharsets.UTF_8));
    // Expected value: SHA-1 of the lines joined without separators, with the top bit of the first
    // byte cleared and the next bit set, read as a positive number; so the bit length is always
    // 159, since the highest set bit is bit 158 of 160.
    sha1[0] = (byte) (sha1[0] & 0x7F | 0x40);
    assertEquals(new BigInteger(1, sha1), digest);
    assertEquals(159, digest.bitLength());

    // Empty lines are skipped before hashing, while a changed line changes the digest.
    assertEquals(digest, Bootstrap.computeDigest(Arrays.asList("", "build=1", "", "CONTENT")));
    assertFalse(digest.equals(Bootstrap.computeDigest(Arrays.asList("build=2", "CONTENT"))));
  }

  private Path installJar(String path) throws IOException {
    return write(tmp.resolve(path), "");
  }

  private Path controlFile(String... entries) throws IOException {
    // Keyed header lines sit between HEADER and CONTENT, the given entries follow, and a final
    // single line closes the file.
    StringBuilder text = new StringBuilder("HEADER\nbuild=5\nminRequiredBuild=1\nversionName=1.0\nmajorName=1\n"
        + "majorDate=2026-12-01\nsourceRootUrl=https://updates.example.com/repo\nexecutable32bit=app\nexecutable64bit=app64\nCONTENT\n");
    for (String entry : entries) {
      text.append(entry).append('\n');
    }
    return write(tmp.resolve("control"), text.append("abc123\n").toString());
  }

  /**
   * Parent folders are created first, so callers may name nested paths; the written path is
   * returned for chaining.
   */
  private static Path write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Each jar gets exactly one entry, enough for the config lookups above.
   */
  private static void writeJar(Path file, String entryName, String text) throws IOException {
    Files.createDirectories(file.getParent());
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file))) {
      jar.putNextEntry(new ZipEntry(entryName));
      jar.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }
}
