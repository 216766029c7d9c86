/*
 * Feeds control file text through ControlFile.parse in both header forms and checks entry lookup
 * by path and refusal of malformed input. The simple form gives eight header values by position;
 * the keyed form wraps key=value lines in HEADER and CONTENT. Both are followed by tab-separated
 * entries and one closing line.
 */
package bootloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ControlFileTest {
  /**
   * Positional values in the same order as the keys of HEADER: build, minimum build, version,
   * major name, major date, source URL, and the two executables.
   */
  private static final String SIMPLE_HEADER = "5\n1\n1.0\n1\n2026-12-01\nhttps://updates.example.com/repo\napp\napp64\n";
  private static final String HEADER = "HEADER\nbuild=5\nminRequiredBuild=1\nversionName=1.0\nmajorName=1\nmajorDate=2026-12-01\n"
      + "sourceRootUrl=https://updates.example.com/repo\nexecutable32bit=app\nexecutable64bit=app64\ncopyPatterns=*.ini,*.xml\nCONTENT\n";
  /**
   * The blank line checks that empty lines between entries are skipped; the last entry has an
   * empty repository name field.
   */
  private static final String ENTRIES = "jar\tf\tc0ffee\tlib/bootloader-config.jar\t100\n"
      + "\n"
      + "sh\tx\t\tbin/start.sh\n";

  @Test
  void bothFormsGiveTheEntries() throws IOException {
    for (String header : new String[]{SIMPLE_HEADER, HEADER}) {
      ControlFile controlFile = parse(header + ENTRIES + "abc123\n");
      // A leading slash and a path built with resolve both find the same entry.
      assertEquals("c0ffee.jar", controlFile.getEntry(PathNode.of("/lib/bootloader-config.jar")).getName());
      assertEquals("c0ffee.jar", controlFile.getEntry(PathNode.of("lib").resolve("bootloader-config.jar")).getName());
      // An empty repository name yields an entry whose name is null; an unlisted path yields no
      // entry at all.
      assertNull(controlFile.getEntry(PathNode.of("bin/start.sh")).getName());
      assertNull(controlFile.getEntry(PathNode.of("lib/other.jar")));
    }
  }

  @Test
  void badInputIsRefused() {
    // Each input breaks one rule: too short, a missing header value, a non-numeric build, a date
    // not in year-month-day form, a missing key, a key without "=", no CONTENT line, an unknown
    // flag, no path, and a non-numeric size.
    String[] inputs = {
        "5\n",
        SIMPLE_HEADER.replace("app64\n", "") + "abc123\n",
        SIMPLE_HEADER.replace("5\n1\n", "five\n1\n") + "abc123\n",
        SIMPLE_HEADER.replace("2026-12-01", "01.12.2026") + "abc123\n",
        HEADER.replace("majorName=1\n", "") + "abc123\n",
        HEADER.replace("build=5", "build=five") + "abc123\n",
        HEADER.replace("majorDate=2026-12-01", "majorDate=yesterday") + "abc123\n",
        HEADER.replace("versionName=1.0", "versionName") + "abc123\n",
        HEADER.replace("CONTENT\n", "") + "abc123\n",
        HEADER + "jar\tq\tc0ffee\tlib/app.jar\nabc123\n",
        HEADER + "jar\tf\tc0ffee\nabc123\n",
        HEADER + "jar\tf\tc0ffee\tlib/app.jar\tbig\nabc123\n",
    };
    for (String input : inputs) {
      // The input doubles as the failure message, so a failing case is identified.
      assertThrows(IOException.class, () -> parse(input), input);
    }
  }

  private static ControlFile parse(String text) throws IOException {
    return ControlFile.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }
}
