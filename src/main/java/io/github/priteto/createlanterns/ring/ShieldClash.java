package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Shields as solid objects: a beam stops where it first touches a shield
 * bubble, projectiles hitting one are blocked or deflected, and melee
 * attackers are pushed back.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class ShieldClash {

    /** Beyond the radius: a ray starting this close to a bubble is not stopped by it. */
    static final double MUZZLE_ROOM = 1.5;

    /** The box size used when searching along a ray for shields. */
    static final double SEARCH = 3.0;

    /** The knockback strength given to a melee attacker. */
    static final double SHOVE = 0.6;

    /** How far an attacker may be and still be shoved. */
    static final double SHOVE_REACH = 5.0;

    /** The share of speed a deflected projectile keeps. */
    static final double GLANCE = 0.35;

    /** The wear factor for laser damage. */
    static final float LASER_WEAR = 0.5f;

    /** The wear factor for corrosion damage. */
    static final float CORROSION_WEAR = 2f;

    /** The strength of the spark effect. */
    static final float SPARK = 0.3f;

    /** What a hurting projectile (such as a fireball) costs a bubble. */
    static final float HURTING_HARM = 6f;

    /** What any other thrown thing costs a bubble. */
    static final float OTHER_HARM = 2f;

    /** The spark sound plays only on game ticks divisible by this. */
    static final int SOUND_EVERY = 4;

    private ShieldClash() {}

    /** The radius of the bubble around {@code living}. */
    public static double radius(LivingEntity living) {
        // A player 0.6 wide and 1.8 tall gets 1.8 × 0.62 + 0.1 = 1.216.
        return Math.max(living.getBbWidth(), living.getBbHeight()) * 0.62 + 0.1;
    }

    /** Where the bubble is centred: the body's middle, not the eye. */
    public static Vec3 middle(LivingEntity living) {
        return living.position().add(0.0, living.getBbHeight() * 0.5, 0.0);
    }

    public static boolean shielded(Entity entity) {
        // Only a living, alive entity carrying a SHIELD mark counts.
        return entity instanceof LivingEntity living && living.isAlive()
            && LightMarks.get(living, LightMarks.Kind.SHIELD) != null;
    }

    /**
     * How far along {@code aim} a ray from {@code from} stops at the first
     * bubble it strikes, or -1 if it strikes none within {@code reach}.
     */
    public static double stop(Level level, Vec3 from, Vec3 aim, double reach) {
        double best = -1.0;
        // Written this way so a NaN reach also returns -1.
        if (!(reach > 0.0)) {
            return best;
        }
        // The search boxes can overlap, so one entity may be found in several. Each is tested
        // once.
        Set<LivingEntity> seen = new HashSet<>();

        for (AABB box : LaserBeam.boxes(from, aim, 0.0, reach, SEARCH)) {
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, ShieldClash::shielded)) {
                if (!seen.add(living)) {
                    continue;
                }
                double enter = enters(from, aim, middle(living), radius(living));
                // Keeps the nearest entry point within reach.
                if (enter >= 0.0 && enter < reach && (best < 0.0 || enter < best)) {
                    best = enter;
                }
            }
        }
        return best;
    }

    /**
     * Where a ray enters the sphere around {@code centre}, as a distance along
     * {@code aim}, or -1 if it does not enter it.
     *
     * A ray starting inside the sphere or within {@link #MUZZLE_ROOM} of its
     * surface does not count, so a wearer's own shots are not stopped.
     */
    static double enters(Vec3 from, Vec3 aim, Vec3 centre, double radius) {
        Vec3 to = centre.subtract(from);
        // With a 1.216 radius, a ray starting within 2.716 of the centre is ignored.
        if (to.length() < radius + MUZZLE_ROOM) {
            return -1.0;
        }
        // The distances assume aim is a unit vector. Any other length scales them.
        double along = to.dot(aim);
        if (along <= 0.0) {
            return -1.0;
        }
        // The squared distance from the centre to the ray's line.
        double off = to.lengthSqr() - along * along;
        if (off > radius * radius) {
            return -1.0;
        }
        // A centre 5 along the ray with radius 1 and no offset gives an entry at 4.
        return along - Math.sqrt(radius * radius - off);
    }

    /** Whether a segment of the given half width touches the bubble around {@code living}. */
    public static boolean touches(Vec3 from, Vec3 aim, double length, LivingEntity living, double halfWidth) {
        Vec3 centre = middle(living);
        // Closest point along the whole segment to the bubble's centre.
        double along = Math.max(0.0, Math.min(length + 0.2, centre.subtract(from).dot(aim)));
        double reach = radius(living) + halfWidth + 0.1;
        return from.add(aim.scale(along)).distanceToSqr(centre) <= reach * reach;
    }

    /** Show a strike on a bubble, in the shield's colour, with an occasional sound. */
    public static void spark(ServerLevel level, LivingEntity living, Vec3 at) {
        LightMarks.Mark shield = LightMarks.get(living, LightMarks.Kind.SHIELD);
        // Falls back to white if the shield mark is already gone.
        int rgb = shield != null ? shield.rgb() : 0xFFFFFF;
        LightFx.send(level, LightFx.Kind.SHIELD_STRUCK, at, at, rgb, 0.3f, false);
        // Plays on one tick in four, so a continuous beam does not play the sound every tick.
        if (level.getGameTime() % SOUND_EVERY == 0) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS, 0.6f, 1.4f + level.random.nextFloat() * 0.2f);
        }
    }

    /**
     * The point on the bubble's surface around {@code living} facing
     * {@code toward}; the centre if the two coincide.
     */
    public static Vec3 surface(LivingEntity living, Vec3 toward) {
        Vec3 centre = middle(living);
        Vec3 way = toward.subtract(centre);
        // Guards normalize against a near-zero vector.
        if (way.lengthSqr() < 1e-6) {
            return centre;
        }
        return centre.add(way.normalize().scale(radius(living)));
    }

    /** How much a damage source wears a bubble, relative to other damage. */
    static float wear(DamageSource source) {
        if (source.is(GLDamageTypes.LASER)) {
            return LASER_WEAR;
        }
        if (source.is(GLDamageTypes.CORROSION)) {
            return CORROSION_WEAR;
        }
        return 1f;
    }

    /**
     * Push back a living attacker who struck the bubble directly and is close
     * enough, and show the strike where it landed.
     */
    static void shove(LivingEntity living, DamageSource source) {
        if (!(living.level() instanceof ServerLevel level)) {
            return;
        }
        // Only a direct hit from a living attacker counts, never a self-hit. Projectiles fall to
        // the direct-entity check.
        if (!(source.getDirectEntity() instanceof LivingEntity attacker) || attacker == living) {
            return;
        }
        if (source.getEntity() != attacker || attacker.distanceToSqr(living) > SHOVE_REACH * SHOVE_REACH) {
            return;
        }

        // The attacker is knocked away from the bubble's wearer.
        attacker.knockback(SHOVE, living.getX() - attacker.getX(), living.getZ() - attacker.getZ());
        // Flags the attacker's new velocity to be sent to clients.
        attacker.hurtMarked = true;

        // Marked where the blow landed, in the shield's colour.
        Vec3 at = ShieldClash.surface(living, attacker.position().add(0.0, attacker.getBbHeight() * 0.5, 0.0));
        LightMarks.Mark shield = LightMarks.get(living, LightMarks.Kind.SHIELD);
        if (shield != null) {
            LightFx.send(level, LightFx.Kind.SHIELD_STRUCK, at, at, shield.rgb(), 0.6f, false);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK,
            SoundSource.PLAYERS, 0.9f, 1.2f);
    }

    /** What a projectile striking a bubble costs it. */
    static float harm(Projectile projectile) {
        if (projectile instanceof RagePlasma plasma) {
            // Plasma wears a bubble at twice its own harm.
            return plasma.harm() * 2f;
        }
        // Base damage scaled by the arrow's speed.
        if (projectile instanceof AbstractArrow arrow) {
            // Base damage 2 at speed 3 costs 6.
            return (float) (arrow.getBaseDamage() * projectile.getDeltaMovement().length());
        }
        if (projectile instanceof AbstractHurtingProjectile) {
            return HURTING_HARM;
        }
        return OTHER_HARM;
    }

    /**
     * A projectile hitting a shielded entity is blocked, at LOW priority. The
     * owner's own projectiles pass. Hurting projectiles and plasma are destroyed;
     * anything else is deflected off the bubble.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onProjectile(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) {
            return;
        }
        if (!(hit.getEntity() instanceof LivingEntity target)) {
            return;
        }
        Projectile projectile = event.getProjectile();
        if (!(projectile.level() instanceof ServerLevel level)) {
            return;
        }
        // The owner's own shots are not blocked, even by the owner's bubble.
        if (!shielded(target) || projectile.getOwner() == target) {
            return;
        }
        // Cancelled, the impact does not reach the target.
        event.setCanceled(true);

        Vec3 at = surface(target, projectile.position());
        LightMarks.soak(target, harm(projectile), 1f, at);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK,
            SoundSource.PLAYERS, 1f, 1.1f);

        if (projectile instanceof AbstractHurtingProjectile || projectile instanceof RagePlasma) {
            if (projectile instanceof RagePlasma) {
                LightFx.send(level, LightFx.Kind.PLASMA_SPLASH, at, projectile.getDeltaMovement(),
                    GLRegistries.RED.get(), 1f);
            }
            projectile.discard();
            return;
        }
        // Reflect the motion about the bubble's normal and slow it down.
        Vec3 normal = projectile.position().subtract(middle(target));
        // A projectile at the very centre is pushed straight up.
        normal = normal.lengthSqr() < 1e-6 ? new Vec3(0.0, 1f, 0.0) : normal.normalize();
        Vec3 motion = projectile.getDeltaMovement();
        // Motion (0, 0, -1) against normal (0, 0, 1) reflects to (0, 0, 1) and leaves at (0, 0,
        // 0.35).
        projectile.setDeltaMovement(motion.subtract(normal.scale(2.0 * motion.dot(normal))).scale(GLANCE));
        // Move it just outside the surface.
        projectile.setPos(at.add(normal.scale(0.2)));
        // Both flags make the changed motion reach clients.
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
    }
}
