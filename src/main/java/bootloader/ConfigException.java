package bootloader;

import java.io.IOException;

/**
 * A configuration that can't be resolved: the message names full paths, the user message is the short text for a user.
 */
public class ConfigException extends IOException {
  private final String userMessage;

  public ConfigException(String message, String userMessage) {
    super(message);
    this.userMessage = userMessage;
  }

  public String getUserMessage() {
    return userMessage;
  }
}
