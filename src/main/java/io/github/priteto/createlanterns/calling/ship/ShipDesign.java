package io.github.priteto.createlanterns.calling.ship;

import static io.github.priteto.createlanterns.registry.GLShipBlocks.Hull.*;

import io.github.priteto.createlanterns.registry.GLShipBlocks;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/// A ship's body as pure math -- where hull is and what kind of paint it is.
///
/// Along runs tail to nose; across is signed to one side.
public abstract class ShipDesign {

    /// What a point of hull is made of -- the livery decides what each one
    /// becomes.
    public enum Paint {
        /**
         * Shaped paints are cut to the voxel's shape through ShipShapes.in; the others become
         * whole fitting blocks and ignore it.
         */
        TOP(true), BELLY(true), ACCENT(true), STRIPE(true),
        LIGHT(false), GLASS(false), ENGINE(false), EMBLEM(false);

        /// Shaped paint takes the voxel's shape; the rest are whole blocks.
        private final boolean shaped;

        Paint(boolean shaped) {
            this.shaped = shaped;
        }

        public boolean shaped() {
            return shaped;
        }
    }

    public final double tail, nose, halfSpan, low, high;
    /// The cockpit's run along the hull.
    public final double cabinFrom, cabinTo;
    public final double wingUp;
    public final double tearFrom;

    protected ShipDesign(double tail, double nose, double halfSpan, double low, double high,
                         double cabinFrom, double cabinTo, double wingUp, double tearFrom) {
        this.tail = tail;
        this.nose = nose;
        this.halfSpan = halfSpan;
        this.low = low;
        this.high = high;
        this.cabinFrom = cabinFrom;
        this.cabinTo = cabinTo;
        this.wingUp = wingUp;
        this.tearFrom = tearFrom;
    }

    /// Whether hull fills this point.
    public abstract boolean inBody(double along, double up, double across);

    /// What the hull is made of here.
    public abstract Paint paint(double along, double up, double across, boolean outward);

    /// The reference ring's station along the hull: the middle of the cabin.
    public double ringAlong() {
        // For example, a cabin from 2 to 6 puts the ring at 4.
        return (cabinFrom + cabinTo) / 2.0;
    }

    // -- shapes ---------------------------------------------------------

    /// A full ellipse when n = 2, easing to a box as n rises.
    protected static boolean inSuperellipse(double u, double v, double u0, double v0, double n) {
        // A zero or negative semi-axis is an empty shape, and returning here keeps the division
        // below away from zero.
        if (u0 <= 0 || v0 <= 0) {
            return false;
        }
        // With n = 2, u0 = 4 and v0 = 2, the point (2, 1) gives 0.25 + 0.25 = 0.5, which is
        // inside.
        return Math.pow(Math.abs(u) / u0, n) + Math.pow(Math.abs(v) / v0, n) <= 1.0;
    }

    /// Within radius of the segment a-b, measured in (along, up, across).
    protected static boolean nearSegment(double along, double up, double across,
                                         double a0, double u0, double c0, double a1, double u1, double c1,
                                         double radius) {
        double da = a1 - a0, du = u1 - u0, dc = c1 - c0;
        double length2 = da * da + du * du + dc * dc;
        // t projects the point onto the segment, clamped so points past either end measure to the
        // nearer end; a zero-length segment becomes a sphere around a.
        double t = length2 == 0 ? 0
                : Math.clamp(((along - a0) * da + (up - u0) * du + (across - c0) * dc) / length2, 0, 1);
        double pa = a0 + da * t - along;
        double pu = u0 + du * t - up;
        double pc = c0 + dc * t - across;
        // Squared distances are compared so no square root is needed.
        return pa * pa + pu * pu + pc * pc <= radius * radius;
    }

    /// A tapered rod: radius blends r0 to r1 from a-end to b-end.
    protected static boolean inCone(double along, double up, double across,
                                    double a0, double u0, double c0, double a1, double u1, double c1,
                                    double r0, double r1) {
        double da = a1 - a0, du = u1 - u0, dc = c1 - c0;
        double length2 = da * da + du * du + dc * dc;
        // A zero-length cone holds nothing, unlike nearSegment, which treats it as a sphere.
        if (length2 == 0) {
            return false;
        }
        double t = ((along - a0) * da + (up - u0) * du + (across - c0) * dc) / length2;
        // Points past either end are outside, so the ends are flat rather than rounded.
        if (t < 0 || t > 1) {
            return false;
        }
        double pa = a0 + da * t - along;
        double pu = u0 + du * t - up;
        double pc = c0 + dc * t - across;
        // For example, r0 = 2 and r1 = 1 give a radius of 1.5 halfway along.
        double r = r0 + (r1 - r0) * t;
        return pa * pa + pu * pu + pc * pc <= r * r;
    }

    /// Stable noise in [0, 1) per half-block cell.
    protected static double hash(double along, double up, double across) {
        // Each coordinate is floored after doubling, so every point in the same half-block cell
        // hashes alike.
        long h = Double.doubleToLongBits(Math.floor(along * 2.0) * 73856093.0
                + Math.floor(up * 2.0) * 19349663.0
                + Math.floor(across * 2.0) * 83492791.0);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        // Keeps the low 24 bits and divides by 2^24, giving values from 0 up to just under 1.
        return (h & 0xffffff) / (double) 0x1000000;
    }

    /// A livery: the band's hull paints, the bands its light strips cycle
    /// through, and the band whose fittings it uses.
    public record Livery(GLShipBlocks.Hull top, GLShipBlocks.Hull belly, GLShipBlocks.Hull accent,
                         GLShipBlocks.Hull[] stripes, String[] lights, String band) {

        public BlockState state(Paint paint, BlockState shape, double along, double across, Direction aft) {
            // The band's own fittings supply glass, engines and emblems; light strips come from
            // the cycled bands instead.
            GLShipBlocks.Fittings own = GLShipBlocks.fittings(band);
            return switch (paint) {
                case TOP -> ShipShapes.in(GLShipBlocks.plating(top), shape);
                case BELLY -> ShipShapes.in(GLShipBlocks.plating(belly), shape);
                case ACCENT -> ShipShapes.in(GLShipBlocks.plating(accent), shape);
                case STRIPE -> ShipShapes.in(GLShipBlocks.plating(stripes[turn(along, across, stripes.length)]), shape);
                case LIGHT -> GLShipBlocks.fittings(lights[turn(along, across, lights.length)])
                        .lightStrip().get().defaultBlockState();
                case GLASS -> own.canopy().get().defaultBlockState();
                // Engines are placed facing aft and already lit.
                case ENGINE -> own.thruster().get().defaultBlockState()
                                .setValue(ThrusterBlock.FACING, aft)
                                .setValue(ThrusterBlock.LIT, true);
                case EMBLEM -> own.emblem().get().defaultBlockState();
            };
        }

        private static int turn(double along, double across, int count) {
            // Index is floor(along + |across| / 2) mod count, so both sides share a band and
            // floorMod keeps negative along in range; along 3.2 and across -1 give floor(3.7) = 3.
            return Math.floorMod((int) Math.floor(along + Math.abs(across) * 0.5), count);
        }
    }

    private static Livery livery(String band, GLShipBlocks.Hull top, GLShipBlocks.Hull belly,
                                 GLShipBlocks.Hull accent, GLShipBlocks.Hull stripe) {
        // Single-entry arrays, so turn always picks index 0.
        return new Livery(top, belly, accent, new GLShipBlocks.Hull[] { stripe }, new String[] { band }, band);
    }

    private static final Map<String, Livery> LIVERIES = Map.ofEntries(
            Map.entry("red", livery("red", RED, BLACK, BLACK, GUNMETAL)),
            Map.entry("orange", new Livery(ORANGE, GUNMETAL, GUNMETAL,
                    new GLShipBlocks.Hull[] { BLACK, YELLOW }, new String[] { "orange" }, "orange")),
            Map.entry("yellow", livery("yellow", YELLOW, BLACK, BLACK, GUNMETAL)),
            Map.entry("green", livery("green", GREEN, BLACK, SILVER, WHITE)),
            Map.entry("blue", livery("blue", BLUE, WHITE, SILVER, WHITE)),
            Map.entry("indigo", livery("indigo", INDIGO, GUNMETAL, GUNMETAL, SILVER)),
            Map.entry("violet", livery("violet", VIOLET, WHITE, SILVER, WHITE)),
            Map.entry("ultraviolet", livery("ultraviolet", ULTRAVIOLET, BLACK, GUNMETAL, BLACK)),
            Map.entry("gold", livery("gold", GOLD, WHITE, GOLD, WHITE)),
            Map.entry("black", livery("black", BLACK, GUNMETAL, SILVER, GUNMETAL)),
            Map.entry("white", new Livery(WHITE, SILVER, SILVER,
                    new GLShipBlocks.Hull[] { RED, ORANGE, YELLOW, GREEN, BLUE, INDIGO, VIOLET },
                    new String[] { "red", "orange", "yellow", "green", "blue", "indigo", "violet" },
                    "white")));

    public static Livery livery(Spectrum band) {
        // A band without a livery of its own wears the green one.
        return LIVERIES.getOrDefault(band.name(), LIVERIES.get("green"));
    }
}
