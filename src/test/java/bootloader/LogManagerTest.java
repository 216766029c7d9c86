/*
 * Checks that loggers are cached per name and that a logger's level comes from the nearest
 * "log4j." system property among its dotted name and its parents, with output on System.err as
 * "LEVEL name: message".
 */
package bootloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LogManagerTest {
  @Test
  void levelsComeFromTheNearestCategory() {
    assertSame(LogManager.getLogger("logtest"), LogManager.getLogger("logtest"));

    // Set before the loggers are first fetched; the child below inherits debug from its parent,
    // and a name with no property prints only errors.
    System.setProperty("log4j.logtest.debugging", "debug");
    System.setProperty("log4j.logtest.informing", "info");
    assertEquals("DEBUG logtest.debugging.child: d\nINFO logtest.debugging.child: i\nERROR logtest.debugging.child: e\n",
        logAll("logtest.debugging.child"));
    assertEquals("INFO logtest.informing: i\nERROR logtest.informing: e\n", logAll("logtest.informing"));
    assertEquals("ERROR logtest.silent: e\n", logAll("logtest.silent"));
  }

  private static String logAll(String name) {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.err is swapped for a buffer and restored in finally, so a failing log call cannot
    // leave the stream redirected; line separators are normalised so the expected text holds on
    // every OS.
    System.setErr(new PrintStream(out, true));
    try {
      Logger logger = LogManager.getLogger(name);
      logger.debug("d");
      logger.info("i");
      logger.error("e");
    } finally {
      System.setErr(err);
    }
    return out.toString().replace(System.lineSeparator(), "\n");
  }
}
