package io.github.priteto.createlanterns.calling.ship;

import io.github.priteto.createlanterns.spectrum.Spectrum;

/// The ship designs by band.
///
/// Every band flies the same hull for now, told apart only by its livery
/// ([ShipDesign#livery]).
public final class ShipDesigns {

    /// The corps cruiser: a blunt-tailed fuselage with a canopy over the cabin, swept wings and
    /// two engine nacelles.
    private static final ShipDesign CRUISER = new Cruiser();

    private ShipDesigns() {}

    /// The design a band's ships are built to.
    public static ShipDesign of(Spectrum band) {
        return CRUISER;
    }

    private static final class Cruiser extends ShipDesign {
        /// The fuselage's half width and half heights at its widest.
        private static final double WIDE = 2.6, TOP = 1.8, BELLY = 2.0;
        /// Where the canopy sits over the cabin, and its half width.
        private static final double CANOPY_UP = 1.2, CANOPY_WIDE = 1.4;
        /// The nacelles: how far out, how high, and where they end.
        private static final double NACELLE_OUT = 2.8, NACELLE_UP = -0.5, NACELLE_FROM = -10.5, NACELLE_TO = -6.0;

        Cruiser() {
            super(-10.0, 10.0, 9.0, -2.2, 2.8, 2.0, 6.0, -0.5, 4.5);
        }

        /// The fuselage's share of its full size at this station: blunt at the tail, fullest a
        /// little aft of the middle, coming to a point at the nose.
        private double girth(double along) {
            double t = (along - tail) / (nose - tail);
            if (t < 0 || t > 1) return 0;
            // For example, t 0 gives 0.65, t 0.4 gives 1 and t 1 gives 0.
            return t < 0.4 ? 1 - Math.pow((0.4 - t) / 0.4, 2) * 0.35 : Math.sqrt(1 - Math.pow((t - 0.4) / 0.6, 2));
        }

        private boolean inCanopy(double along, double up, double across) {
            return along >= cabinFrom && along <= cabinTo && up >= CANOPY_UP
                    && inSuperellipse(across, up - CANOPY_UP, CANOPY_WIDE, high - CANOPY_UP, 2);
        }

        private boolean inNacelle(double along, double up, double across) {
            return inCone(along, up, Math.abs(across), NACELLE_FROM, NACELLE_UP, NACELLE_OUT,
                    NACELLE_TO, NACELLE_UP, NACELLE_OUT, 0.9, 0.7);
        }

        private boolean inWing(double along, double up, double across) {
            double out = Math.abs(across);
            if (out > halfSpan || Math.abs(up - wingUp) > 0.45) return false;
            // Swept back: the leading edge falls back faster than the trailing edge.
            return along >= -6.0 + out * 0.35 && along <= 2.0 - out * 0.55;
        }

        @Override
        public boolean inBody(double along, double up, double across) {
            double g = girth(along);
            return g > 0 && inSuperellipse(across, up, WIDE * g, (up >= 0 ? TOP : BELLY) * g, 2.4)
                    || inCanopy(along, up, across);
        }

        /// Body points take the hull's paints; outside it, only the wings and nacelles have any.
        /// {@code outward} makes no difference to this hull.
        @Override
        public Paint paint(double along, double up, double across, boolean outward) {
            if (inBody(along, up, across)) {
                if (inCanopy(along, up, across)) return Paint.GLASS;
                // The back plate, between the nacelles.
                if (along < tail + 0.6) return Paint.ENGINE;
                // A light strip runs along each side at the waist.
                if (Math.abs(up - 0.1) < 0.25 && Math.abs(across) > WIDE * girth(along) - 0.7) return Paint.LIGHT;
                // The emblem sits on the spine behind the cabin.
                if (along > -4.0 && along < -2.0 && Math.abs(across) < 1.0 && up > 1.2) return Paint.EMBLEM;
                if (up > 0 && Math.abs(across) < 0.5) return Paint.STRIPE;
                return up >= 0 ? Paint.TOP : Paint.BELLY;
            }
            if (inNacelle(along, up, across)) return along < NACELLE_FROM + 0.8 ? Paint.ENGINE : Paint.ACCENT;
            if (inWing(along, up, across)) return Math.abs(across) > halfSpan - 1.2 ? Paint.STRIPE : Paint.ACCENT;
            return null;
        }
    }
}
