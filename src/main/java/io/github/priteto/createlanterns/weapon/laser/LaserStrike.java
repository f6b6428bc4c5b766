package io.github.priteto.createlanterns.weapon.laser;

import io.github.priteto.createlanterns.calling.ship.ShipSpace;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.ShieldClash;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Burns living things struck by lasers, whether by a beam, a ball or a splash.
 *
 * <p>A shielded body is not set on fire ({@link ShieldClash}).
 */
public final class LaserStrike {

    /** Extra search room around the beam's own width. */
    private static final double SEARCH_MARGIN = 2.0;

    /** Splash reaches this far past the blast radius. */
    private static final double SPLASH_MARGIN = 1.0;

    /** Sight lines from a splash start this far back along the beam. */
    private static final double SPLASH_BACK = 0.3;

    /** How long a burned body stays on fire. */
    private static final float BURN_SECONDS = 4.0F;

    /** Splash lands this share of the direct harm. */
    private static final float SPLASH_SHARE = 0.5F;

    /**
     * Static helpers only.
     */
    private LaserStrike() {}

    /**
     * Burn everything a straight beam touches.
     */
    public static void beam(ServerLevel level, Vec3 from, Vec3 aim, Vec3 up, double length, LaserBeam.Shape shape,
                            float harm, BeamRules rules, Set<LivingEntity> struck) {
        // Nothing is searched when there is no harm or no length.
        if (harm <= 0F || length <= 0.0) {
            return;
        }
        // The search boxes can overlap, so the linked set keeps each body once, in the order
        // found.
        Set<LivingEntity> near = new LinkedHashSet<>();
        for (AABB search : LaserBeam.boxes(from, aim, 0.0, length, shape.halfWidth() + SEARCH_MARGIN)) {
            near.addAll(level.getEntitiesOfClass(LivingEntity.class, search, rules::hurts));
        }
        for (LivingEntity living : near) {
            // struck is shared across calls, so a body is burned at most once per set, however
            // many strikes reach it.
            if (struck.contains(living)) {
                continue;
            }
            AABB body = inWorld(level, living);
            boolean shielded = ShieldClash.shielded(living);
            /* A shielded body is hit where its shield is touched. */
            boolean hit = shielded
                    ? ShieldClash.touches(from, aim, length, living, shape.halfWidth())
                    : LaserBeam.hits(from, aim, up, length, shape, body);
            if (!hit) {
                continue;
            }
            /* Only bodies in clear sight of the beam are hit. */
            Vec3 middle = body.getCenter();
            // The sight line runs from the beam's nearest point to the body's centre.
            if (!LaserReach.clear(level, LaserBeam.nearest(from, aim, length, middle), middle)) {
                continue;
            }
            if (shielded) {
                // The spark goes at the beam's far end, not at the body.
                ShieldClash.spark(level, living, from.add(aim.scale(length)));
            }
            burn(level, living, harm, rules);
            struck.add(living);
        }
    }

    /**
     * Gather the living bodies the given beams passed through.
     */
    public static void passed(ServerLevel level, List<BeamSweep.Beam> beams, LaserBeam.Shape shape, BeamRules rules,
                              Set<LivingEntity> into) {
        // This also guards the bounding box below, which would stay null for an empty list.
        if (beams.isEmpty()) {
            return;
        }
        // One box around every beam lets the level be searched once.
        AABB around = null;
        for (BeamSweep.Beam beam : beams) {
            AABB line = new AABB(beam.from(), beam.end());
            around = around == null ? line : around.minmax(line);
        }
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                around.inflate(shape.halfWidth() + SEARCH_MARGIN), rules::hurts)) {
            // Only bodies already gathered are skipped here; struck is checked later, when
            // burning.
            if (into.contains(living)) {
                continue;
            }
            AABB body = inWorld(level, living);
            Vec3 middle = body.getCenter();
            /* How near a beam must pass to be worth the full test. */
            double near = 2.0 * shape.halfWidth() + 0.5 * Math.sqrt(body.getXsize() * body.getXsize()
                    + body.getYsize() * body.getYsize() + body.getZsize() * body.getZsize());
            // With halfWidth 0.25 and a 0.6 × 1.8 × 0.6 body, near is about 1.5. Beams passing
            // farther from the centre skip the exact test.
            for (BeamSweep.Beam beam : beams) {
                Vec3 nearest = LaserBeam.nearest(beam.from(), beam.aim(), beam.reach(), middle);
                if (nearest.distanceToSqr(middle) > near * near) {
                    continue;
                }
                if (LaserBeam.hits(beam.from(), beam.aim(), beam.up(), beam.reach(), shape, body)
                        && LaserReach.clear(level, nearest, middle)) {
                    into.add(living);
                    // One beam through the body is enough.
                    break;
                }
            }
        }
    }

    /**
     * Burn the bodies gathered by {@link #passed}, skipping those already struck or gone.
     */
    public static void burn(ServerLevel level, Collection<LivingEntity> passed, float harm, BeamRules rules,
                            Set<LivingEntity> struck) {
        for (LivingEntity living : passed) {
            burnPassed(level, living, harm, rules, struck);
        }
    }

    /** The same burn, with its own harm for each body. */
    public static void burn(ServerLevel level, Map<LivingEntity, Float> passed, BeamRules rules,
                            Set<LivingEntity> struck) {
        for (Map.Entry<LivingEntity, Float> each : passed.entrySet()) {
            burnPassed(level, each.getKey(), each.getValue(), rules, struck);
        }
    }

    private static void burnPassed(ServerLevel level, LivingEntity living, float harm, BeamRules rules,
                                   Set<LivingEntity> struck) {
        // These are checked again because a gathered body may have died, left the level or stopped
        // being hurtable since it was gathered.
        if (struck.contains(living) || living.isRemoved() || living.level() != level || !rules.hurts(living)) {
            return;
        }
        burn(level, living, harm, rules);
        struck.add(living);
    }

    /**
     * Burn everything within a ball around a point.
     */
    public static void ball(ServerLevel level, Vec3 point, double radius, float harm, BeamRules rules,
                            Set<LivingEntity> struck) {
        if (harm <= 0F || radius <= 0.0) {
            return;
        }
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point, point).inflate(radius), rules::hurts)) {
            if (struck.contains(living)) {
                continue;
            }
            AABB body = inWorld(level, living);
            // The entity search is a cube. This trims it to a ball, measured to the nearest point
            // of the body's box.
            if (body.distanceToSqr(point) > radius * radius) {
                continue;
            }
            /* Only bodies in clear sight of the point are hit. */
            if (!LaserReach.clear(level, point, body.getCenter())) {
                continue;
            }
            burn(level, living, harm, rules);
            struck.add(living);
        }
    }

    /**
     * The splash around an impact, hurting at a share of the direct harm that falls off with distance.
     */
    public static void splash(ServerLevel level, Vec3 impact, Vec3 aim, double blast, float harm,
                              BeamRules rules, Set<LivingEntity> struck) {
        if (harm <= 0F) {
            return;
        }
        // Splash always reaches at least SPLASH_MARGIN, even when blast is zero.
        double radius = blast + SPLASH_MARGIN;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(impact, impact).inflate(radius), rules::hurts)) {
            if (struck.contains(living)) {
                continue;
            }
            AABB body = inWorld(level, living);
            /* Falloff is measured to the body, and the sight line starts a little back off the struck face. */
            Vec3 middle = body.getCenter();
            double away = Math.sqrt(body.distanceToSqr(impact));
            if (away > radius || !LaserReach.clear(level, impact.add(aim.scale(-SPLASH_BACK)), middle)) {
                continue;
            }
            // Harm 10 with blast 3 gives radius 4. A body 2 away takes 10 × 0.5 × 0.5 = 2.5, a
            // body at 0 takes 5, and a body at the edge takes nothing.
            burn(level, living, harm * SPLASH_SHARE * (float) (1.0 - away / radius), rules);
            struck.add(living);
        }
    }

    /** The impact sound, louder and higher with pull. */
    public static void sizzle(ServerLevel level, Vec3 at, float pull) {
        // Pull 0 gives volume 0.8 and pitch 0.8, and pull 1 gives 1.1 and 0.9.
        level.playSound(null, at.x, at.y, at.z, GLSounds.LASER_IMPACT.get(), SoundSource.BLOCKS,
                0.8F + 0.3F * pull, 0.8F + 0.1F * pull);
    }

    private static void burn(ServerLevel level, LivingEntity living, float harm, BeamRules rules) {
        if (harm <= 0F) {
            return;
        }
        /* Shielded bodies are hurt but not set on fire. */
        boolean shielded = ShieldClash.shielded(living);
        // Fire follows only a hurt that landed, and never on fire-immune or shielded bodies.
        if (living.hurt(rules.source(level), harm) && !living.fireImmune() && !shielded) {
            living.igniteForSeconds(BURN_SECONDS);
        }
    }

    private static AABB inWorld(ServerLevel level, LivingEntity living) {
        // Every body test here uses the box ShipSpace gives for this level.
        return ShipSpace.box(level, living);
    }
}
