package bootloader;

public class VersionUtils {
	// Compares dot-separated numbers part by part; a missing part counts 0, only a part's leading digits count.
	public static int compareVersions(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int result = Long.compare(numberAt(parts1, i), numberAt(parts2, i));
			if (result != 0) {
				return result;
			}
		}

		return 0;
	}

	private static long numberAt(String[] parts, int index) {
		String part = index < parts.length ? parts[index] : "";
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end))) {
			end++;
		}

		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}
}
