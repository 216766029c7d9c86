/*
 * Pins down the small string and property helpers: splitting that keeps or drops empty fields,
 * single-pass versus repeated replacement, blank-to-null trimming, prefixed boolean properties and
 * numeric version comparison.
 */
package bootloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringsTest {
  @Test
  void splitKeepsEmptyFields() {
    assertEquals(Arrays.asList("", "a", "", "b", ""), Strings.split(",a,,b,", ",", false));
    // With true the delimiter characters come back as their own tokens, while tokenize drops empty
    // fields.
    assertEquals(Arrays.asList("a", ",", "b", ";", "c"), Strings.split("a,b;c", ",;", true));

    List tokens = new ArrayList();
    Strings.tokenize(",a,,b,", ",").forEach(tokens::add);
    assertEquals(Arrays.asList("a", "b"), tokens);
  }

  @Test
  void replaceAllRepeatsUntilNothingChanges() {
    assertEquals("a--b", Strings.replace("a----b", "--", "-"));
    // replace makes one left-to-right pass, "a----b" to "a--b"; replaceAll repeats, "a--b" to
    // "a-b"; an empty search text changes nothing, and a replacement containing the search text is
    // not applied again.
    assertEquals("a-b", Strings.replaceAll("a----b", "--", "-"));
    assertEquals("abc", Strings.replace("abc", "", "x"));
    assertEquals("a..b", Strings.replaceAll("a.b", ".", ".."));
  }

  @Test
  void blankTextIsNull() {
    assertEquals("a b", Strings.trimToNull("  a b \t"));
    assertNull(Strings.trimToNull(" \t "));
    assertTrue(Strings.isBlank(null));
    assertFalse(Strings.isBlank(" x "));
  }

  @Test
  void prefixedBooleansAndVersions() {
    assertFalse(SystemProperties.getPrefixedBoolean("test.flag", false));
    // The key is looked up with a fixed prefix, and only "true" counts as true, so "yes" gives
    // false.
    System.setProperty("syntevo.test.flag", "true");
    assertTrue(SystemProperties.getPrefixedBoolean("test.flag", false));
    System.setProperty("syntevo.test.flag", "yes");
    assertFalse(SystemProperties.getPrefixedBoolean("test.flag", false));
    System.clearProperty("syntevo.test.flag");

    assertTrue(VersionUtils.compareVersions("10.10", "10.9") > 0);
    assertTrue(VersionUtils.compareVersions("6.1", "6.2") < 0);
    // Splitting on dots gives "0-18-amd64" as third part, whose leading digit 0 equals the missing
    // part, so the versions compare equal.
    assertEquals(0, VersionUtils.compareVersions("6.1.0-18-amd64", "6.1"));
  }
}
