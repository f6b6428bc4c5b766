/*
 * Drives the client-side flight effects of bodies that are being ridden or are settling, keyed by
 * body UUID in one shared map. Each client tick, `tick` reads the mirrored grip entries, creates
 * or refreshes a tracking record per live body and hands it to `fly`, which eases a propulsion
 * surge, sprays motes from corners when the body carves a turn, leaves trails behind moving
 * corners and drops idle motes and a ground glow when it hovers. Bodies that drop out of the grip
 * state are kept only until their surge has faded to zero. The public getters expose surge, trail
 * count and ground glow to other code.
 */
package io.github.priteto.createlanterns.client.grip;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.anim.RideStance;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.network.FxPayload;
import io.github.priteto.createlanterns.network.GripsPayload;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RideMotion;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class RideVisuals {
    private RideVisuals() {}

    /**
     * Per-tick centre travel in blocks above which corner trails are drawn; at or below it the
     * idle effects run instead.
     */
    private static final double MIN_TRAIL_SPEED = 0.15;

    /**
     * Height in blocks under the underside within which the ground glow appears; it scales
     * linearly to zero at this distance.
     */
    private static final double GROUND_GLOW_RANGE = 10.0;

    /**
     * Surge approaches its target at these per-tick steps, faster up than down; easing from 0 to
     * 0.75 takes seven ticks (0.12, 0.24 … 0.72, 0.75).
     */
    private static final float SURGE_IN = 0.12F;

    private static final float SURGE_OUT = 0.06F;

    /**
     * Per-body tracking record; `centre` and `corners` hold last tick's world positions so each
     * tick can measure travel, and `trailing` counts motes in the current 20-tick window while
     * `recentTrailCount` keeps the last finished window.
     */
    private static final class Flown {
        final DeckMotion motion = new DeckMotion();
        boolean ridden;
        boolean settling;
        boolean seen;
        Vec3 centre;
        double speed;
        float surge;
        float prevSurge;
        Vec3[] corners;
        int age;
        int trailing;
        int recentTrailCount;
        double groundGlow;
    }

    private static final Map<UUID, Flown> FLOWN = new HashMap<>();

    private static final double MIN_SPRAY_CARVE = 6.0;

    private static final double MIN_SPRAY_SPEED = 0.3;

    /** Once per client tick: update the effects of ridden or settling bodies from the mirrored grip state. */
    public static void tick(ClientLevel level) {
        // Every record is marked unseen first, so any body not reported this tick falls through to
        // the fade loop below; with no container, all of them fade.
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (Flown flown : FLOWN.values()) {
            flown.seen = false;
        }
        if (container != null) {
            for (GripsPayload.Entry entry : ClientGrips.all()) {
                if (!entry.ridden() && !entry.settling()) {
                    continue;
                }
                if (!(container.getSubLevel(entry.body()) instanceof ClientSubLevel sub) || sub.isRemoved()) {
                    continue;
                }
                Flown flown = FLOWN.computeIfAbsent(entry.body(), id -> new Flown());
                flown.seen = true;
                flown.ridden = entry.ridden();
                flown.settling = entry.settling();
                fly(level, sub, flown);
            }
        }
        Iterator<Map.Entry<UUID, Flown>> it = FLOWN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Flown> next = it.next();
            Flown flown = next.getValue();
            if (flown.seen) {
                continue;
            }
            flown.settling = false;
            flown.ridden = false;
            flown.prevSurge = flown.surge;
            flown.surge = Math.max(0.0F, flown.surge - SURGE_OUT);
            // Removal waits until both `prevSurge` and `surge` are zero, one tick after surge
            // reaches zero, so the interpolated value in `surge(UUID, float)` has finished at zero
            // before the record vanishes.
            if (flown.surge <= 0.0F && flown.prevSurge <= 0.0F) {
                it.remove();
            }
        }
    }

    private static void fly(ClientLevel level, ClientSubLevel sub, Flown flown) {
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        // With no usable bounds the record is left untouched: `centre` and `age` do not advance.
        if (box == null || box == BoundingBox3i.EMPTY) {
            return;
        }
        Pose3dc pose = sub.renderPose(1.0F);
        Vec3 centre = GripVisuals.centre(sub, 1.0F);
        // Speed is blocks moved since the previous tick; on the first tick there is no previous
        // centre, so speed and motion are zero.
        flown.speed = flown.centre != null ? centre.distanceTo(flown.centre) : 0.0;
        Vec3 motion = flown.centre != null ? centre.subtract(flown.centre) : Vec3.ZERO;
        flown.centre = centre;
        flown.age++;

        flown.prevSurge = flown.surge;
        // Ridden target rises with speed and saturates at 0.5 blocks per tick, e.g. speed 0.25
        // gives 0.5 + 0.5 × 0.5 = 0.75; settling holds 0.35 and anything else fades to 0.
        float target = flown.ridden
                ? 0.5F + 0.5F * (float) Math.min(1.0, flown.speed / 0.5)
                : flown.settling ? 0.35F : 0.0F;
        flown.surge = flown.surge < target
                ? Math.min(target, flown.surge + SURGE_IN)
                : Math.max(target, flown.surge - SURGE_OUT);

        Spectrum band = band(sub);
        Spectrum.Palette palette = band.light();
        Fx.light(band);
        RandomSource random = Fx.random();

        // The max faces get +1 because the box counts block cells, so the far face lies one block
        // past the last cell.
        double x0 = box.minX();
        double x1 = box.maxX() + 1.0;
        double y0 = box.minY();
        double y1 = box.maxY() + 1.0;
        double z0 = box.minZ();
        double z1 = box.maxZ() + 1.0;
        // Indices 0–3 are the bottom corners and 4–7 the same corners at mid-height; the trail,
        // spray and idle code below rely on this order.
        Vec3[] local = {
                new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x0, y0, z1), new Vec3(x1, y0, z1),
                new Vec3(x0, (y0 + y1) / 2.0, z0), new Vec3(x1, (y0 + y1) / 2.0, z0),
                new Vec3(x0, (y0 + y1) / 2.0, z1), new Vec3(x1, (y0 + y1) / 2.0, z1)
        };
        Vec3[] now = new Vec3[local.length];
        for (int i = 0; i < local.length; i++) {
            now[i] = pose.transformPosition(local[i]);
        }
        Vec3 underside = pose.transformPosition(new Vec3((x0 + x1) / 2.0, y0, (z0 + z1) / 2.0));

        double yaw = RideMotion.heading(pose.orientation());

        flown.motion.sample(centre.x, centre.y, centre.z, yaw);
        if (flown.motion.known()) {
            spray(flown, now, centre, motion, yaw, band, random);
        }

        if (flown.speed > MIN_TRAIL_SPEED && flown.corners != null) {
            for (int i = 0; i < now.length; i++) {
                Vec3 out = now[i].subtract(centre);
                // Mid-height corners trail only when they sit behind the centre relative to
                // motion; bottom corners always trail.
                if (i >= 4 && out.dot(motion) >= 0.0) {
                    continue;
                }
                Vec3 from = flown.corners[i];
                Vec3 to = now[i];
                double drift = from.distanceTo(to);
                // A corner jump over 12 blocks in one tick is skipped rather than filled with a
                // long streak.
                if (drift > 12.0) {
                    continue;
                }
                // One mote per 0.35 blocks of corner travel, clamped to 1–6 before `Fx.count`; a
                // 0.7-block move gives 2.
                int motes = Fx.count(Mth.clamp((int) Math.round(drift / 0.35), 1, 6), 1);
                for (int k = 0; k < motes; k++) {
                    // Each mote sits at a jittered fraction (k + random) / motes of the path from
                    // the previous corner to the current one, so they spread evenly along the
                    // swept segment.
                    Vec3 p = from.lerp(to, (k + random.nextDouble()) / motes).add(
                            random.nextGaussian() * 0.06,
                            random.nextGaussian() * 0.06,
                            random.nextGaussian() * 0.06);
                    int tint = Spectrum.Palette.mix(palette.primary(), palette.hot(), random.nextFloat() * 0.5F);
                    Fx.mote(p, motion.scale(0.1), 14 + random.nextInt(9), 0.05F + random.nextFloat() * 0.04F, tint, 0.75F)
                            .sprite(k % 3 == 2 ? Fx.Sprite.WISP : Fx.Sprite.GLOW)
                            .drag(0.86F)
                            .fadeIn(0.1F);
                    flown.trailing++;
                }
            }
        } else if (flown.speed <= MIN_TRAIL_SPEED) {
            if (flown.age % 2 == 0) {
                // Picks a random point inside the bottom face by blending points on its two
                // diagonals (corners 0–3 and 1–2).
                Vec3 at = now[0].lerp(now[3], random.nextDouble()).lerp(now[1].lerp(now[2], random.nextDouble()), random.nextDouble());
                Fx.mote(at, new Vec3(0.0, -0.035 - random.nextDouble() * 0.02, 0.0),
                        16 + random.nextInt(10), 0.035F + random.nextFloat() * 0.025F,
                        palette.primary(), 0.6F).drag(0.97F).fadeIn(0.15F);
            }
            // Ground glow is recomputed only every tenth slow tick; while the body is above the
            // trail speed, `groundGlow` keeps its last value.
            if (flown.age % 10 == 0) {
                BlockPos column = BlockPos.containing(underside);
                double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ());
                double clearance = underside.y - ground;
                if (clearance > 0.0 && clearance < GROUND_GLOW_RANGE) {
                    // Glow grows as the gap closes, e.g. clearance 4 gives 1 − 4 / 10 = 0.6.
                    flown.groundGlow = 1.0 - clearance / GROUND_GLOW_RANGE;
                    Vec3 on = new Vec3(underside.x, ground + 0.06, underside.z);
                    // Pulse size follows a quarter of width plus depth, at least 1; a 6 × 4
                    // footprint gives 2.5.
                    float half = (float) Math.max(1.0, (x1 - x0 + z1 - z0) / 4.0);
                    Fx.pulse(() -> on, new Vector3f(0, 1, 0), 0.6F * half, 1.4F * half, 22,
                            palette.primary(), (float) (0.6 * flown.groundGlow));
                } else {
                    flown.groundGlow = 0.0;
                }
            }
        }

        flown.corners = now;
        // Every 20 ticks the running count is published and reset, giving the rolling window read
        // by `recentTrailCount`.
        if (flown.age % 20 == 0) {
            flown.recentTrailCount = flown.trailing;
            flown.trailing = 0;
        }
    }

    private static void spray(
            Flown flown, Vec3[] now, Vec3 centre, Vec3 motion, double yaw, Spectrum band, RandomSource random) {
        double[] local = flown.motion.along((float) -Math.toDegrees(yaw), new double[2]);
        // `carve` is the product of `local[0]` and the tracked `turn`, each multiplied by 20; a
        // spray needs both a carve of at least 6 and a flat speed of at least 0.3.
        double carve = local[0] * 20.0 * flown.motion.turn * 20.0;
        if (Math.abs(carve) < MIN_SPRAY_CARVE || flown.motion.flatSpeed() < MIN_SPRAY_SPEED) {
            return;
        }
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, Math.sin(yaw));
        // The spray is thrown to the side opposite the carve sign along the rider's right vector.
        Vec3 outward = carve > 0.0 ? right.scale(-1.0) : right;
        // One mote per multiple of the threshold before `Fx.count`; a carve of 15 gives round(2.5)
        // = 3.
        int motes = Fx.count((int) Math.round(Math.abs(carve) / MIN_SPRAY_CARVE), 1);
        Spectrum.Palette palette = band.light();
        for (int i = 0; i < 4; i++) {
            Vec3 corner = now[i];
            // Only bottom corners on the outward side emit.
            if (corner.subtract(centre).dot(outward) <= 0.0) {
                continue;
            }
            for (int k = 0; k < motes; k++) {
                Vec3 drift = outward.scale(0.12 + random.nextDouble() * 0.04)
                        .add(0.0, 0.05 + random.nextDouble() * 0.03, 0.0)
                        .add(motion.scale(0.3));
                int tint = Spectrum.Palette.mix(palette.primary(), palette.hot(), random.nextFloat() * 0.5F);
                Fx.mote(corner, drift, 10 + random.nextInt(7), 0.05F, tint, 0.75F)
                        .sprite(k % 2 == 0 ? Fx.Sprite.WISP : Fx.Sprite.GLOW)
                        .drag(0.85F)
                        .gravity(0.02F);
            }
        }
    }

    /** {@code RIDE_TAKEN}: flashes at the rider's ring and a pulse on the body's top, else at the spot alone. */
    public static void onRideTaken(FxPayload fx) {
        if (Minecraft.getInstance().level instanceof ClientLevel level) {
            int rgb = fx.rgb();
            int hot = Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.5F);
            Vec3 af = fx.to();
            Vec3 top = fx.at();
            // The rider is taken as the nearest player within 2 blocks of `to`; without one, only
            // a flash at that spot and a pulse at the top are shown.
            Player driver = level.getNearestPlayer(af.x, af.y, af.z, 2.0, false);
            float bodyRadius = Math.max(1.0F, fx.scale());
            if (driver == null) {
                Vec3 at = af;
                Fx.flash(() -> at, 0.5F, 6, hot, 0.8F);
                Fx.pulse(() -> top, new Vector3f(0, 1, 0), 0.3F, bodyRadius, 10, rgb, 0.6F);
                return;
            }
            RideStance.mounted(driver);
            Fx.flash(() -> RingAnchors.position(driver, 1.0F), 0.5F, 6, hot, 0.8F);
            // The palm effect sits at the ring's horizontal position but the body's top height,
            // and is delayed until the ride stance reports the palm is down.
            Runnable palm = () -> {
                Vec3 fist = RingAnchors.position(driver, 1.0F);
                Vec3 dock = new Vec3(fist.x, top.y, fist.z);
                Fx.flash(() -> dock, 0.35F, 5, hot, 0.7F);
                Fx.pulse(() -> dock, new Vector3f(0, 1, 0), 0.3F, bodyRadius, 10, rgb, 0.6F);
            };
            int down = RideStance.ticksUntilPalmDown(driver);
            if (down > 0) {
                Fx.later(down, palm);
            } else {
                palm.run();
            }
        }
    }

    /**
     * {@code RIDE_LANDED}: a pulse and a ring of motes where the body touches down. The
     * footprint comes from the payload's {@code scale}.
     */
    public static void landed(FxPayload fx) {
        if (Minecraft.getInstance().level == null) {
            return;
        }
        Vec3 af = fx.at();
        double r = Math.max(1.0, fx.scale());
        int rgb = fx.rgb();
        Fx.dark(fx.dark());
        // The `finally` block turns dark mode back off even if spawning throws, so later effects
        // are not drawn dark.
        try {
            landed(af, r, rgb);
        } finally {
            Fx.dark(false);
        }
    }

    private static void landed(Vec3 af, double r, int rgb) {
        // The pulse grows from 0.5 to 1.6 footprints; the motes start on a circle of 0.6
        // footprints and move outward with a slight lift.
        Fx.pulse(() -> af, new Vector3f(0, 1, 0), (float) (0.5 * r), (float) (1.6 * r), 14, rgb, 0.55F);
        RandomSource random = Fx.random();
        int n = Fx.count(10, 4);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Fx.mote(af.add(out.scale(r * 0.6)).add(0.0, 0.1, 0.0),
                    out.scale(0.08 + random.nextDouble() * 0.05).add(0.0, 0.02, 0.0),
                    10 + random.nextInt(6), 0.04F, rgb, 0.7F).drag(0.85F);
        }
    }

    /** The body's band from its construct; green when it has none. */
    private static Spectrum band(ClientSubLevel sub) {
        ConstructsPayload.Entry e = ClientConstructs.entry(sub);
        return e != null ? e.band() : GLRegistries.GREEN.get();
    }

    /** Propulsion surge for {@code body}, eased between ticks. */
    public static float surge(UUID body, float partialTick) {
        Flown flown = FLOWN.get(body);
        // Unknown bodies read as zero surge.
        return flown == null ? 0.0F : Mth.lerp(partialTick, flown.prevSurge, flown.surge);
    }

    /** Trail motes spawned for {@code body}, counted over the rolling window. */
    public static int recentTrailCount(UUID body) {
        Flown flown = FLOWN.get(body);
        // Taking the larger of the finished and running windows keeps the count from dropping to
        // zero right after the window resets.
        return flown == null ? 0 : Math.max(flown.recentTrailCount, flown.trailing);
    }

    /** Ground glow under {@code body}'s underside, 0 well up .. 1 near the ground. */
    public static double groundGlow(UUID body) {
        Flown flown = FLOWN.get(body);
        return flown == null ? 0.0 : flown.groundGlow;
    }

    /** Bodies currently tracked. */
    public static Set<UUID> flown() {
        // A copy, so callers can iterate while `tick` removes records.
        return new HashSet<>(FLOWN.keySet());
    }

    /** Forget all tracking. */
    public static void clear() {
        FLOWN.clear();
    }
}
