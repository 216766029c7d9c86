package bootloader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {
  private static final int MOVE_ATTEMPTS = 5;
  private static final long MOVE_PAUSE_MILLIS = 100;

  // Files.move, tried again after a short pause when it fails (a virus scanner may hold the file for a moment)
  public static void moveWithRetry(Path from, Path to) throws IOException {
    for (int attempt = 1; ; attempt++) {
      try {
        Files.move(from, to);
        return;
      } catch (IOException ex) {
        if (attempt == MOVE_ATTEMPTS) {
          throw ex;
        }

        try {
          Thread.sleep(MOVE_PAUSE_MILLIS);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw ex;
        }
      }
    }
  }
}
