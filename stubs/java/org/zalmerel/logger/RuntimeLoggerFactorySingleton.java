// Stand-in for the maker's logger library: only the members this project calls.
package org.zalmerel.logger;

/**
 * Creates the runtime logger.
 */
public final class RuntimeLoggerFactorySingleton {

	private RuntimeLoggerFactorySingleton() {}

	public static RuntimeLogger createRuntimeLogger() {
		return new RuntimeLogger();
	}
}
