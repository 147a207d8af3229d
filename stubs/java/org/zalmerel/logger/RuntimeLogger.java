// Stand-in for the maker's logger library: only the members this project calls.
package org.zalmerel.logger;

/**
 * The application's logger. Main only hands it to the application helper, whose stand-in
 * reports through its CliReporter instead.
 */
public final class RuntimeLogger {

	RuntimeLogger() {}
}
