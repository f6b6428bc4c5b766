package io.github.priteto.createlanterns.client.fx;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.render.HardLightLooks;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Emits an idle band's own ambient motes into the world. This stays visual-only. */
public final class HardLightAmbience {
    private HardLightAmbience() {}

    /** Most ambient emissions across all constructs in one tick. */
    private static final int MAX_PER_TICK = 8;
    /** Effects load above which ambience is skipped for the tick. */
    private static final float BUSY = 0.5F;
    /** Distance a construct may travel in one tick and still count as standing still. */
    private static final double STILL = 0.05;
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Per construct id: the carried emission remainder and the index of the last beat.
     */
    private static final Map<UUID, double[]> EMISSION_CARRY = new HashMap<>();

    /** Total motes emitted so far, by band name. */
    private static final Map<String, Integer> EMITTED_COUNTS = new HashMap<>();

    /** While set, no ambience is emitted. */
    private static boolean paused;

    public static void pause(boolean paused) {
        HardLightAmbience.paused = paused;
    }

    public static void tick(ClientLevel level) {
        if (paused) return;

        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !ClientConstructs.any()) {
            // Unlike the busy check, this path forgets every carry.
            EMISSION_CARRY.clear();
            return;
        }

        // Skip ambience entirely while the effects system is busy.
        if (Fx.load() > BUSY) return;

        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double gameTime = level.getGameTime();
        // The partial tick is 0, so beats follow whole game ticks.
        double second = HardLightLooks.seconds(level.getGameTime(), 0.0F);
        float density = Fx.density();

        int emitted = 0;
        Set<UUID> seen = new HashSet<>();
        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.isRemoved()) continue;
            ConstructsPayload.Entry construct = ClientConstructs.entry(subLevel);
            if (construct == null) continue;
            // No ambience while the construct's light is changing.
            if (construct.light().changing(gameTime)) continue;
            // Emit within the plot's bounds; an empty plot has nothing to emit from.
            BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
            // EMPTY is compared by reference.
            if (bounds == null || bounds == BoundingBox3i.EMPTY) continue;

            // Marked seen before the due and moving checks, so a construct that emits nothing this
            // tick keeps its carry.
            seen.add(construct.id());
            if (emitted >= MAX_PER_TICK) continue;

            // Where the construct was a tick ago and where it is now, to tell whether it moves.
            Vector3d was = new Vector3d(subLevel.renderPose(0.0F).position());
            // Bounds are inclusive block coordinates, so the centre adds 1. For example, minX 0
            // and maxX 3 give 2.0.
            Pose3dc pose = subLevel.renderPose(1.0F);

            // World-space centre of the bounds, used for distance, beat flashes and swirls.
            Vec3 centre = pose.transformPosition(new Vec3(
                    (bounds.minX() + bounds.maxX() + 1) / 2.0,
                    (bounds.minY() + bounds.maxY() + 1) / 2.0,
                    (bounds.minZ() + bounds.maxZ() + 1) / 2.0));
            Spectrum band = construct.band();
            Spectrum.Look look = HardLightLooks.look(band);
            // carry[0] is the fractional remainder and carry[1] is the last beat index. The beat
            // starts at the current one, so a newly seen construct does not flash at once.
            double[] carry = EMISSION_CARRY.computeIfAbsent(construct.id(), id -> new double[] {0, beat(look, second)});

            // Prism bands flash once per beat.
            if (look.ambient().emission() == Spectrum.Emission.PRISM_RISE)
                beat(band, look, centre, bounds, second, carry);

            // How many emissions are due this tick; the fractional remainder is carried over.
            float load = faces(bounds);
            double distance = centre.distanceTo(eye);
            boolean revealing = ClientConstructs.designing(construct, gameTime) > 0.5F;
            int due = AmbientBudget.countEmissions(look.ambient().rate(), load, density, distance, revealing, carry);

            // Capped by what is left of this tick's budget.
            due = Math.min(due, MAX_PER_TICK - emitted);
            if (due <= 0) continue;

            // Surface emitters pause while the construct moves.
            boolean moving = was.distance(pose.position()) > STILL;
            // Tested after the budget check; a skipped emitter adds nothing to this tick's total.
            if (moving && isSurfaceEmission(look.ambient().emission()))
                continue;

            emitted += due;

            // dark runs in finally, so it also runs if shedding throws.
            Fx.light(band);
            try {
                for (int i = 0; i < due; i++) shed(level, subLevel, pose, bounds, band, look.ambient(), centre);
            } finally {
                Fx.dark(false);
            }
        }

        // Forget constructs not seen this tick.
        EMISSION_CARRY.keySet().retainAll(seen);
    }

    // ------------------------------------------------------------ emission path

    private static float faces(BoundingBox3ic bounds) {
        // Inclusive bounds, so each side adds 1: a box from 0 to 2 on X is 3 blocks wide.
        return AmbientBudget.faces(bounds.maxX() - bounds.minX() + 1, bounds.maxY() - bounds.minY() + 1, bounds.maxZ() - bounds.minZ() + 1);
    }

    private static boolean isSurfaceEmission(Spectrum.Emission e) {
        return e == Spectrum.Emission.EDGE_RUN || e == Spectrum.Emission.GLINTS
                || e == Spectrum.Emission.CRAWL_SPARKS;
    }

    /** Index of the current breathing beat. */
    private static double beat(Spectrum.Look look, double second) {
        // The 0.08 offset shifts beat boundaries later. For example, breathHz 0.5 at second 2.1
        // gives floor(0.97) = 0.
        return Math.floor(second * look.breathHz() - 0.08);
    }

    private static void beat(Spectrum band, Spectrum.Look look, Vec3 centre, BoundingBox3ic bounds,
                             double second, double[] carry) {
        double n = beat(look, second);
        if (n == carry[1]) return;
        // Recorded even while calm, so no flash fires late when calm ends.
        carry[1] = n;
        if (HardLightLooks.calm()) return;

        // Flash size grows with the size of the construct.
        float radius = 0.35F * (float) Math.cbrt(faces(bounds));

        // Radius grows with the cube root of the face load: a load of 27 gives 0.35 * 3 = 1.05.
        Fx.light(band);
        Fx.flash(() -> centre, radius, 8, band.light().hot(), 0.18F);
        Fx.dark(false);
    }

    private static void shed(ClientLevel level, ClientSubLevel subLevel, Pose3dc pose, BoundingBox3ic bounds, Spectrum band, Spectrum.Ambient a, Vec3 centre) {
        RandomSource r = Fx.random();
        Spectrum.Emission e = a.emission();
        // Rising emissions leave from upward faces, drips from downward ones, the rest from any.
        Direction only = switch (e) {
            // The local face nearest world up, so a tilted construct still sheds from its top.
            case RISE, STARS, DARK_WISPS, PRISM_RISE -> nearest(pose, 0, 1, 0);
            case DRIPS -> nearest(pose, 0, -1, 0);
            default -> null;
        };

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Up to four random blocks are tried. If all are air or have covered faces, nothing is
        // emitted, though the count was already spent.
        for (int tries = 0; tries < 4; tries++) {
            // nextInt gets the inclusive width, so maxX itself can be picked.
            pos.set(bounds.minX() + r.nextInt(bounds.maxX() - bounds.minX() + 1), bounds.minY() + r.nextInt(bounds.maxY() - bounds.minY() + 1), bounds.minZ() + r.nextInt(bounds.maxZ() - bounds.minZ() + 1));
            if (level.getBlockState(pos).isAir()) continue;

            // Only faces open to air.
            Direction face = only != null ? only : DIRECTIONS[r.nextInt(DIRECTIONS.length)];
            if (!level.getBlockState(pos.relative(face)).isAir()) continue;

            // A random point on the face; edge emitters snap to one of its edges.
            double u = r.nextDouble() - 0.5;
            double v = r.nextDouble() - 0.5;
            boolean alongEdge = e == Spectrum.Emission.EDGE_RUN || e == Spectrum.Emission.CRAWL_SPARKS;
            if (alongEdge) {
                // Only one of u or v snaps to ±0.5, which lands the point on an edge rather than a
                // corner.
                if (r.nextBoolean()) u = r.nextBoolean() ? 0.5 : -0.5; else v = r.nextBoolean() ? 0.5 : -0.5;
            }

            Vec3 outSdl = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
            // uAxis is always perpendicular to the face normal. vAxis, their cross product,
            // completes the face plane.
            Vec3 uAxis = face.getAxis() == Direction.Axis.X ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 vAxis = outSdl.cross(uAxis);
            // 0.52 puts the point 0.02 outside the face.
            Vec3 at = Vec3.atCenterOf(pos).add(outSdl.scale(0.52))
                    .add(uAxis.scale(u)).add(vAxis.scale(v));

            // Everything above was picked in the construct's local space; now into the world.
            Vec3 at0 = pose.transformPosition(at);
            Vec3 out = pose.transformNormal(outSdl);

            // A direction along the face, either way.
            Vec3 along = pose.transformNormal(Math.abs(u) >= 0.5 ? vAxis : uAxis)
                    .scale(r.nextBoolean() ? 1.0 : -1.0);

            emit(at0, out, along, centre, pose, band, a, r);
            // Counts are keyed by band name and are not reset by clear().
            EMITTED_COUNTS.merge(band.name(), 1, Integer::sum);
            return;
        }
    }

    /**
     * The local face whose outward normal points closest to the given world direction.
     */
    private static Direction nearest(Pose3dc pose, double x, double y, double z) {
        Vec3 local = pose.transformNormalInverse(new Vec3(x, y, z));
        return Direction.getNearest(local.x, local.y, local.z);
    }

    private static void emit(Vec3 at, Vec3 out, Vec3 along, Vec3 centre, Pose3dc pose, Spectrum band,
                             Spectrum.Ambient a, RandomSource r) {
        Spectrum.Palette pal = band.light();
        int c = pal.primary();
        // Dark bands use their hot colour; others a whitened primary.
        int hot = band.dark() ? pal.hot() : Spectrum.Palette.mix(c, 0xFFFFFF, 0.55F);
        // Life varies from 75% to 125% of the band's, but is never below 2. For example, 40 gives
        // 30 to 50.
        int life = Math.max(2, Math.round(a.life() * (0.75F + 0.5F * r.nextFloat())));
        float size = a.size() * (0.7F + 0.6F * r.nextFloat());

        switch (a.emission()) {
            case DRIPS -> {
                Fx.mote(at, new Vec3(0, -0.005, 0), life, size, Spectrum.Palette.mix(c, pal.hot(), 0.4F), a.alpha()).sprite(Fx.Sprite.EMBER).gravity(0.02F).drag(0.98F).settle();
            }
            case RISE -> {
                Fx.mote(at, new Vec3(0, a.speed(), 0), life, size, Spectrum.Palette.mix(c, 0xFFFFFF, 0.25F), a.alpha()).sprite(r.nextInt(8) == 0 ? Fx.Sprite.STAR : Fx.Sprite.GLOW).drag(0.97F).grow().fadeIn(0.3F);
            }
            case STARS -> {
                Vec3 toss = new Vec3(0, a.speed(), 0).add(out.scale(0.02)).add((r.nextDouble() - 0.5) * 0.02, 0, (r.nextDouble() - 0.5) * 0.02);
                if (r.nextInt(3) == 0) {
                    // One in three is a smaller glint rather than a star.
                    Fx.mote(at, toss, life, size * 0.6F, hot, a.alpha()).sprite(Fx.Sprite.GLINT).gravity(0.006F).drag(0.96F).flutter(0.002F);
                } else {
                    Fx.mote(at, toss, life, size, hot, a.alpha()).sprite(Fx.Sprite.STAR).gravity(0.006F).drag(0.96F).spin(0.15F);
                }
            }
            case DARK_WISPS -> {
                Fx.mote(at, new Vec3(0, a.speed(), 0), life, size, c, a.alpha()).sprite(Fx.Sprite.WISP).grow().fadeIn(0.3F).flutter(0.001F);
            }
            case PRISM_RISE -> {
                // Each mote takes the colour of a random rainbow light.
                int colour = GLRegistries.RAINBOW_LIGHTS.get(r.nextInt(GLRegistries.RAINBOW_LIGHTS.size())).get().palette().primary();
                Fx.mote(at, new Vec3(0, a.speed(), 0), life, size, colour, a.alpha()).sprite(Fx.Sprite.GLOW).grow().drag(0.98F).fadeIn(0.2F);
            }

            case EDGE_RUN -> {
                Fx.mote(at, along.scale(a.speed()), life, size, hot, a.alpha()).sprite(Fx.Sprite.GLINT).drag(1.0F).fadeIn(0.2F);
            }

            case CRAWL_SPARKS -> {
                for (int i = 0; i < 2; i++) {
                    // Two sparks per emission, each within ±0.04 of the band speed.
                    double s = a.speed() + (r.nextDouble() - 0.5) * 0.08;
                    Fx.spark(at, along.scale(s).add(out.scale(0.01)), 6 + r.nextInt(3), a.size(), Spectrum.Palette.mix(c, 0xFFFFFF, 0.3F), a.alpha()).gravity(0.0F).drag(0.8F).bounce(0.0F);
                }
                if (r.nextInt(4) == 0)
                    Fx.mote(at, along.scale(a.speed() * 0.5), life, 0.05F, hot, a.alpha()).sprite(Fx.Sprite.SPARK).spin(0.4F);
            }

            case DRAWN_IN -> {
                // Starts out from the face and is drawn back in to it.
                Vec3 from = at.add(out.scale(1.5 + r.nextDouble() * 1.5));
                // The mote is pulled back to its own face point.
                Fx.mote(from, Vec3.ZERO, life, size, c, a.alpha()).attract(() -> at, 0.05F).drag(0.85F).grow().sprite(r.nextInt(5) == 0 ? Fx.Sprite.GLINT : Fx.Sprite.GLOW);
            }

            case TIDE_WISPS -> {
                // Drifts along a fixed slant in the construct's own frame.
                Vec3 tide = pose.transformNormal(new Vec3(0.6, 0.3, 0.74).normalize());
                Fx.mote(at, tide.scale(a.speed()), life, size, c, a.alpha()).sprite(Fx.Sprite.WISP).flutter(0.0015F).cool().fadeIn(0.3F);
            }

            case GLINTS -> {
                if (r.nextInt(10) == 0) {
                    Fx.mote(at, out.scale(0.01), life + 20, 0.07F, Spectrum.Palette.mix(c, 0xFFFFFF, 0.3F), a.alpha()).sprite(Fx.Sprite.SHARD).gravity(0.008F).settle().spin(0.3F);
                } else {
                    Fx.mote(at, Vec3.ZERO, life, size, hot, a.alpha()).sprite(Fx.Sprite.STAR).grow().spin(0.2F);
                }
            }

            case SWIRL -> {
                // Circles the construct's centre around its up axis while drawn towards it.
                Vec3 up = pose.transformNormal(new Vec3(0, 1, 0));
                Vec3 from = at.add(out.scale(0.8));
                Vec3 round = up.cross(from.subtract(centre)).normalize().scale(a.speed());
                Fx.mote(from, round, life, size, c, a.alpha()).sprite(Fx.Sprite.WISP).attract(() -> centre, 0.015F).fadeIn(0.3F);
            }

            default -> {
            }
        }
    }

    public static void clear() {
        // Emitted counts are kept.
        EMISSION_CARRY.clear();
    }

    /** Motes emitted so far for this band. */
    public static int getEmittedCount(Spectrum band) {
        return EMITTED_COUNTS.getOrDefault(band.name(), 0);
    }
}
