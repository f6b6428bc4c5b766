/*
 * Runs the corps abilities on the server, picking one by its key in act and handing any other key
 * to LanternPowers.act. Each ability here takes the casting player and a multiplier that scales
 * harm, duration or reach. Each returns false when it refuses, so nothing happens. Ward and
 * devotion only record an end game time per player in static maps. The projectile and
 * incoming-damage listeners read those maps on every matching event until that time passes, and
 * server stop empties them. Spikes queues its strikes through LightAbilities.later, and they share
 * one set of already-struck entities.
 */
package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "createlanterns")
public final class CorpsPowers {

    /**
     * Holds only static members and is never instantiated.
     */
    private CorpsPowers() {
    }

    /**
     * Matches the ability key exactly. Any key not listed, including other colours' abilities,
     * goes to LanternPowers.act unchanged, and its result is passed back as this method's result.
     */
    static boolean act(ServerPlayer player, Ability ability, float multiplier) {
        return switch (ability.key()) {
            case "red.rampage" -> rampage(player, multiplier);
            case "yellow.spikes" -> spikes(player, multiplier);
            case "green.aegis" -> aegis(player, multiplier);
            case "blue.ward" -> ward(player, multiplier);
            case "indigo.rescue" -> rescue(player, multiplier);
            case "violet.devotion" -> devotion(player, multiplier);
            case "ultraviolet.shroud" -> shroud(player, multiplier);
            case "gold.jubilee" -> jubilee(player, multiplier);
            default -> LanternPowers.act(player, ability, multiplier);
        };
    }

    // -------------------------------------------------------------------
    // helpers
    // -------------------------------------------------------------------

    /** Gaze flattened to the ground and normalised; falls back to the yaw when looking straight up or down. */
    static Vec3 level(Vec3 look, float yaw) {
        // Drops the vertical part of the gaze. When the player looks straight down, the look
        // vector is about (0,-1,0) and the flat length squared falls under 1e-4, so the yaw with
        // zero pitch gives the heading instead of normalising a near-zero vector.
        Vec3 flat = new Vec3(look.x, 0, look.z);
        return flat.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, yaw)
                : flat.normalize();
    }

    /** Really beside the target — its footprint counts, the way reach does. */
    static boolean near(LivingEntity caster, LivingEntity who, double reach) {
        // Distance is measured between positions, so half the target's width is added. With reach
        // 8 and a mob 1.4 wide, the limit becomes 8.7.
        return caster.distanceTo(who) <= reach + who.getBbWidth() * 0.5;
    }

    /** Kept living things within reach, leaving out players the wielder may harm unless allied. */
    static List<LivingEntity> keptNear(ServerPlayer caster, double reach) {
        // The inflated box only pre-selects candidates, and near then trims them to the round
        // reach. The caster is never included. Players count only if allied, or if the caster may
        // not harm them.
        return caster.serverLevel().getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(reach),
                who -> who != caster && who.isAlive() && !who.isSpectator()
                        && LightPowers.kept(caster, who) && near(caster, who, reach)
                        && (!(who instanceof Player player)
                        || (caster.isAlliedTo(player) || !LightPowers.canHarm(caster, player))));
    }

    // -------------------------------------------------------------------
    // Red — rampage
    // -------------------------------------------------------------------

    static final double RAMPAGE_REACH = 10.0;
    static final double RAMPAGE_WIDTH = 1.5;
    static final double RAMPAGE_THROW = 0.9;
    static final double RAMPAGE_LIFT = 0.35;
    static final float RAMPAGE_HARM = 7.0f;
    static final float RAMPAGE_CORRODE = 1.5f;
    static final int RAMPAGE_CORRODE_TICKS = 80;

    /**
     * Refused while riding or being ridden, so a mount or rider is never left behind by the
     * teleport.
     */
    static boolean rampage(ServerPlayer caster, float multiplier) {
        if (caster.isPassenger() || caster.isVehicle()) {
            return false;
        }
        ServerLevel level = caster.serverLevel();
        Vec3 dir = level(caster.getLookAngle(), caster.getYRot());
        Vec3 feet = caster.position();
        // The trace starts 0.9 above the feet, not at real eye height, so the sweep runs at body
        // height.
        Vec3 eyes = feet.add(0, 0.9, 0);
        BlockHitResult hit = level.clip(new ClipContext(eyes,
                eyes.add(dir.scale(RAMPAGE_REACH)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a miss the target is the full 10 blocks ahead. On a block hit it is 0.6 short of the
        // wall along the heading, so the body is not placed inside the face.
        Vec3 target = hit.getType() == HitResult.Type.MISS
                ? eyes.add(dir.scale(RAMPAGE_REACH)) : hit.getLocation().subtract(dir.scale(0.6));
        // Back off along the path until the body fits.
        Vec3 landing = null;
        // Steps back 0.5 at a time and drops 0.9 to foot level. A 10-block path allows up to 21
        // tries at 0, 0.5 and so on up to 10, stopping at the first spot LightAbilities.fit
        // accepts.
        for (double back = 0; back <= eyes.distanceTo(target) && landing == null; back += 0.5) {
            Vec3 foot = target.subtract(dir.scale(back)).add(0, -0.9, 0);
            landing = LightAbilities.fit(level, caster, foot);
        }
        // Checked before any damage, so a refused cast harms nobody. A landing closer than 1.5 to
        // the start counts as no dash at all.
        if (landing == null || landing.distanceTo(caster.position()) < 1.5
                || !LightPowers.mayTeleport(caster, landing)) {
            return false; // refused before anything is harmed
        }
        int colour = LightPowers.lightOf(caster).hardLight();
        // Sweeps the path from eyes to target, not to the landing, so foes just past a backed-off
        // landing can still be struck.
        for (LivingEntity who : LightAbilities.along(caster, eyes, target, RAMPAGE_WIDTH)) {
            if (!LightAbilities.foe(caster, who)) {
                continue;
            }
            // The corrosion mark is only added when the hit was accepted and the target survived
            // it.
            if (who.hurt(GLDamageTypes.corrosion(level, caster), RAMPAGE_HARM * multiplier)
                    && who.isAlive()) {
                LightMarks.put(who, LightMarks.Kind.CORRODING, RAMPAGE_CORRODE_TICKS,
                        RAMPAGE_CORRODE * multiplier, colour, caster);
            }
            // Thrown clear to the nearer side.
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            // The side vector is the heading turned a quarter turn on the flat. A negative dot
            // product means the foe lies on the other side of the path, so the push is flipped to
            // throw it away from the line.
            if (who.position().subtract(eyes).dot(side) < 0) {
                side = side.scale(-1);
            }
            LightAbilities.fling(who, side.scale(RAMPAGE_THROW).add(0, RAMPAGE_LIFT, 0));
        }
        // Captured before the teleport so the streak runs from the old body centre to the new one.
        Vec3 from = LightPowers.middle(caster);
        caster.teleportTo(landing.x, landing.y, landing.z);
        // Resetting the fall distance stops a fall already in progress from hurting after the
        // teleport.
        caster.fallDistance = 0;
        LightPowers.fx(caster, LightFx.Kind.STREAK, from, LightPowers.middle(caster), 1.2f);
        LightPowers.fx(caster, LightFx.Kind.ERUPTION, caster.position(), Vec3.ZERO, 2.5f);
        LightPowers.sound(caster, SoundEvents.RAVAGER_ROAR, .9f, 1.4f);
        LightPowers.sound(caster, SoundEvents.FIRECHARGE_USE, 1.2f, 0.6f);
        return true;
    }

    // -------------------------------------------------------------------
    // Yellow — spikes
    // -------------------------------------------------------------------

    static final double SPIKES_REACH = 16.0;
    static final double SPIKES_STEP = 1.5;
    static final double SPIKES_RADIUS = 1.4;
    static final double SPIKES_LIFT = 0.9;
    static final float SPIKES_HARM = 7.0f;
    static final int SPIKES_FEAR_TICKS = 60;

    /** Ground beneath a horizontal guess of {@code at}, within a small climb. */
    @Nullable
    static Vec3 ground(ServerLevel level, Vec3 at) {
        // Tries from two blocks above the guess down to three below, highest first. It takes the
        // first cell whose block below has a sturdy top and which has no collision shape itself.
        // The x and z stay exactly as given, and y becomes that cell's floor. If no cell matches,
        // it returns null.
        BlockPos spot = BlockPos.containing(at);
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos foot = spot.offset(0, dy, 0);
            if (level.getBlockState(foot.below()).isFaceSturdy(level, foot.below(), Direction.UP)
                    && level.getBlockState(foot).getCollisionShape(level, foot).isEmpty()) {
                return new Vec3(at.x, foot.getY(), at.z);
            }
        }
        return null;
    }

    static boolean spikes(ServerPlayer caster, float multiplier) {
        ServerLevel level = caster.serverLevel();
        Spectrum spectrum = LightPowers.lightOf(caster);
        Vec3 dir = level(caster.getLookAngle(), caster.getYRot());
        // Shared by every delayed strike of this cast, so a foe standing in several spears' boxes
        // is hurt only once.
        Set<UUID> struck = new HashSet<>();
        Vec3 last = caster.position();
        int spears = 0;
        // At most ten spears, 1.5 apart, reaching 15 blocks ahead. The first step with no ground
        // ends the line.
        for (int i = 1; i <= 10; i++) {
            // Each guess is raised or lowered to the previous spear's height, so the line follows
            // slopes. Each step may climb up to two blocks or drop three from the last one.
            Vec3 at = ground(level, caster.position().add(dir.scale(i * SPIKES_STEP))
                    .add(0, last.y - caster.position().y, 0));
            if (at == null) {
                break;
            }
            last = at;
            spears++;
            // An effectively final copy that the delayed strike can capture.
            Vec3 here = at;
            // The delay grows with the step number, so the spears rise one after another away from
            // the caster.
            LightAbilities.later(level, i, () -> {
                LightFx.send(level, LightFx.Kind.RISE, here, Vec3.ZERO,
                        spectrum.hardLight(), 1.8f, spectrum.dark(), 96, caster);
                level.playSound(null, here.x, here.y, here.z, SoundEvents.EVOKER_FANGS_ATTACK,
                        SoundSource.PLAYERS, .7f, 1.3f);
                // Covers 1.4 out on each side and two blocks up from the ground point.
                AABB box = new AABB(
                        here, here).inflate(SPIKES_RADIUS, 0, SPIKES_RADIUS)
                        .expandTowards(0, 2.0, 0);
                for (LivingEntity who : level.getEntitiesOfClass(LivingEntity.class, box,
                        who -> LightAbilities.foe(caster, who))) {
                    if (!struck.add(who.getUUID())) {
                        continue; // one spear each
                    }
                    who.hurt(GLDamageTypes.hardLight(level, caster), SPIKES_HARM * multiplier);
                    LightAbilities.fling(who, new Vec3(0, SPIKES_LIFT, 0));
                    // Only Mobs that are not counted as great are made afraid. Players and great
                    // foes are still hurt and lifted.
                    if (who instanceof Mob && !LightAbilities.great(who)) {
                        LightMarks.put(who, LightMarks.Kind.AFRAID, SPIKES_FEAR_TICKS, 0,
                                spectrum.hardLight(), caster);
                    }
                }
            });
        }
        // Zero only when the very first step found no ground, and in that case nothing was
        // scheduled.
        if (spears == 0) {
            return false;
        }
        LightPowers.sound(caster, SoundEvents.POINTED_DRIPSTONE_LAND, 1.2f, 0.7f);
        return true;
    }

    // -------------------------------------------------------------------
    // Green — aegis
    // -------------------------------------------------------------------

    static final double AEGIS_RANGE = 12.0;

    static boolean aegis(ServerPlayer caster, float multiplier) {
        Spectrum spectrum = LightPowers.lightOf(caster);
        // Copied into a new list because the caster is then added to it. The shield lasts a fixed
        // 600 ticks, and only its strength, 8 times the multiplier, scales. The cast succeeds even
        // when nobody else is near.
        List<LivingEntity> kept = new ArrayList<>(keptNear(caster, AEGIS_RANGE));
        kept.add(caster);
        for (LivingEntity who : kept) {
            LightMarks.put(who, LightMarks.Kind.SHIELD,
                    600, 8.0f * multiplier,
                    spectrum.hardLight(), caster);
            LightPowers.fx(caster, LightFx.Kind.RESOLVE, LightPowers.middle(who),
                    Vec3.ZERO, who.getBbHeight());
        }
        LightPowers.sound(caster, SoundEvents.BEACON_POWER_SELECT, 1.0f, 1.3f);
        LightPowers.sound(caster, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.1f);
        return true;
    }

    // -------------------------------------------------------------------
    // Blue — ward
    // -------------------------------------------------------------------

    static final double WARD_RANGE = 6.0;
    static final int WARD_TICKS = 200;
    /**
     * Maps a player's UUID to the game time at which their ward ends. Expired entries stay until
     * server stop and simply fail the time check.
     */
    private static final Map<UUID, Long> WARDING = new HashMap<>();

    static boolean ward(ServerPlayer caster, float multiplier) {
        // Recasting overwrites the end time. With multiplier 1.5 the ward runs 300 ticks from now.
        WARDING.put(caster.getUUID(), caster.level().getGameTime()
                + Math.round(WARD_TICKS * multiplier));
        LightPowers.fx(caster, LightFx.Kind.RESOLVE, LightPowers.middle(caster),
                Vec3.ZERO, caster.getBbHeight());
        LightPowers.sound(caster, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.4f);
        return true;
    }

    /**
     * True only while the time has not passed and the player's blue light is still lit, so losing
     * the light ends the ward early.
     */
    public static boolean warding(Player player) {
        Long until = WARDING.get(player.getUUID());
        return until != null && player.level().getGameTime() < until
                && LightPowers.lit(player, "blue");
    }

    /** A live warding wielder over {@code who}'s head, if any. */
    @Nullable
    static ServerPlayer wardOver(ServerLevel level, LivingEntity who) {
        // Returns the first match in level order. A warding player always covers themselves, and
        // covers others only if kept and within 6 blocks plus half their width.
        for (ServerPlayer player : level.players()) {
            if (warding(player) && player.isAlive()
                    && (who == player || (LightPowers.kept(player, who)
                    && near(player, who, WARD_RANGE)))) {
                return player;
            }
        }
        return null;
    }

    @SubscribeEvent
    static void onProjectile(ProjectileImpactEvent event) {
        // The empty-map check skips all work when nobody has warded. Only hits on living entities
        // are considered.
        if (WARDING.isEmpty() || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof LivingEntity struck)) {
            return;
        }
        Projectile projectile = event.getProjectile();
        if (!(projectile.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer caster = wardOver(level, struck);
        Entity owner = projectile.getOwner();
        // A wielder's own projectiles, and hits with no ward over them, pass untouched.
        if (caster == null || owner == caster) {
            return;
        }
        if (owner instanceof LivingEntity shooter
                && LightPowers.kept(caster, shooter) && shooter != caster
                && !(shooter instanceof Player civilian && LightPowers.canHarm(caster, civilian))) {
            return; // kept shooters are not deflected, save players the wielder may harm
        }
        // Sent back the way it came, a little slower.
        event.setCanceled(true);
        projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.8));
        projectile.setOwner(caster);
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        Spectrum spectrum = LightPowers.lightOf(caster);
        LightFx.send(level, LightFx.Kind.SHIELD_STRUCK, projectile.position(),
                projectile.position().add(projectile.getDeltaMovement()), spectrum, 1.0f);
        level.playSound(null, projectile.getX(), projectile.getY(), projectile.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                1.0f, 1.2f);
    }

    // -------------------------------------------------------------------
    // Indigo — rescue
    // -------------------------------------------------------------------

    static final double RESCUE_RANGE = 32.0;
    static final double RESCUE_BESIDE = 1.6;
    static final float RESCUE_HEAL = 6.0f;

    static boolean rescue(ServerPlayer caster, float multiplier) {
        ServerLevel level = caster.serverLevel();
        // The search reach scales with the multiplier, so 1.5 gives 48 blocks.
        double reach = RESCUE_RANGE * multiplier;
        // Picks the lowest health fraction. A kept mob at 4 of 20 (0.2) is chosen over an ally at
        // 10 of 20 (0.5). Players must be allied, which is stricter than keptNear. Riders, mounts
        // and great entities are left out.
        LivingEntity hurt = keptNear(caster, reach).stream()
                .filter(who -> who.getHealth() < who.getMaxHealth() && !who.isPassenger()
                        && !who.isVehicle() && !LightAbilities.great(who)
                        && (!(who instanceof Player civilian) || caster.isAlliedTo(civilian)))
                .min(Comparator.comparingDouble(who -> who.getHealth() / who.getMaxHealth()))
                .orElse(null);
        if (hurt == null) {
            return false;
        }
        // Beside the wielder: right, left, ahead, then behind.
        Vec3 dir = level(caster.getLookAngle(), caster.getYRot());
        Vec3 right = new Vec3(-dir.z, 0, dir.x);
        Vec3 landing = null;
        // Tries four spots 1.6 from the caster in the order right, left, ahead and behind, and
        // keeps the first one that fits the rescued body.
        for (Vec3 side : new Vec3[]{right, right.scale(-1), dir, dir.scale(-1)}) {
            landing = LightAbilities.fit(level, hurt,
                    caster.position().add(side.scale(RESCUE_BESIDE)));
            if (landing != null) {
                break;
            }
        }
        // If no spot fits or the teleport is not allowed, nothing happens and the cast fails.
        if (landing == null || !LightPowers.mayTeleport(hurt, landing)) {
            return false;
        }
        Vec3 from = LightPowers.middle(hurt);
        hurt.teleportTo(landing.x, landing.y, landing.z);
        hurt.fallDistance = 0;
        // The heal is fixed at 6 and does not scale with the multiplier.
        hurt.heal(RESCUE_HEAL);
        LightPowers.fx(caster, LightFx.Kind.BLINK_OUT, from,
                LightPowers.middle(hurt), hurt.getBbHeight());
        LightPowers.fx(caster, LightFx.Kind.BLINK_IN, LightPowers.middle(hurt),
                from, hurt.getBbHeight());
        LightPowers.sound(caster, SoundEvents.ENDERMAN_TELEPORT, 1.0f, 1.2f);
        LightPowers.sound(caster, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.1f);
        return true;
    }

    // -------------------------------------------------------------------
    // Violet — devotion
    // -------------------------------------------------------------------

    static final double DEVOTION_RANGE = 16.0;
    static final int DEVOTION_TICKS = 300;
    static final float DEVOTION_SHARE = 0.5f;
    static final float DEVOTION_LEAST_LEFT = 2.0f;
    /**
     * Same scheme as the ward map: UUID to the game time at which devotion ends. Expired entries
     * stay until server stop.
     */
    private static final Map<UUID, Long> DEVOTED = new HashMap<>();

    static boolean devotion(ServerPlayer caster, float multiplier) {
        DEVOTED.put(caster.getUUID(), caster.level().getGameTime()
                + Math.round(DEVOTION_TICKS * multiplier));
        // Only shows which nearby kept entities are covered. Who actually shares damage is decided
        // again on every hit.
        for (LivingEntity who : keptNear(caster, DEVOTION_RANGE)) {
            LightPowers.fx(caster, LightFx.Kind.ENTHRALL, LightPowers.middle(who),
                    caster.getEyePosition(), who.getBbHeight());
        }
        LightPowers.sound(caster, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 0.9f);
        LightPowers.sound(caster, SoundEvents.ALLAY_ITEM_GIVEN, 1.0f, 0.8f);
        return true;
    }

    public static boolean devoted(Player player) {
        Long until = DEVOTED.get(player.getUUID());
        return until != null && player.level().getGameTime() < until
                && LightPowers.lit(player, "violet");
    }

    /**
     * Set while the handler deals damage to a wielder, so that damage does not pass through the
     * sharing logic again.
     */
    private static boolean sharing;

    /**
     * Low priority means it runs after normal-priority listeners and splits the amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onHurt(LivingIncomingDamageEvent event) {
        // Skips when nobody is devoted, during the handler's own damage, for zero or negative
        // amounts, and for damage that bypasses invulnerability.
        if (DEVOTED.isEmpty() || sharing || event.getAmount() <= 0
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        LivingEntity hurt = event.getEntity();
        if (!(hurt.level() instanceof ServerLevel level)
                || (hurt instanceof Player self && devoted(self))) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // A wielder who caused the damage does not take a share of it. Only kept entities
            // within 16 blocks plus half their width are covered.
            if (!devoted(player) || !player.isAlive() || player
                    == event.getSource().getEntity() || !LightPowers.kept(player, hurt)
                    || !near(player, hurt, DEVOTION_RANGE)) {
                continue;
            }
            // Half the damage, capped so the wielder keeps 2 health. With 10 incoming and a
            // wielder at 6 health, the share is min(5, 4) = 4. A wielder at 2 health or less pays
            // nothing.
            float share = Math.min(event.getAmount() * DEVOTION_SHARE,
                    player.getHealth() - DEVOTION_LEAST_LEFT);
            if (share <= 0) {
                continue; // too little left to pay with
            }
            // The amount is lowered only once the wielder has been hurt. The early return below
            // means only the first wielder in level.players() order who actually pays does so.
            boolean paid;
            sharing = true;
            try {
                // The finally block clears the flag even if hurting throws, so later damage is not
                // ignored forever.
                paid = player.hurt(level.damageSources().magic(), share);
            } finally {
                sharing = false;
            }
            // If the wielder's hurt is refused, for example while invulnerable, the hit is not
            // lowered and the next wielder is tried.
            if (!paid) {
                continue;
            }
            event.setAmount(event.getAmount() - share);
            Spectrum spectrum = LightPowers.lightOf(player);
            LightFx.send(level, LightFx.Kind.DRAIN, LightPowers.middle(hurt),
                    LightPowers.middle(player), spectrum, 1.0f);
            return;
        }
    }

    // -------------------------------------------------------------------
    // Ultraviolet — shroud
    // -------------------------------------------------------------------

    static final double SHROUD_RANGE = 8.0;
    static final int SHROUD_TICKS = 200;

    static boolean shroud(ServerPlayer caster, float multiplier) {
        int colour = LightPowers.lightOf(caster).hardLight();
        // With multiplier 1.5 the veil lasts 300 ticks, and the LOST marks use the same length.
        int ticks = Math.round(SHROUD_TICKS * multiplier);
        // Copied into a new list so the caster can be added, and so the mob filter below can check
        // membership.
        List<LivingEntity> kept = new ArrayList<>(keptNear(caster, SHROUD_RANGE));
        kept.add(caster);
        for (LivingEntity who : kept) {
            LightMarks.put(who, LightMarks.Kind.VANISHED, ticks, 0, colour, caster);
            LightPowers.fx(caster, LightFx.Kind.VANISH, LightPowers.middle(who),
                    Vec3.ZERO, who.getBbHeight());
        }
        // And the minds that were on them look elsewhere.
        for (Mob mob : caster.serverLevel().getEntitiesOfClass(Mob.class,
                caster.getBoundingBox().inflate(16.0),
                mob -> mob.getTarget() != null && kept.contains(mob.getTarget()))) {
            // The mark records the mob's old target as its source, so the target is read before it
            // is cleared. Mobs are gathered by a 16-block box, not a sphere.
            LightMarks.put(mob, LightMarks.Kind.LOST, ticks, 0, colour, mob.getTarget());
            mob.setTarget(null);
            // The brain memory is erased as well, because brain-driven mobs keep their attack
            // target there and not only in the target field.
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        LightPowers.sound(caster, SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, 1.0f, 0.8f);
        LightPowers.sound(caster, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0f, 0.6f);
        return true;
    }

    // -------------------------------------------------------------------
    // Gold — jubilee: pauses every mob foe near, and mends those kept near
    // -------------------------------------------------------------------

    static final double JUBILEE_RANGE = 8.0;
    static final int JUBILEE_TICKS = 120;
    static final float JUBILEE_HEAL = 4.0f;

    static boolean jubilee(ServerPlayer caster, float multiplier) {
        ServerLevel level = caster.serverLevel();
        int colour = LightPowers.lightOf(caster).hardLight();
        int struck = 0;
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                caster.getBoundingBox().inflate(JUBILEE_RANGE),
                mob -> LightAbilities.foe(caster, mob)
                        && near(caster, mob, JUBILEE_RANGE))) {
            // A pause can be refused, and refused mobs are neither counted nor shown.
            if (!LightPowers.pause(mob, Math.round(JUBILEE_TICKS * multiplier),
                    colour, caster)) {
                continue;
            }
            struck++;
            LightPowers.fx(caster, LightFx.Kind.STAR_STRIKE, LightPowers.middle(mob),
                    Vec3.ZERO, mob.getBbHeight());
        }
        // Healing is fixed at 4 and happens before the success check. Kept entities already at
        // full health still count as reached.
        List<LivingEntity> kept = keptNear(caster, JUBILEE_RANGE);
        for (LivingEntity who : kept) {
            who.heal(JUBILEE_HEAL);
        }
        // Fails only when no foe was paused and nobody kept was nearby.
        if (struck == 0 && kept.isEmpty()) {
            return false;
        }
        LightPowers.fx(caster, LightFx.Kind.RAPTURE, caster.position().add(0, 1.2, 0),
                Vec3.ZERO, 8.0f);
        LightPowers.sound(caster, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.1f);
        LightPowers.sound(caster, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.0f, 1.0f);
        return true;
    }

    // -------------------------------------------------------------------
    // Cleanup
    // -------------------------------------------------------------------

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // Both maps hold game times from the stopped server's world. Clearing them stops a later
        // server in the same process from reading those old end times.
        WARDING.clear();
        DEVOTED.clear();
    }
}
