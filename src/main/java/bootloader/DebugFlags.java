/*
 * Computes debug flags once, during class initialization, from three sources: whether debug
 * utilities are present, the JVM's startup arguments and prefixed system properties. Java runs the
 * static initializers from top to bottom, so each flag can read the flags assigned above it.
 */
package bootloader;

import java.lang.management.ManagementFactory;
import java.util.List;

public class DebugFlags {
	public static final boolean debugUtilsPresent = DebugFlags.class.getName().endsWith(".QDebugUtils");
	public static final boolean updateCheckSelf = SystemProperties.getPrefixedBoolean("debug.updateCheck.self", !isNotDebugUtils());

	private static boolean profilerAttached;

	static {
		if (isNotDebugUtils()) {
			profilerAttached = false;
		} else {
			// The arguments are scanned only when debug utilities are present. Any argument that
			// starts with "-agentpath" and names the profiler marks the profiler as attached.
			List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
			boolean isProfilerAttached = false;
			for (String arg : args) {
				if (arg.startsWith("-agentpath") && arg.contains("jprofiler")) {
					LogManager.getLogger("core.debug").info("Profiling mode detected");
					isProfilerAttached = true;
				}
			}

			profilerAttached = isProfilerAttached;
		}
	}

	private static final boolean expensiveAssertions;
	private static final boolean expensiveAssertionsDefault;
	private static final boolean simulateNetworkErrors;

	static {
		// The property value is inverted here. If the property is unset and no profiler is
		// attached, the default is true, so expensiveAssertions becomes false.
		expensiveAssertions = !SystemProperties.getPrefixedBoolean("core.expensiveAssertions", !profilerAttached);
		expensiveAssertionsDefault = !expensiveAssertions && SystemProperties.getPrefixedBoolean("core.expensiveAssertions", !isNotDebugUtils() && !profilerAttached);
		simulateNetworkErrors = SystemProperties.getPrefixedBoolean("debug.simulateNetworkErrors", false);
	}

	public static boolean isNotDebugUtils() {
		return !debugUtilsPresent;
	}
}
