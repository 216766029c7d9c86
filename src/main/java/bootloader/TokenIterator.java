/*
 * Adapts a StringTokenizer to a raw Iterator yielding String tokens; remove is not overridden.
 */
package bootloader;

import java.util.Iterator;
import java.util.StringTokenizer;

public class TokenIterator implements Iterator {
	private final StringTokenizer tokenizer;

	public TokenIterator(StringTokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}

	@Override
	public boolean hasNext() {
		return tokenizer.hasMoreTokens();
	}

	@Override
	public Object next() {
		// Throws NoSuchElementException once tokens run out.
		return tokenizer.nextToken();
	}
}
