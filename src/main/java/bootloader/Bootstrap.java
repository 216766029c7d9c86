/*
 * Finds where the launcher is installed from the location its own classes were loaded from, and
 * works out per-user data and update directories for each operating system. It reads the current
 * build number, falling back to a backup file when needed. It then builds a LaunchConfig, a main
 * class name plus a jar list, in one of two ways. readControlConfig resolves every jar through a
 * parsed control file into a repository directory. readDefaultConfig takes the jars beside the
 * installed config jar. Both append extra jars named by system or boot properties.
 */
package bootloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Bootstrap {
  /**
   * Boolean.getBoolean reads a system property, so debugLog prints only when the JVM runs with
   * -Dsmartboot.debug=true.
   */
  private final static boolean debugEnabled = Boolean.getBoolean("smartboot.debug");

  /**
   * On macOS the jars sit in the bundle's Contents/Resources/Java directory, elsewhere in lib; the
   * config jar paths and getInstallRoot are derived from this.
   */
  private static final PathNode appDir = Platform.isMac()?PathNode.of("/Contents/Resources/Java"):PathNode.of("lib");
  private static final PathNode bootloaderJar = appDir.resolve("bootloader.jar");
  private static final PathNode configJar = appDir.resolve("bootloader-config.jar");
  /**
   * Gives the toolkit name that replaces $G in additional jar names; all three Linux variants
   * share one value.
   */
  private static final Map/* <Platform,String> */ platformNames = new HashMap();

  static {
    platformNames.put(Platform.WINDOWS, "win32");
    platformNames.put(Platform.MACOS, "cocoa");
    platformNames.put(Platform.LINUX, "gtk");
    platformNames.put(Platform.LINUX_ARCH, "gtk");
    platformNames.put(Platform.LINUX_OTHER, "gtk");
  }

  /**
   * Records the code source path once so later getClassSource calls see the same value; a value
   * already given on the command line is kept.
   */
  public static void initClassSource() {
    String classSource = System.getProperty("smartboot.classSource");
    if (classSource == null) {
      System.setProperty("smartboot.classSource", PathUtils.getAbsolutePath(getCodeSourcePath()));
    }
  }

  /**
   * Any failure, including a missing resource rejected by checkNotNull or a parse error, reaches
   * the caller as a BootstrapException.
   */
  public static BuildInfo loadBuildInfo(String resourcePath) {
    try {
      return parseBuildInfo((InputStream) Preconditions.checkNotNull(Bootstrap.class.getResourceAsStream(resourcePath)));
    } catch (Exception ex) {
      throw new BootstrapException(ex);
    }
  }

  @NotNull
  public static Path getUserDataDir(String productName, String vendorName) {
    Path userDataDir = null;
    if (Platform.isWindows()) {
      Path appData = PathUtils.toPathOrNull(System.getenv("APPDATA"));
      if (appData != null && appData.isAbsolute() && Files.isDirectory(appData)) {
        userDataDir = appData.resolve(Objects.equals(productName.toLowerCase(), vendorName.toLowerCase()) ? productName : vendorName + (Strings.isBlank(vendorName)?"":"/") + productName);
      }
    } else if (Platform.isMac()) {
      userDataDir = PathUtils.combine(SystemProperties.userHome, "Library/Preferences/" + productName);
    } else {
      Path configDirRoot = SystemProperties.getConfigHome();
      if (configDirRoot.isAbsolute() && Files.isDirectory(configDirRoot)) {
        userDataDir = configDirRoot.resolve(productName.toLowerCase());
      }
    }

    if (userDataDir == null) {
      userDataDir = PathUtils.combine(SystemProperties.userHome, "." + productName.toLowerCase());
    }

    return userDataDir;
  }

  public static Path getSubdirectory(String productName, String vendorName, String subdir) {
    return getUpdatesDir(productName, vendorName).resolve(subdir);
  }

  public static Path getRepoDir(String productName, String vendorName) {
    return getUpdatesDir(productName, vendorName).resolve("repo");
  }

  /**
   * readCurrentBuild treats this path as a regular file holding a build number, not as a
   * directory.
   */
  public static Path getCurrentDir(Path updatesDir) {
    return updatesDir.resolve("current");
  }

  public static Path getBackupDir(Path updatesDir) {
    return updatesDir.resolve("current.bak");
  }

  @Nullable
  public static Integer readCurrentBuild(Path updatesDir) throws IOException {
    Path currentFile = getCurrentDir(updatesDir);
    Path backupFile = getBackupDir(updatesDir);
    if (Files.isRegularFile(currentFile)) {
      try {
        return readBuildNumber(currentFile);
      } catch (IOException ex) {
        if (!Files.isRegularFile(backupFile)) {
          throw ex;
        }
      }
    }

    if (Files.isRegularFile(backupFile)) {
      int buildNumber = readBuildNumber(backupFile);
      // The unreadable current file is removed first so the backup can be moved into its place.
      Files.deleteIfExists(currentFile);
      FileUtils.moveWithRetry(backupFile, currentFile);
      return buildNumber;
    } else {
      return null;
    }
  }

  /**
   * Hashes the UTF-8 bytes of every non-empty line with no separators, so ["ab","c"] and
   * ["a","bc"] give the same value. ControlFile.parseStream compares the result with an
   * RSA-decoded signature.
   */
  public static BigInteger computeDigest(List/* <String> */ lines) throws IOException {
    MessageDigest sha1 = newSha1Digest();

    for (String line : (List<String>) lines) {
      if (!line.isEmpty()) {
        sha1.update(line.getBytes(StandardCharsets.UTF_8));
      }
    }

    byte[] digest = sha1.digest();
    // keep the leading byte positive with its second-highest bit set
    digest[0] &= 0x7F;
    // For example a first byte of 0xC3 becomes 0x43 and 0x05 becomes 0x45, so the 20-byte number
    // always has a bit length of 159.
    digest[0] |= 0x40;
    return new BigInteger(digest);
  }

  @NotNull
  public static Path getInstallRoot() {
    Path appRoot = getAppRoot();
    if (!Platform.isMac()) {
      return appRoot;
    } else if (PathUtils.getAbsolutePath(appRoot).endsWith(appDir.requireParent().getPathString())) {
      return appRoot.getParent().getParent();
    } else {
      LogManager.getLogger("bootloader").error("Strange installation root '" + appRoot + "'");
      return appRoot;
    }
  }

  @NotNull
  public static Path getAppRoot() {
    Path source = getClassSource();
    Path appRoot;
    if (Files.isRegularFile(source)) {
      Path parent = source.getParent();
      if (parent == null) {
        throw new InternalError("Can't determine parent file.");
      }

      if (Platform.isMac()) {
        if (!"Java".equalsIgnoreCase(PathUtils.getFileName(parent))) {
          return parent;
        }
      } else if (!"lib".equalsIgnoreCase(PathUtils.getFileName(parent))) {
        return parent;
      }

      appRoot = parent.getParent();
    } else if (PathUtils.getAbsolutePath(source).replace(File.separatorChar, '/').endsWith("production/q-bootloader")) {
      Path programDir = source.getParent();
      Path buildDir = programDir != null ? programDir.getParent() : null;
      appRoot = buildDir != null ? buildDir.getParent() : null;
      Preconditions.checkArgument(Files.isDirectory(appRoot.resolve("src")));
    } else {
      Path programDir = source.getParent();
      Path buildDir = programDir != null ? programDir.getParent() : null;
      Path projectDir = buildDir != null ? buildDir.getParent() : null;
      Path programsDir = projectDir != null ? projectDir.getParent() : null;
      appRoot = programsDir != null ? programsDir.getParent() : null;
    }

    if (appRoot == null) {
      throw new InternalError("Can't determine appRoot; source=" + source);
    } else {
      return appRoot;
    }
  }

  /**
   * Build 1234, for example, gives installRoot/control-1234.
   */
  public static Path getControlDir(Path installRoot, int buildNumber) {
    return installRoot.resolve("control-" + buildNumber);
  }

  /**
   * The smartboot.sourceDirectory property wins, and a relative value is resolved against
   * getAppRoot. Otherwise macOS uses Application Support and Linux uses the data home when it is
   * an absolute directory. All other cases fall back to getUserDataDir. The result is always the
   * "updates" child of the chosen directory, unless the property is set.
   */
  public static Path getUpdatesDir(String productName, String vendorName) {
    String dir = System.getProperty("smartboot.sourceDirectory");
    Path updatesDir;
    if (dir != null) {
      updatesDir = Paths.get(dir);
      if (!updatesDir.isAbsolute()) {
        updatesDir = getAppRoot().resolve(dir);
      }
    } else {
      Path userDataDir = null;
      if (Platform.isMac()) {
        userDataDir = PathUtils.combine(SystemProperties.userHome, "Library/Application Support/" + productName);
      } else if (Platform.isLinux()) {
        Path dataDirRoot = SystemProperties.getDataHome();
        if (dataDirRoot.isAbsolute() && Files.isDirectory(dataDirRoot)) {
          userDataDir = dataDirRoot.resolve(productName.toLowerCase());
        }
      }

      if (userDataDir == null) {
        userDataDir = getUserDataDir(productName, vendorName);
      }

      updatesDir = userDataDir.resolve("updates");
    }

    return updatesDir;
  }

  /**
   * Parses the control file, then maps the config jar's path through its entries to a repository
   * file. It reads bootloader/config from that jar: the first line is the main class and each
   * further line names a sibling jar. Each jar, extra ones included, must have a control entry
   * with a repository name and an existing file, or a ConfigException is thrown.
   */
  public static LaunchConfig readControlConfig(final Path controlFile, Path repoDir, final Properties bootProperties) throws IOException {
    ControlFile controlFileTree;
    try (
        InputStream in = Files.newInputStream(controlFile);
    ) {
      controlFileTree = ControlFile.parse(in);
    }

    Logger log = LogManager.getLogger("bootloader");
    log.debug("readConfigurationFromControlFile: controlFile=" + controlFile + ",repoRoot=" + repoDir + ",bootProperties=" + bootProperties);
    Path configJarSource = resolveControlEntry(configJar, controlFile, controlFileTree, repoDir);
    log.debug("configFile=" + configJarSource);
    URLClassLoader loader = new URLClassLoader(new URL[]{configJarSource.toUri().toURL()}, new IsolatedClassLoader());
    // URLClassLoader.findResource searches only this loader's own URL, so a bootloader/config
    // resource elsewhere on the class path is never picked up.
    URL url = loader.findResource("bootloader/config");
    if (url == null) {
      throw new IOException("Could not find bootloader/config in " + configJarSource);
    } else {
      log.debug("resource=" + url);
      try (
          InputStream inputStream = url.openStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
      ) {
        // readLine returns null here when the config resource is empty.
        String mainClassName = reader.readLine();
        List jars = new ArrayList();

        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          PathNode file = configJar.resolveSibling(line);
          Path repoFile = resolveControlEntry(file, controlFile, controlFileTree, repoDir);
          jars.add(repoFile);
        }

        for (String filename : (List<String>) getAdditionalJars(bootProperties)) {
          PathNode file = configJar.resolveSibling(filename);
          jars.add(resolveControlEntry(file, controlFile, controlFileTree, repoDir));
        }

        return new LaunchConfig(mainClassName, jars);
      }
    }
  }

  /**
   * The config jar is read from under the install root, with no control file. getResourceAsStream
   * asks the system class loader first. When the resource is absent, debug utilities must be
   * present and the main class comes from smartboot.mainClassName, with no jars. Listed and extra
   * jar names resolve against the config jar's directory.
   */
  public static LaunchConfig readDefaultConfig(Properties bootProperties) throws IOException {
    Path jar = PathNode.toPath(Bootstrap.getInstallRoot(), configJar);
    URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getSystemClassLoader());
    InputStream stream = loader.getResourceAsStream("bootloader/config");
    if (stream == null) {
      Preconditions.checkArgument(DebugFlags.debugUtilsPresent);
      return new LaunchConfig(System.getProperty("smartboot.mainClassName", null), Collections.emptyList());
    } else {
      try (
          BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
      ) {
        String mainClassName = reader.readLine();
        List jars = new ArrayList();
        Path embedDir = jar.getParent();

        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          jars.add(embedDir.resolve(line));
        }

        for (String filename : (List<String>) getAdditionalJars(bootProperties)) {
          jars.add(embedDir.resolve(filename));
        }

        return new LaunchConfig(mainClassName, jars);
      }
    }
  }

  public static void debugLog(String message) {
    if (debugEnabled) {
      System.out.println(message);
    }
  }

  /**
   * A missing resource or a read error both yield empty properties, never an exception.
   */
  public static Properties loadBootProperties() {
    Properties properties = new Properties();

    try {
      InputStream inputStream = Bootstrap.class.getResourceAsStream("/bootloader/properties");
      if (inputStream != null) {
        properties.load(inputStream);
      }
    } catch (IOException ex) {
    }

    return properties;
  }

  private static MessageDigest newSha1Digest() throws IOException {
    try {
      // "SHA" is the JDK name for SHA-1; a lookup failure becomes an IOException so callers handle
      // it like a read error.
      return MessageDigest.getInstance("SHA");
    } catch (NoSuchAlgorithmException | InternalError ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Only the first line is read. An empty file gives a null line, and Integer.parseInt(null)
   * throws NumberFormatException. That becomes an IOException, which lets readCurrentBuild fall
   * back to the backup.
   */
  private static int readBuildNumber(Path file) throws IOException {
    try (
        BufferedReader reader = Files.newBufferedReader(file);
    ) {
      String str = reader.readLine();
      return Integer.parseInt(str);
    } catch (NumberFormatException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * A buildNumber of zero or below is stored as null. A missing buildNumber or buildDate throws,
   * and loadBuildInfo wraps the error. Dates use yyyy-MM-dd in the US locale.
   */
  private static BuildInfo parseBuildInfo(InputStream stream) throws IOException, ParseException {
    try (InputStream input = stream) {
      Properties properties = new Properties();
      properties.load(stream);
      Integer buildNumber = Integer.parseInt(properties.getProperty("buildNumber"));
      if (buildNumber <= 0) {
        buildNumber = null;
      }

      Date buildDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).parse(properties.getProperty("buildDate"));
      String displayVersion = properties.getProperty("displayVersion");
      return new BuildInfo(buildNumber, buildDate, displayVersion);
    }
  }

  /**
   * The smartboot.additionalJars system property overrides the boot property. Its comma-separated
   * names get $P and $G replaced for Platform.DEFAULT. For example "ui-$G.jar" becomes
   * "ui-win32.jar" when that platform is WINDOWS.
   */
  private static List/* <String> */ getAdditionalJars(Properties bootProperties) {
    String additionalJarsVariable = System.getProperty("smartboot.additionalJars");
    List res = new ArrayList();
    if (additionalJarsVariable == null) {
      additionalJarsVariable = bootProperties.getProperty("smartboot.additionalJars");
    }

    boolean force64Bit = Boolean.parseBoolean(bootProperties.getProperty("smartboot.force64Bit"));
    if (additionalJarsVariable != null) {
      debugLog("smartboot.additionalJars: " + additionalJarsVariable);

      for (String variable : (List<String>) Strings.split(additionalJarsVariable, ",", false)) {
        Platform platform = Platform.DEFAULT;
        // $P: platform-specific jar name, $G: toolkit name
        res.add(variable.replace("$P", platformJarName(platform, force64Bit)).replace("$G", (String) platformNames.get(platform)));
      }
    }

    return res;
  }

  @NotNull
  private static Path getClassSource() {
    String classSource = System.getProperty("smartboot.classSource");
    if (classSource != null) {
      return Paths.get(classSource);
    } else {
      return getCodeSourcePath();
    }
  }

  private static Path getCodeSourcePath() {
    CodeSource codeSource = Bootstrap.class.getProtectionDomain().getCodeSource();
    URL location = codeSource.getLocation();

    try {
      // Only file: locations can become a Path; any other protocol, or a URI that cannot be
      // converted, ends in BootstrapException.
      if (!Objects.equals(location.getProtocol(), "file")) {
        throw new BootstrapException();
      } else {
        return Paths.get(location.toURI());
      }
    } catch (URISyntaxException | IllegalArgumentException ex) {
      throw new BootstrapException(ex);
    }
  }

  /**
   * Each failure carries two messages: a detailed one with full paths and a shorter one with only
   * file names.
   */
  private static Path resolveControlEntry(PathNode file, Path controlFile,
                                          ControlFile controlFileTree, Path repoDir) throws ConfigException {
    ControlEntry entry = controlFileTree.getEntry(file);
    if (entry == null) {
      throw new ConfigException("Control file '" + controlFile + "' does not contain entry '" + file.getRelativePath() + "'.", "Control file '" + PathUtils.getFileName(controlFile) + "' does not contain entry '" + file.getRelativePath() + "'.");
    } else {
      String fileName = entry.getName();
      if (fileName == null) {
        throw new ConfigException("Control file entry for '" + file + "' does not have a repository name assigned.", "Control file entry for '" + file + "' does not have a repository name assigned.");
      } else {
        Path resolved = repoDir.resolve(fileName);
        if (!Files.isRegularFile(resolved)) {
          throw new ConfigException("Repository at '" + repoDir + "' does not contain file '" + resolved + "'", "Repository does not contain file '" + fileName + "'");
        } else {
          return resolved;
        }
      }
    }
  }

  /**
   * Gives the platform prefix, a dot, then an architecture. LINUX_ARCH takes os.arch as it is.
   * Otherwise it is x86_64 when forced or when sun.arch.data.model is "64", else x86.
   */
  private static String platformJarName(Platform platform, boolean force64Bit) {
    StringBuilder library = new StringBuilder();
    boolean is64Bit = force64Bit || "64".equals(System.getProperty("sun.arch.data.model"));

    library.append(platform.getPrefix()).append(".");
    if (platform == Platform.LINUX_ARCH) {
      library.append(System.getProperty("os.arch"));
    } else if (is64Bit) {
      library.append("x86_64");
    } else {
      library.append("x86");
    }

    return library.toString();
  }
}
