/*
 * Fixes the pulse timings, bit order, checksum kind, tolerance, signal threshold, pulse edge and
 * inter-block silence used for fastloader tapes. The constructor copies these values from any
 * C64FastloadTapeMetrics and rejects bad combinations, so an existing configuration has passed
 * those checks. The Builder is itself a metrics object. builder(mode) seeds it from the mode's
 * defaults, the setters change single values without checking them, and build passes the Builder
 * to the constructor, where all checks run at once.
 */
package org.zalmerel.modem.ext.c64;

import java.util.Objects;

import org.zalmerel.modem.BinaryPwmMetrics;
import org.zalmerel.modem.PwmPulse;
import org.zalmerel.modem.PwmPulseEdge;

/**
 * Immutable binary PWM configuration for Turbo Tape 64 and Novaload tapes.
 */
public final class C64FastloadTapeConfiguration implements C64FastloadTapeMetrics {

    private final PwmPulse _zeroPulse;
    private final PwmPulse _onePulse;
    private final BinaryPwmMetrics.BitOrder _bitOrder;
    private final C64FastloadTapeMetrics.Checksum _checksum;
    private final double _pulseTolerance;
    private final int _signalThreshold;
    private final PwmPulseEdge _pulseEdge;
    private final double _interBlockSilenceMicros;

    /**
     * Creates immutable fastloader metrics from the supplied metrics.
     *
     * @param aMetrics the source metrics.
     */
    public C64FastloadTapeConfiguration(C64FastloadTapeMetrics aMetrics) {
        // Each getter is read once and its value kept, so later changes to a mutable source, such
        // as a Builder, do not reach this object.
        Objects.requireNonNull(aMetrics, "The fastloader metrics must not be null.");
        _zeroPulse = Objects.requireNonNull(aMetrics.getZeroPulse(), "The zero pulse must not be null.");
        _onePulse = Objects.requireNonNull(aMetrics.getOnePulse(), "The one pulse must not be null.");
        _bitOrder = Objects.requireNonNull(aMetrics.getBitOrder(), "The bit order must not be null.");
        _checksum = Objects.requireNonNull(aMetrics.getChecksum(), "The checksum must not be null.");
        _pulseTolerance = aMetrics.getPulseTolerance();
        _signalThreshold = aMetrics.getSignalThreshold();
        _pulseEdge = Objects.requireNonNull(aMetrics.getPulseEdge(), "The pulse edge must not be null.");
        _interBlockSilenceMicros = aMetrics.getInterBlockSilenceMicros();
        // The zero pulse must be strictly shorter than the one pulse, the tolerance must lie in
        // [0, 1), the threshold in [0, Short.MAX_VALUE), and the silence must be finite and not
        // negative. For example, a tolerance of 1.0 or NaN is rejected.
        if (_zeroPulse.getDurationMicros() >= _onePulse.getDurationMicros() || !Double.isFinite(_pulseTolerance) || _pulseTolerance < 0.0D || _pulseTolerance >= 1.0D || _signalThreshold < 0 || _signalThreshold >= Short.MAX_VALUE || !Double.isFinite(_interBlockSilenceMicros) || _interBlockSilenceMicros < 0.0D) {
			throw new IllegalArgumentException("Invalid C64 fastloader metrics.");
		}
	}

    @Override
    public PwmPulse getZeroPulse() {
        return _zeroPulse;
    }

    @Override
    public PwmPulse getOnePulse() {
        return _onePulse;
    }

    @Override
    public BinaryPwmMetrics.BitOrder getBitOrder() {
        return _bitOrder;
    }

    @Override
    public C64FastloadTapeMetrics.Checksum getChecksum() {
        return _checksum;
    }

    @Override
    public double getPulseTolerance() {
        return _pulseTolerance;
    }

    @Override
    public int getSignalThreshold() {
        return _signalThreshold;
    }

    @Override
    public PwmPulseEdge getPulseEdge() {
        return _pulseEdge;
    }

    @Override
    public double getInterBlockSilenceMicros() {
        return _interBlockSilenceMicros;
    }

    /**
     * Starts a builder with the algorithm defaults of the supplied tape mode.
     *
     * @param aMode the tape mode.
     * @return the initialized builder.
     */
    public static Builder builder(C64TapeMode aMode) {
        // A mode without fastloader defaults yields an empty Optional and fails here with
        // IllegalArgumentException, before any builder exists.
        return new Builder().withMetrics(Objects.requireNonNull(aMode, "The tape mode must not be null.").getFastloadMetrics().orElseThrow(() -> new IllegalArgumentException("The mode is not a fastloader mode.")));
    }

    /**
     * Mutable builder for {@link C64FastloadTapeConfiguration}.
     */
    public static final class Builder implements C64FastloadTapeMetrics {

        /**
         * These fields are filled from the mode defaults by builder(mode), the only place that
         * creates a Builder.
         */
        private PwmPulse _zeroPulse;
        private PwmPulse _onePulse;
        private BinaryPwmMetrics.BitOrder _bitOrder;
        private C64FastloadTapeMetrics.Checksum _checksum;
        private double _pulseTolerance;
        private int _signalThreshold;
        private PwmPulseEdge _pulseEdge;
        private double _interBlockSilenceMicros;

        private Builder() {
        }

        @Override
        public PwmPulse getZeroPulse() {
            return _zeroPulse;
        }

        /**
         * Setters store values unchecked, even null; the configuration constructor reports any bad
         * value when build is called.
         */
        public Builder withZeroPulse(PwmPulse aPulse) {
            _zeroPulse = aPulse;
            return this;
        }

        @Override
        public PwmPulse getOnePulse() {
            return _onePulse;
        }

        public Builder withOnePulse(PwmPulse aPulse) {
            _onePulse = aPulse;
            return this;
        }

        @Override
        public BinaryPwmMetrics.BitOrder getBitOrder() {
            return _bitOrder;
        }

        /**
         * Bit order and checksum always come from the mode defaults, since the builder has no
         * setters for them.
         */
        @Override
        public C64FastloadTapeMetrics.Checksum getChecksum() {
            return _checksum;
        }

        @Override
        public double getPulseTolerance() {
            return _pulseTolerance;
        }

        public Builder withPulseTolerance(double aTolerance) {
            _pulseTolerance = aTolerance;
            return this;
        }

        @Override
        public int getSignalThreshold() {
            return _signalThreshold;
        }

        public Builder withSignalThreshold(int aThreshold) {
            _signalThreshold = aThreshold;
            return this;
        }

        @Override
        public PwmPulseEdge getPulseEdge() {
            return _pulseEdge;
        }

        public Builder withPulseEdge(PwmPulseEdge aPulseEdge) {
            _pulseEdge = aPulseEdge;
            return this;
        }

        @Override
        public double getInterBlockSilenceMicros() {
            return _interBlockSilenceMicros;
        }

        public Builder withInterBlockSilenceMicros(double aMicros) {
            _interBlockSilenceMicros = aMicros;
            return this;
        }

        /**
         * Copies every value of the source; it is used once, to load a mode's defaults.
         */
        private Builder withMetrics(C64FastloadTapeMetrics aMetrics) {
            final C64FastloadTapeMetrics theMetrics = Objects.requireNonNull(aMetrics, "The fastloader metrics must not be null.");
            _zeroPulse = theMetrics.getZeroPulse();
            _onePulse = theMetrics.getOnePulse();
            _bitOrder = theMetrics.getBitOrder();
            _checksum = theMetrics.getChecksum();
            _pulseTolerance = theMetrics.getPulseTolerance();
            _signalThreshold = theMetrics.getSignalThreshold();
            _pulseEdge = theMetrics.getPulseEdge();
            _interBlockSilenceMicros = theMetrics.getInterBlockSilenceMicros();
            return this;
        }

        /**
         * Builds validated immutable fastloader metrics.
         *
         * @return immutable fastloader metrics.
         */
        public C64FastloadTapeConfiguration build() {
            // The Builder is handed over as the source metrics, so the constructor reads its
            // current values and throws IllegalArgumentException or NullPointerException for any
            // that break the rules. The Builder can still be changed and built again afterwards.
            return new C64FastloadTapeConfiguration(this);
        }
    }
}
