package org.zalmerel.modem;

/**
 * The edge that starts and ends a PWM pulse: a RISING pulse opens with its high section, a
 * FALLING pulse with its low section.
 */
public enum PwmPulseEdge {
	RISING, FALLING
}
