package telnolor.sys;

import java.lang.management.ManagementFactory;

/**
 * Stand-in for the server's runtime: reads the JVM, and shutting the server down ends the JVM.
 */
public class TelnolorRuntime {

	private static final TelnolorRuntime runtime = new TelnolorRuntime();

	public static TelnolorRuntime getTelnolorRuntime() {
		return runtime;
	}

	public long getUptime() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	public long getHeapMemUsed() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
	}

	public long getHeapMemMax() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
	}

	public void shutdownTelnolor(String[] messages, int exitCode) {
		for (String message : messages) {
			System.err.println(message);
		}
		System.exit(exitCode);
	}
}
