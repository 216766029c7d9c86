/*
 * Caches loggers by name, so the subclass's create runs once per name per instance. If create
 * returns null, that name is created again on the next lookup.
 */
package bootloader;

import java.util.HashMap;
import java.util.Map;

public abstract class LookupCache implements LoggerFactory {
	private final Map cache = new HashMap();

	protected abstract Logger create(String name);

	protected LookupCache() {
	}

	@Override
	public final Logger getLogger(String name) {
		Logger logger = (Logger) this.cache.get(name);
		if (logger == null) {
			logger = this.create(name);
			this.cache.put(name, logger);
		}

		return logger;
	}
}
