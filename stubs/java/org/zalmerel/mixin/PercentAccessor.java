// Stand-in for the maker's mixin library: only the member this project calls.
package org.zalmerel.mixin;

/**
 * Provides an accessor for a percent property.
 */
public interface PercentAccessor {

	int getPercent();
}
