// Stand-in for the maker's command-line library: only the members this project calls.
package org.zalmerel.cli;

/**
 * The option naming the configuration file, property "config".
 */
public class ConfigurationOption extends FileOption {

	ConfigurationOption() {
		super( null, "config", "config", "The configuration file to read (it must exist) or, with --init, to write; the command line overrides its settings." );
	}
}
