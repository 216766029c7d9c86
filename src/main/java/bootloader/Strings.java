/*
 * Static string helpers for trimming, tokenizing, splitting and literal substring replacement.
 * Parameters that must not be null are checked on entry. reportNullArgument turns a numeric code
 * into an IllegalArgumentException that names the argument position, or into an
 * IllegalStateException for a null result. replaceAll is built on replace, and split and tokenize
 * are built on StringTokenizer.
 */
package bootloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

public class Strings {
	private static final String HEX_DIGITS = "0123456789ABCDEF".toLowerCase();
	private static final Logger LOGGER = LogManager.getLogger("q.core.encoding");

	public static String trimToNull(String value) {
		if (value == null) {
			return null;
		} else {
			// Input that is only whitespace trims to empty and is returned as null, so isBlank is
			// true for null, "" and "  ".
			value = nullToEmpty(value.trim());
			return value.length() == 0 ? null : value;
		}
	}

	public static boolean isBlank(String value) {
		return trimToNull(value) == null;
	}

	public static Iterable tokenize(String string, String delimiters) {
		if (string == null) {
			reportNullArgument(26);
		}

		if (delimiters == null) {
			reportNullArgument(27);
		}

		StringTokenizer tokenizer = new StringTokenizer(string, delimiters);
		// Each call to iterator() wraps the same StringTokenizer, which is created once per
		// tokenize call.
		Iterable iterable = () -> new TokenIterator(tokenizer);
		if (iterable == null) {
			reportNullArgument(28);
		}

		return iterable;
	}

	/**
	 * Example: split(",a,,b", ",", false) gives ["", "a", "", "b"], "a," gives ["a", ""], and an
	 * empty string gives an empty list. With returnSeparators set, "a,b" gives ["a", ",", "b"].
	 */
	public static List split(String string, String delimiters, boolean returnSeparators) {
		if (string == null) {
			reportNullArgument(29);
		}

		if (delimiters == null) {
			reportNullArgument(30);
		}

		List result = new ArrayList();
		boolean first = true;
		boolean lastWasSeparator = false;
		// The tokenizer returns delimiters as tokens, so a one-character token that is a delimiter
		// marks a separator.
		StringTokenizer tokenizer = new StringTokenizer(string, delimiters, true);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.length() == 1 && containsChar(delimiters, token.charAt(0))) {
				// A leading separator adds an empty first field.
				if (first) {
					result.add("");
				}

				if (returnSeparators) {
					result.add(token);
				} else if (lastWasSeparator) {
					result.add("");
				}

				lastWasSeparator = true;
			} else {
				result.add(token);
				lastWasSeparator = false;
			}

			first = false;
		}

		// A trailing separator adds an empty last field.
		if (lastWasSeparator) {
			result.add("");
		}

		if (result == null) {
			reportNullArgument(31);
		}

		return result;
	}

	public static String nullToEmpty(String value) {
		return value != null ? value : "";
	}

	public static String replace(String text, String search, String replacement) {
		if (text == null) {
			reportNullArgument(47);
		}

		if (search == null) {
			reportNullArgument(48);
		}

		if (replacement == null) {
			reportNullArgument(49);
		}

		// An empty search would match at every index without ever advancing, and a replacement
		// equal to the search changes nothing. In both cases the text is returned as it is.
		if (search.isEmpty() || Objects.equals(search, replacement)) {
			if (text == null) {
				reportNullArgument(50);
			}

			return text;
		} else {
			// The capacity is a guess of 25% growth; the builder grows beyond it when needed.
			StringBuilder builder = new StringBuilder(text.length() * 5 / 4);
			int prevEnd = 0;

			// Each search starts at the end of the previous match, so matches never overlap and
			// inserted text is not searched again. For example, replace("aaa", "aa", "b") gives
			// "ba".
			while(true) {
				int idx = text.indexOf(search, prevEnd);
				if (idx < 0) {
					builder.append(text, prevEnd, text.length());
					String result = builder.toString();
					if (result == null) {
						reportNullArgument(51);
					}

					return result;
				}

				builder.append(text, prevEnd, idx);
				builder.append(replacement);
				prevEnd = idx + search.length();
			}
		}
	}

	/**
	 * Runs replace repeatedly until a pass changes nothing, so matches formed by earlier
	 * replacements are replaced too. For example, replaceAll("aaaa", "aa", "a") gives "aa" after
	 * one pass and "a" after the next.
	 */
	public static String replaceAll(String text, String search, String replacement) {
		if (text == null) {
			reportNullArgument(52);
		}

		if (search == null) {
			reportNullArgument(53);
		}

		if (replacement == null) {
			reportNullArgument(54);
		}

		// a replacement that holds the search text would grow on every pass: replace once
		if (contains(replacement, search)) {
			// An empty search is contained in every string, so it takes this branch and the text
			// is returned unchanged.
			return replace(text, search, replacement);
		}

		// repeat until the text no longer changes
		while(true) {
			String newText = replace(text, search, replacement);
			if (Objects.equals(text, newText)) {
				if (text == null) {
					reportNullArgument(55);
				}

				return text;
			}

			text = newText;
		}
	}

	public static boolean containsChar(String s, char ch) {
		if (s == null) {
			reportNullArgument(58);
		}

		return s.indexOf(ch) >= 0;
	}

	public static boolean contains(String s, String subString) {
		if (s == null) {
			reportNullArgument(60);
		}

		if (subString == null) {
			reportNullArgument(61);
		}

		// An empty subString is found at index 0, so contains(s, "") is true.
		return s.indexOf(subString) >= 0;
	}

	// Throws for a failed @NotNull check; the code identifies the parameter or return value.
	private static void reportNullArgument(int code) {
		String format;
		// The codes listed here are parameter checks and get the argument message. Any other code,
		// such as 28 or 31, gets the return-value message.
		switch(code) {
			case 1:
			case 4:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 23:
			case 26:
			case 27:
			case 29:
			case 30:
			case 32:
			case 33:
			case 35:
			case 38:
			case 39:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 52:
			case 53:
			case 54:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 63:
			case 64:
			case 66:
			case 67:
			case 68:
			case 69:
			case 72:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 81:
			case 84:
			case 85:
				format = "Argument %s for @NotNull parameter must not be null";
				break;
			default:
				format = "@NotNull method must not return null";
		}

		Object[] formatArgs;
		switch(code) {
			case 1:
			case 4:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 23:
			case 26:
			case 27:
			case 29:
			case 30:
			case 32:
			case 33:
			case 35:
			case 38:
			case 39:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 52:
			case 53:
			case 54:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 63:
			case 64:
			case 66:
			case 67:
			case 68:
			case 69:
			case 72:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 81:
			case 84:
			case 85:
				formatArgs = new Object[1];
				break;
			default:
				formatArgs = new Object[0];
		}

		// Sets the zero-based argument position. For example, code 27 (delimiters in tokenize)
		// gives "Argument 1 ...", and code 49 (replacement in replace) gives "Argument 2 ...".
		switch(code) {
			case 1:
			case 4:
			case 7:
			case 8:
			case 11:
			case 15:
			case 17:
			case 19:
			case 21:
			case 23:
			case 26:
			case 29:
			case 32:
			case 35:
			case 38:
			case 42:
			case 46:
			case 47:
			case 52:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 66:
			case 67:
			case 69:
			case 72:
			case 74:
			case 76:
			case 79:
			case 81:
			case 84:
			case 85:
				formatArgs[0] = "0";
				break;
			case 10:
			case 13:
			case 39:
			case 43:
			case 44:
			case 45:
			case 49:
			case 54:
			case 63:
			case 78:
				formatArgs[0] = "2";
				break;
			case 12:
			case 16:
			case 18:
			case 27:
			case 30:
			case 33:
			case 48:
			case 53:
			case 61:
			case 68:
			case 75:
			case 77:
				formatArgs[0] = "1";
				break;
			case 64:
				formatArgs[0] = "3";
		}

		String message = String.format(format, formatArgs);
		RuntimeException exception;
		// The exception type follows the same split as the message: IllegalArgumentException for
		// parameters and IllegalStateException otherwise. The method never returns normally.
		switch(code) {
			case 1:
			case 4:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 23:
			case 26:
			case 27:
			case 29:
			case 30:
			case 32:
			case 33:
			case 35:
			case 38:
			case 39:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 52:
			case 53:
			case 54:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 63:
			case 64:
			case 66:
			case 67:
			case 68:
			case 69:
			case 72:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 81:
			case 84:
			case 85:
				exception = new IllegalArgumentException(message);
				break;
			default:
				exception = new IllegalStateException(message);
		}

		throw exception;
	}
}
