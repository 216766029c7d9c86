package bootloader;

import java.io.IOException;
import java.math.BigInteger;

/**
 * A positive number, written in hex: the digest or the signature of a control file.
 */
public final class BigIdCodec {
  private final BigInteger value;

  private BigIdCodec(BigInteger value) {
    this.value = value;
  }

  public static BigIdCodec fromBytes(byte[] bytes) {
    return new BigIdCodec(new BigInteger(1, bytes));
  }

  public static BigIdCodec parse(String text) {
    return new BigIdCodec(new BigInteger(text, 16));
  }

  // LaunchConfig carries no public key, so there is nothing to check a signature against: it never passes.
  public static BigIdCodec modPow(BigIdCodec signature, LaunchConfig config) throws IOException {
    throw new IOException("No public key to verify the signature.");
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof BigIdCodec && value.equals(((BigIdCodec) obj).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value.toString(16);
  }
}
