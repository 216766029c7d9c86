/*
 * Keeps a relative path normalized so equal paths compare equal; of joins non-empty tokens with
 * single slashes, the empty path is the root, and the other methods derive new nodes.
 */
package bootloader;

import java.nio.file.Path;

/**
 * A '/'-separated path below the install root, compared by value.
 */
public final class PathNode {
  private final String relativePath;

  private PathNode(String relativePath) {
    this.relativePath = relativePath;
  }

  // empty parts are ignored, so "/a//b" is "a/b"
  public static PathNode of(String path) {
    StringBuilder builder = new StringBuilder();
    for (String part : (Iterable<String>) Strings.tokenize(path, "/")) {
      if (builder.length() > 0) {
        builder.append('/');
      }
      builder.append(part);
    }

    return new PathNode(builder.toString());
  }

  public static Path toPath(Path root, PathNode node) {
    // For the root node this resolves the empty string, which yields the root path itself.
    return root.resolve(node.relativePath);
  }

  public PathNode resolve(String name) {
    // Going through of drops the leading slash when this is the root, so resolving "x" on the root
    // gives "x".
    return of(relativePath + "/" + name);
  }

  public PathNode resolveSibling(String name) {
    return requireParent().resolve(name);
  }

  public PathNode requireParent() {
    if (relativePath.isEmpty()) {
      throw new IllegalStateException("The root has no parent.");
    }

    // Cuts at the last slash; with none, the parent is the root: "a/b" gives "a", and "a" gives
    // "".
    return new PathNode(relativePath.substring(0, Math.max(relativePath.lastIndexOf('/'), 0)));
  }

  public String getRelativePath() {
    return relativePath;
  }

  // the path as it ends an absolute path
  public String getPathString() {
    return "/" + relativePath;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof PathNode && relativePath.equals(((PathNode) obj).relativePath);
  }

  @Override
  public int hashCode() {
    return relativePath.hashCode();
  }

  @Override
  public String toString() {
    return relativePath;
  }
}
