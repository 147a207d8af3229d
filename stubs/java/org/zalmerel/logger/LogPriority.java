// Stand-in for the maker's logger library: only the members this project calls.
package org.zalmerel.logger;

/**
 * The priority of a report.
 */
public enum LogPriority {
	INFO
}
