/*
 * Reads an update control file from a stream. Blank lines are dropped, and the last line is taken
 * as a hex signature, checked against an RSA key only when one is given. What remains is parsed
 * either as a fixed-order list of header lines or as HEADER key=value lines ending at CONTENT. In
 * both forms the rest are tab-separated entry lines, turned into a map from PathNode to
 * ControlEntry. Instances never change after construction, and getEntry is their only accessor.
 */
package bootloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ControlFile contains a list of files to be downloaded.
 */
public class ControlFile {
  /**
   * Both formats parse the major date with this year-month-day pattern.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private static final boolean checkSignature = SystemProperties.getPrefixedBoolean("autoupdate.checkSignature", DebugFlags.isNotDebugUtils());

  private final int buildNumber;
  private final int minRequiredBuild;

  private final String versionName;
  private final String majorName;
  private final Date majorDate;

  private final String executable32bit;
  private final String executable64bit;

  private final List/* <Glob> */ copyPatterns;
  private final List/* <Glob> */ skipPatterns;

  private final Map/* <PathNode, ControlEntry> */ entries;

  /**
   * Passes no key, so the signature line is removed but not checked. It also passes true for
   * ignoreUnknownFiles, so copyPatterns and skipPatterns may be absent.
   */
  public static ControlFile parse(@NotNull InputStream in) throws IOException {
    return parseStream(in, null, true);
  }

  private ControlFile(
      int buildNumber, int minRequiredBuild, @NotNull String versionName, @NotNull String majorName, @NotNull Date majorDate,
      @NotNull String executable32bit, @NotNull String executable64bit,
      @NotNull List/* <Glob> */ copyPatterns, @NotNull List/* <Glob> */ skipPatterns,
      @NotNull Map/* <PathNode, ControlEntry> */ entries
  ) {
    this.buildNumber = buildNumber;
    this.minRequiredBuild = minRequiredBuild;
    this.versionName = versionName;
    this.majorName = majorName;
    this.majorDate = majorDate;
    this.executable32bit = executable32bit;
    this.executable64bit = executable64bit;
    this.copyPatterns = copyPatterns;
    this.skipPatterns = skipPatterns;
    this.entries = entries;
  }

  @Nullable
  public ControlEntry getEntry(@NotNull PathNode node) {
    return (ControlEntry) entries.get(node);
  }

  /**
   * At least two non-empty lines are required: some content plus the signature. With a key, the
   * signature raised to the public exponent modulo the modulus must equal computeDigest of the
   * remaining lines.
   */
  private static ControlFile parseStream(@NotNull InputStream in, @Nullable RSAPublicKey publicKey, boolean ignoreUnknownFiles) throws IOException {
    List/* <String> */ lines = new ArrayList();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;

      while ((line = reader.readLine()) != null) {
        if (!line.isEmpty()) {
          lines.add(line);
        }
      }
    }

    if (lines.size() < 2) {
      throw new IOException("Invalid header.");
    } else {
      // The signature is removed before hashing, so the digest covers only the content lines.
      String sigstr = (String) lines.remove(lines.size() - 1);
      if (publicKey != null) {
        BigInteger sigNum = new BigInteger(sigstr, 16);
        BigInteger computed = Bootstrap.computeDigest(lines);
        BigInteger decoded = sigNum.modPow(publicKey.getPublicExponent(), publicKey.getModulus());
        if (!computed.equals(decoded)) {
          throw new IOException("Digests don't match.");
        }
      }

      // A first line of exactly HEADER selects the keyed format; anything else is read
      // positionally.
      if (lines.size() > 0 && ((String) lines.get(0)).equals("HEADER")) {
        return parseWithHeader(lines, ignoreUnknownFiles);
      } else {
        return parseSimple(lines);
      }
    }
  }

  /**
   * The first eight lines are consumed in order by remove(0): build, minimum build, version name,
   * major name, date, source root URL, and the two executable names. The rest are entries, so
   * exactly eight lines give an empty entry map. No copy or skip patterns exist in this format.
   */
  private static ControlFile parseSimple(List/* <String> */ lines) throws IOException {
    if (lines.size() < 8) {
      throw new IOException("Invalid header.");
    } else {
      try {
        int buildNumber = Integer.parseInt((String) lines.remove(0));
        int minRequiredBuild = Integer.parseInt((String) lines.remove(0));
        String versionName = (String) lines.remove(0);
        String majorName = (String) lines.remove(0);
        String dateString = (String) lines.remove(0);

        Date date;
        try {
          date = dateFormat.parse(dateString);
        } catch (ParseException ex) {
          throw new IOException(ex);
        }

        String sourceRootUrl = (String) lines.remove(0);
        // Entry URLs are built by plain concatenation, so without the slash a root ending in
        // "updates" and a name "x.jar" would join as "updatesx.jar".
        if (!sourceRootUrl.endsWith("/")) {
          sourceRootUrl = sourceRootUrl + "/";
        }

        String executable32bit = (String) lines.remove(0);
        String executable64bit = (String) lines.remove(0);
        Map entries = parseEntries(lines, sourceRootUrl);

        return new ControlFile(
            buildNumber, minRequiredBuild, versionName, majorName, date, executable32bit, executable64bit,
            Collections.emptyList(), Collections.emptyList(), entries
        );
      } catch (NumberFormatException ex) {
        throw new IOException(ex);
      }
    }
  }

  /**
   * Header lines are split at their first '=', so values may themselves contain '='. With a
   * repeated key the last one wins. A line without '=' fails, as does a missing CONTENT marker.
   * The lines after CONTENT are parsed as entries.
   */
  private static ControlFile parseWithHeader(List/* <String> */ lines, boolean ignoreUnknownFiles) throws IOException {
    Preconditions.checkArgument(lines.get(0).equals("HEADER"));
    int start = -1;
    Map/* <String, String> */ headerMap = new HashMap();

    for(int i = 1; i < lines.size(); ++i) {
      String line = (String) lines.get(i);
      if ("CONTENT".equals(line)) {
        start = i + 1;
        break;
      }

      int equalIdx = line.indexOf("=");
      if (equalIdx == -1) {
        throw new IOException("Invalid header line '" + line + "'.");
      }

      String key = line.substring(0, equalIdx);
      String value = line.substring(equalIdx + 1);
      headerMap.put(key, value);
    }

    if (start == -1) {
      throw new IOException("Invalid header.");
    }

    try {
      int buildNumber = getInt("build", headerMap);
      int minRequiredBuild = getInt("minRequiredBuild", headerMap);
      String versionName = getString("versionName", headerMap);
      String majorName = getString("majorName", headerMap);
      Date majorDate = getDate("majorDate", headerMap);
      String sourceRootUrl = getString("sourceRootUrl", headerMap);
      if (!sourceRootUrl.endsWith("/")) {
        sourceRootUrl = sourceRootUrl + "/";
      }

      String executable32bit = getString("executable32bit", headerMap);
      String executable64bit = getString("executable64bit", headerMap);
      // These keys are required only when ignoreUnknownFiles is false; otherwise a missing key
      // gives an empty list.
      List/* <Glob> */ copyPatterns = parsePatternList(getValue("copyPatterns", headerMap, !ignoreUnknownFiles));
      List/* <Glob> */ skipPatterns = parsePatternList(getValue("skipPatterns", headerMap, !ignoreUnknownFiles));
      Map entries = parseEntries(lines.subList(start, lines.size()), sourceRootUrl);

      return new ControlFile(
          buildNumber, minRequiredBuild, versionName, majorName, majorDate,
          executable32bit, executable64bit, copyPatterns, skipPatterns, entries
      );
    } catch (NumberFormatException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * A null value gives an empty list; each comma-separated token becomes one Glob.
   */
  private static List/* <Glob> */ parsePatternList(String str) {
    List/* <Glob> */ res = new ArrayList();
    if (str == null) {
      return res;
    } else {
      for (String pattern : (Iterable<String>) Strings.tokenize(str, ",")) {
        res.add(new Glob(pattern));
      }

      return res;
    }
  }

  /**
   * A missing key fails in getValue, and a non-numeric value fails with a message naming the key.
   */
  private static int getInt(String key, Map/* <String, String> */ headerMap) throws IOException {
    try {
      return Integer.parseInt(getString(key, headerMap));
    } catch (NumberFormatException ex) {
      throw new IOException("Could not parse value for '" + key + "'.");
    }
  }

  private static Date getDate(String key, Map/* <String, String> */ headerMap) throws IOException {
    try {
      return dateFormat.parse(getString(key, headerMap));
    } catch (ParseException ex) {
      throw new IOException("Could not parse value for '" + key + "'.");
    }
  }

  @NotNull
  private static String getString(String key, Map/* <String, String> */ headerMap) throws IOException {
    // getValue with required true throws instead of returning null, so this null check cannot
    // fail.
    return (String) Preconditions.checkNotNull(getValue(key, headerMap, true));
  }

  @Nullable
  private static String getValue(String key, Map/* <String, String> */ headerMap, boolean required) throws IOException {
    String value = (String)headerMap.get(key);
    if (value == null && required) {
      throw new IOException("Could not find key '" + key + "'");
    } else {
      return value;
    }
  }

  /**
   * Each line must have at least four tab-separated fields: extension, type letter, repository
   * prefix and path, with an optional size. For example "jar f abc lib/x.jar 100" gives name
   * abc.jar, a URL of source root plus abc.jar, and size 100. A blank prefix leaves both name and
   * URL null. Fields past the fifth are ignored, and a repeated path replaces the earlier entry.
   */
  private static Map/* <PathNode, ControlEntry> */ parseEntries(List/* <String> */ lines, String sourceRootUrl) throws IOException {
    Map/* <PathNode, ControlEntry> */ res = new HashMap();

    for (String line : (List<String>) lines) {
      List/* <String> */ tokens = Strings.split(line, "\t", false);
      if (tokens.size() < 4) {
        throw new IOException("Invalid line '" + line + "'.");
      } else {
        String extension = (String)tokens.get(0);
        String fileType = (String)tokens.get(1);
        FileType type;
        if ("f".equals(fileType)) {
          type = FileType.FILE;
        } else if ("x".equals(fileType)) {
          type = FileType.EXECUTABLE;
        } else if ("z".equals(fileType)) {
          type = FileType.ARCHIVE;
        } else if ("n".equals(fileType)) {
          type = FileType.ARCHIVE_FILE;
        } else if ("l".equals(fileType)) {
          type = FileType.ARCHIVE_LINK;
        } else {
          // Only the letters f, x, z, n, l and y are accepted; any other type code rejects the
          // line.
          if (!"y".equals(fileType)) {
            throw new IOException("Invalid line '" + line + "'.");
          }

          type = FileType.ARCHIVE_EXECUTABLE;
        }

        String prefix = (String)tokens.get(2);
        String repositoryName;
        URL url;
        if (!Strings.isBlank(prefix)) {
          repositoryName = prefix + "." + extension;
          // A malformed URL throws MalformedURLException, which is an IOException, so it leaves
          // the parser like the other format errors.
          url = new URL(sourceRootUrl + repositoryName);
        } else {
          repositoryName = null;
          url = null;
        }

        PathNode node = PathNode.of((String)tokens.get(3));
        long length = -1L;
        if (tokens.size() > 4) {
          try {
            length = Long.parseLong((String)tokens.get(4));
          } catch (NumberFormatException ex) {
            throw new IOException("Invalid line '" + line + "' - wrong file size.", ex);
          }
        }

        res.put(node, new ControlEntry(node, repositoryName, extension, url, type, length));
      }
    }

    return res;
  }
}
