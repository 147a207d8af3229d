// Stand-in for the maker's component library: only the members this project calls.
package org.zalmerel.component;

/**
 * The life cycle of a connectable component: NONE until first opened.
 */
public enum ConnectionStatus {
	NONE, OPENED, CLOSED, ERROR
}
