/*
 * Turns a spent ring ability into its effect on the world, by matching the ability's string key in
 * act and calling one static method per key. Each method gets a power multiplier that scales some
 * of its numbers (damage, reach, radius, duration or lift, which one varies by ability), and
 * returns whether it took effect, often false when no target or nothing changed. Area abilities
 * gather foes with foesNear or allies through CorpsPowers.keptNear plus the wearer. Lasting
 * effects are laid as LightMarks stamped with the wearer's hard light. Visuals and sounds come
 * after the world changes, and the only state here is final tuning constants.
 */
package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The lantern abilities that act on the world around the wearer,
 * dispatched by ability key.
 */
final class LanternPowers {
    /**
     * Never instantiated; every member is static.
     */
    private LanternPowers() {
    }

    /** What a spent ability does, or {@code false} for one not written here. */
    static boolean act(ServerPlayer player, Ability ability, float power) {
        // Any key not listed falls to false. Steam Early Access gets the Ability itself instead of
        // power, because it must recognise and skip the ability that was spent.
        return switch (ability.key()) {
            case "red.napalm" -> napalm(player, power);
            case "orange.grasp" -> grasp(player, power);
            case "yellow.torment" -> torment(player, power);
            case "green.hammer" -> hammer(player, power);
            case "blue.cleanse" -> cleanse(player, power);
            case "indigo.solace" -> solace(player, power);
            case "violet.embrace" -> embrace(player, power);
            case "ultraviolet.guilt" -> guilt(player, power);
            case "gold.skyrocket" -> skyrocket(player, power);
            case "black.harvest" -> harvest(player, power);
            case "white.radiance" -> radiance(player, power);
            case "xbox.party_up" -> partyUp(player, power);
            case "playstation.trophy" -> trophy(player, power);
            case "steam.early_access" -> earlyAccess(player, ability);
            case "whatsapp.status" -> status(player, power);
            case "miku.miku_beam" -> mikuBeam(player, power);
            default -> false;
        };
    }

    /**
     * Reach is how far the gaze is traced, radius is the splash around its end; harm and corrosion
     * strength scale with power while the 100-tick duration does not, so power 1.5 gives 9 harm
     * and corrosion 3.
     */
    static final double NAPALM_REACH = 24.0;
    static final double NAPALM_RADIUS = 3.0;
    static final float NAPALM_HARM = 6.0F;
    static final float NAPALM_CORRODE = 2.0F;
    static final int NAPALM_CORRODE_TICKS = 100;

    /** Red Napalm: corrosion on the foes where the gaze lands. */
    static boolean napalm(ServerPlayer player, float power) {
        ServerLevel level = player.serverLevel();
        Vec3 where = LightAbilities.gazeEnd(player, NAPALM_REACH);
        // Read once and handed to every mark laid in the loop.
        int hard = LightPowers.lightOf(player).hardLight();
        for (LivingEntity foe : foesNear(player, where, NAPALM_RADIUS)) {
            // Corrosion is laid only when the hit actually landed and the foe survived it, so
            // immune or killed foes get no mark.
            if (foe.hurt(GLDamageTypes.corrosion(level, player), NAPALM_HARM * power) && foe.isAlive())
                LightMarks.put(foe, LightMarks.Kind.CORRODING, NAPALM_CORRODE_TICKS,
                    NAPALM_CORRODE * power, hard, player);
        }
        LightPowers.fx(player, LightFx.Kind.PLASMA_SPLASH, where, Vec3.ZERO, 2.0F);
        LightPowers.fx(player, LightFx.Kind.ERUPTION, where, Vec3.ZERO, 3.0F);
        LightPowers.sound(player, SoundEvents.FIRECHARGE_USE, 1.2F, 0.8F);
        // With a null player argument the pop is played at the impact point for every nearby
        // listener, unlike LightPowers.sound, which is keyed to the wearer.
        level.playSound(null, where.x, where.y, where.z, SoundEvents.LAVA_POP, SoundSource.PLAYERS,
            1.4F, 0.7F);
        return true;
    }

    /** Foes standing within a spell's radius of a point. */
    static List<LivingEntity> foesNear(ServerPlayer player, Vec3 where, double radius) {
        // The box query returns anything touching a cube around the point; the filter then keeps
        // only foes whose feet lie within the radius plus half their width, so a wide body counts
        // sooner. With radius 3 and width 1.4, the cut-off is 3.7 blocks.
        return player.serverLevel().getEntitiesOfClass(LivingEntity.class,
            new AABB(where, where).inflate(radius),
            e -> LightAbilities.foe(player, e)
                && e.position().distanceTo(where) <= radius + e.getBbWidth() * 0.5);
    }

    static final double GRASP_REACH = 24.0;
    static final double GRASP_AHEAD = 1.6;
    static final float GRASP_HARM = 2.0F;

    /** Orange Grasp: the thing you're looking at, pulled to just ahead of you. */
    static boolean grasp(ServerPlayer player, float power) {
        // Here power lengthens reach rather than damage, which stays at a fixed 2.
        LivingEntity target = LightPowers.looked(player, GRASP_REACH * power);
        // Refuses great or spared targets, anything riding or being ridden, and anything already
        // within 2.6 blocks.
        if (target == null || LightAbilities.great(target) || LightAbilities.spares(player, target)
            || target.isPassenger() || target.isVehicle()
            || target.distanceTo(player) < 2.6)
            return false;
        ServerLevel level = player.serverLevel();
        Vec3 ahead = CorpsPowers.level(player.getLookAngle(), player.getYRot());
        // The spot sits GRASP_AHEAD plus half the target's width in front of the wearer, so its
        // near edge lands about 1.6 blocks away; a width 0.6 target is placed 1.9 out. fit may
        // return null when nothing fits, which aborts with no harm done.
        Vec3 spot = LightAbilities.fit(level, target,
            player.position().add(ahead.scale(GRASP_AHEAD + target.getBbWidth() * 0.5)));
        if (spot == null || !LightPowers.mayTeleport(target, spot)) return false;
        // Captured before the teleport so the effect can trail from the old position to the new
        // one.
        Vec3 from = LightPowers.middle(target);
        target.teleportTo(spot.x, spot.y, spot.z);
        // Clears leftover velocity so the target stays where it was set.
        target.setDeltaMovement(Vec3.ZERO);
        target.hurt(GLDamageTypes.hardLight(level, player), GRASP_HARM);
        LightPowers.fx(player, LightFx.Kind.PLUNDER, from, LightPowers.middle(target), 0.0F);
        LightPowers.sound(player, SoundEvents.CHAIN_PLACE, 1.2F, 0.7F);
        LightPowers.sound(player, SoundEvents.ITEM_PICKUP, 1.0F, 0.6F);
        return true;
    }

    static final double TORMENT_REACH = 24.0;
    static final float TORMENT_SEARING = 2.0F;
    static final int TORMENT_TICKS = 120;

    /** Yellow Torment: the looked-at foe sears while the mark holds. Only an
     *  ordinary mob is made afraid as well. */
    static boolean torment(ServerPlayer player, float power) {
        // Reach is fixed; power scales only the duration, as round(120 × power), so power 1.25
        // gives 150 ticks.
        LivingEntity target = LightPowers.looked(player, TORMENT_REACH);
        if (target == null || !LightAbilities.foe(player, target)) return false;
        int hard = LightPowers.lightOf(player).hardLight();
        int ticks = Math.round(TORMENT_TICKS * power);
        LightMarks.put(target, LightMarks.Kind.SEARING, ticks, TORMENT_SEARING, hard, player);
        // Fear uses the same duration with zero strength and goes only to non-great mobs, so
        // players are seared but never frightened.
        if (target instanceof Mob && !LightAbilities.great(target))
            LightMarks.put(target, LightMarks.Kind.AFRAID, ticks, 0.0F, hard, player);
        LightPowers.fx(player, LightFx.Kind.CAGE_STRUCK, LightPowers.middle(target),
            Vec3.ZERO, target.getBbHeight());
        LightPowers.sound(player, SoundEvents.CHAIN_BREAK, 1.2F, 0.6F);
        LightPowers.sound(player, SoundEvents.WARDEN_HEARTBEAT, 1.0F, 1.2F);
        return true;
    }

    static final double HAMMER_REACH = 24.0;
    static final double HAMMER_RADIUS = 3.0;
    static final double HAMMER_LIFT = 0.9;
    static final float HAMMER_HARM = 10.0F;

    /** Green Hammer: a fist of light where the gaze lands. */
    static boolean hammer(ServerPlayer player, float power) {
        ServerLevel level = player.serverLevel();
        Vec3 where = LightAbilities.gazeEnd(player, HAMMER_REACH);
        // Every foe in the radius is flung upward by a fixed 0.9, whether or not the hurt call
        // landed; only damage scales with power.
        for (LivingEntity foe : foesNear(player, where, HAMMER_RADIUS)) {
            foe.hurt(GLDamageTypes.hardLight(level, player), HAMMER_HARM * power);
            LightAbilities.fling(foe, new Vec3(0.0, HAMMER_LIFT, 0.0));
        }
        LightPowers.fx(player, LightFx.Kind.CAGE_SLAM, where, Vec3.ZERO, 3.0F);
        level.playSound(null, where.x, where.y, where.z, SoundEvents.ANVIL_LAND,
            SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    static final double CLEANSE_RANGE = 12.0;

    /** Blue Cleanse: the hurt washed off of you and your corps. */
    static boolean cleanse(ServerPlayer player, float power) {
        // Power widens the range only. The result is copied into a new list so the wearer can be
        // appended and cleansed as well.
        List<LivingEntity> folk = new ArrayList<>(CorpsPowers.keptNear(player, CLEANSE_RANGE * power));
        folk.add(player);
        for (LivingEntity who : folk) {
            // Looping over a snapshot lets removeEffect alter the live effect collection without
            // disturbing the iteration; beneficial effects are kept.
            for (MobEffectInstance effect : List.copyOf(who.getActiveEffects()))
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                    who.removeEffect(effect.getEffect());
            // Clears the harmful light marks listed in HARMS and puts out fire, besides the
            // vanilla effects above.
            for (LightMarks.Kind kind : HARMS) LightMarks.clear(who, kind);
            who.clearFire();
            LightPowers.fx(player, LightFx.Kind.HOPE, LightPowers.middle(who), Vec3.ZERO, who.getBbHeight());
        }
        LightPowers.sound(player, SoundEvents.BEACON_ACTIVATE, 1.0F, 1.6F);
        LightPowers.sound(player, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 1.2F, 1.0F);
        return true;
    }

    static final double SOLACE_REACH = 24.0;
    static final float SOLACE_HEAL = 10.0F;

    /** Indigo Solace: heals the wounded thing you're looking at. */
    static boolean solace(ServerPlayer player, float power) {
        LivingEntity target = LightPowers.looked(player, SOLACE_REACH);
        // Refuses hostile creatures and anything already at full health, so the cost is not spent
        // for nothing.
        if (target == null || target instanceof Enemy || target.getHealth() >= target.getMaxHealth())
            return false;
        // Another player is healed only when allied, or when the wearer could not harm them
        // anyway.
        if (target instanceof Player other && !player.isAlliedTo(other)
            && LightPowers.canHarm(player, other))
            return false;
        target.heal(SOLACE_HEAL * power);
        LightPowers.fx(player, LightFx.Kind.HOPE, LightPowers.middle(target), Vec3.ZERO, target.getBbHeight());
        LightPowers.sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2F, 1.3F);
        return true;
    }

    static final double EMBRACE_RANGE = 12.0;
    static final float EMBRACE_MENDING = 1.5F;
    static final int EMBRACE_TICKS = 200;

    /** Violet Embrace: the mending settles on your corps too. */
    static boolean embrace(ServerPlayer player, float power) {
        int hard = LightPowers.lightOf(player).hardLight();
        // Range is fixed at 12; power lengthens the mending, as round(200 × power), while its
        // strength stays 1.5. The wearer is always included, so this succeeds even with no corps
        // nearby.
        List<LivingEntity> folk = new ArrayList<>(CorpsPowers.keptNear(player, EMBRACE_RANGE));
        folk.add(player);
        for (LivingEntity kept : folk) {
            LightMarks.put(kept, LightMarks.Kind.MENDING, Math.round(EMBRACE_TICKS * power),
                EMBRACE_MENDING, hard, player);
            LightPowers.fx(player, LightFx.Kind.HOPE, LightPowers.middle(kept), Vec3.ZERO, kept.getBbHeight());
        }
        LightPowers.sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.9F);
        LightPowers.sound(player, SoundEvents.ALLAY_AMBIENT_WITH_ITEM, 1.0F, 1.0F);
        return true;
    }

    static final double GUILT_REACH = 32.0;
    static final double GUILT_RADIUS = 6.0;

    /** Ultraviolet Guilt: the horde turns on itself where you look. */
    static boolean guilt(ServerPlayer player, float power) {
        Vec3 where = LightAbilities.gazeEnd(player, GUILT_REACH);
        List<Mob> ordinary = new ArrayList<>();
        // The search radius grows with power; only hostile, non-great mobs are kept, so players
        // and bosses are never turned.
        for (LivingEntity e : foesNear(player, where, GUILT_RADIUS * power))
            if (e instanceof Mob m && e instanceof Enemy && !LightAbilities.great(m)) ordinary.add(m);
        // A lone mob would have no one to turn on.
        if (ordinary.size() < 2) return false;   // guilt needs a crowd
        for (Mob mob : ordinary) {
            // Each mob picks its nearest other mob by squared distance, so pairs need not be
            // mutual: with mobs at 0, 1 and 3 along a line, the first two target each other and
            // the third also targets the middle one.
            Mob other = ordinary.stream().filter(o -> o != mob)
                .min(java.util.Comparator.comparingDouble(o -> o.distanceToSqr(mob))).orElse(null);
            if (other == null) continue;
            // The brain's attack memory is erased before setTarget so brain-driven mobs drop their
            // old target; recording the other as last attacker points retaliation at it too.
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            mob.setTarget(other);
            mob.setLastHurtByMob(other);
            LightPowers.fx(player, LightFx.Kind.EXPOSE, LightPowers.middle(mob), Vec3.ZERO, mob.getBbHeight());
        }
        LightPowers.sound(player, SoundEvents.ILLUSIONER_CAST_SPELL, 1.2F, 0.8F);
        return true;
    }

    static final double SKYROCKET_LIFT = 2.2;

    /** Gold Skyrocket: the way up, at the cost of half your sideways speed. */
    static boolean skyrocket(ServerPlayer player, float power) {
        if (player.isPassenger()) return false;
        // Sideways speed is halved and vertical speed is replaced, not added to. Lift grows with
        // the square root of power, so power 4 gives 4.4 rather than 8.8.
        player.setDeltaMovement(player.getDeltaMovement().multiply(0.5, 0.0, 0.5)
            .add(0.0, SKYROCKET_LIFT * Math.sqrt(power), 0.0));
        player.hasImpulse = true;
        // Setting hurtMarked makes the server send the new velocity to the player's client, which
        // otherwise drives its own motion.
        player.hurtMarked = true;
        // Reset so the launch itself never adds to fall damage.
        player.fallDistance = 0.0F;
        LightPowers.fx(player, LightFx.Kind.STARBURST, player.position(), player.position().add(0.0, 6.0, 0.0), 1.0F);
        LightPowers.fx(player, LightFx.Kind.RAPTURE, player.position().add(0.0, 0.5, 0.0), Vec3.ZERO, 3.0F);
        LightPowers.sound(player, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.4F, 0.9F);
        LightPowers.sound(player, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.0F, 1.2F);
        return true;
    }

    static final double HARVEST_RANGE = 8.0;
    static final float HARVEST_DRAIN = 4.0F;
    static final float HARVEST_SHARE = 0.5F;

    /** Black Harvest: the hurt you dealt, repaid to you as health —
     *  half of it. */
    static boolean harvest(ServerPlayer player, float power) {
        ServerLevel level = player.serverLevel();
        float dealt = 0.0F;
        for (LivingEntity foe : foesNear(player, player.position(), HARVEST_RANGE)) {
            float before = foe.getHealth();
            if (foe.hurt(GLDamageTypes.drain(level, player), HARVEST_DRAIN * power)) {
                // Counts health actually lost, floored at zero, so overkill is not repaid: a foe
                // at 3 health hit for 4 adds 3, not 4.
                dealt += Math.max(0.0F, before - Math.max(0.0F, foe.getHealth()));
                LightPowers.fx(player, LightFx.Kind.DRAIN, LightPowers.middle(foe),
                    player.getEyePosition(), 1.0F);
            }
        }
        // Returns false when no foe took damage, so the wearer is not healed.
        if (dealt <= 0.0F) return false;         // nothing in reach to take from
        // Half of the total is repaid, so 6 damage dealt heals 3.
        player.heal(dealt * HARVEST_SHARE);
        LightPowers.sound(player, SoundEvents.SOUL_ESCAPE.value(), 1.6F, 0.6F);
        LightPowers.sound(player, SoundEvents.SCULK_CATALYST_BLOOM, 1.0F, 0.8F);
        return true;
    }

    static final double RADIANCE_RANGE = 10.0;
    static final float RADIANCE_SEARING = 2.0F;
    static final float RADIANCE_HEAL = 4.0F;
    static final int RADIANCE_TICKS = 120;

    /** White Radiance: the undead seared, the living mended, around you. */
    static boolean radiance(ServerPlayer player, float power) {
        ServerLevel level = player.serverLevel();
        int hard = LightPowers.lightOf(player).hardLight();
        // Picks any undead mob in range that the wearer does not spare, without the foe check; the
        // box is inflated by the range and CorpsPowers.near applies the range test to each
        // candidate.
        for (Mob undead : level.getEntitiesOfClass(Mob.class,
            player.getBoundingBox().inflate(RADIANCE_RANGE),
            m -> m.isAlive() && m.getType().is(EntityTypeTags.UNDEAD)
                && CorpsPowers.near(player, m, RADIANCE_RANGE)
                && !LightAbilities.spares(player, m))) {
            // Searing length scales with power; strength is fixed.
            LightMarks.put(undead, LightMarks.Kind.SEARING, Math.round(RADIANCE_TICKS * power),
                RADIANCE_SEARING, hard, player);
            // Both the direct target and the brain memory are cleared so the undead stop pursuing
            // anyone.
            undead.setTarget(null);
            undead.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        List<LivingEntity> folk = new ArrayList<>(CorpsPowers.keptNear(player, RADIANCE_RANGE));
        folk.add(player);
        // The heal is a fixed 4 for the wearer and each kept ally; power does not raise it.
        for (LivingEntity kept : folk) kept.heal(RADIANCE_HEAL);
        LightPowers.fx(player, LightFx.Kind.LIFE, LightPowers.middle(player), Vec3.ZERO, 10.0F);
        LightPowers.sound(player, SoundEvents.BEACON_ACTIVATE, 1.2F, 1.3F);
        LightPowers.sound(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.4F);
        return true;
    }

    static final double PARTY_RANGE = 32.0;
    static final double PARTY_AROUND = 2.0;

    /** Xbox party: kept folk come to you, spaced evenly in a circle around you. */
    static boolean partyUp(ServerPlayer player, float power) {
        ServerLevel level = player.serverLevel();
        // Range scales with power. Only allies more than 3 blocks away are summoned; riders,
        // mounts, great entities, non-allied players and villagers are left in place.
        List<LivingEntity> folk = CorpsPowers.keptNear(player, PARTY_RANGE * power).stream()
            .filter(e -> e.distanceTo(player) > 3.0 && !e.isPassenger() && !e.isVehicle()
                && !LightAbilities.great(e)
                && !(e instanceof Player other && !player.isAlliedTo(other))
                && !(e instanceof AbstractVillager))
            .toList();
        int ring = 0;
        for (int i = 0; i < folk.size(); i++) {
            LivingEntity me = folk.get(i);
            // Slots are spaced by index over the whole list: with four allies the angles are 0,
            // 90, 180 and 270 degrees, the first landing 2 blocks toward positive z. An ally that
            // cannot be placed leaves its slot empty.
            double a = 2.0 * Math.PI * i / folk.size();
            Vec3 spot = LightAbilities.fit(level, me, player.position()
                .add(Math.sin(a) * PARTY_AROUND, 0.0, Math.cos(a) * PARTY_AROUND));
            if (spot == null || !LightPowers.mayTeleport(me, spot)) continue;
            Vec3 from = LightPowers.middle(me);
            me.teleportTo(spot.x, spot.y, spot.z);
            // Clears any fall built up before the teleport so it is not carried to the new spot.
            me.fallDistance = 0.0F;
            LightPowers.fx(player, LightFx.Kind.BLINK_IN, LightPowers.middle(me), from, me.getBbHeight());
            ring++;
        }
        // Fails only when no ally could be moved.
        if (ring == 0) return false;
        LightPowers.sound(player, SoundEvents.PLAYER_LEVELUP, 0.8F, 1.4F);
        LightPowers.sound(player, SoundEvents.ENDERMAN_TELEPORT, 1.0F, 1.3F);
        return true;
    }

    static final float TROPHY_SHIELD = 12.0F;
    static final float TROPHY_HEAL = 6.0F;

    /** PlayStation trophy: a shield of light, and the moment celebrated. */
    static boolean trophy(ServerPlayer player, float power) {
        Spectrum light = LightPowers.lightOf(player);
        // The shield lasts a fixed 600 ticks and its strength is 12 × power; the 6-point heal does
        // not scale.
        LightMarks.put(player, LightMarks.Kind.SHIELD, 600, TROPHY_SHIELD * power,
            light.hardLight(), player);
        player.heal(TROPHY_HEAL);
        LightPowers.fx(player, LightFx.Kind.RESOLVE, LightPowers.middle(player), Vec3.ZERO,
            player.getBbHeight());
        LightPowers.sound(player, SoundEvents.PLAYER_LEVELUP, 1.0F, 1.1F);
        LightPowers.sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0F, 1.2F);
        return true;
    }

    /** Steam Early Access: every other cooldown on the ring is readied now. */
    static boolean earlyAccess(ServerPlayer player, Ability used) {
        RingState state = RingService.worn(player);
        // No worn ring means there are no cooldowns to clear.
        if (state == null) return false;
        long now = player.level().getGameTime();
        int cleared = 0;
        // Walks every ability on every band of the ring, not just the band of the used one.
        for (Spectrum light : LightPowers.bands(state))
            for (Ability ability : Abilities.of(light)) {
                if (ability.equals(used) || ability.ultimate()) continue; // ultimates are left alone
                // Only abilities still cooling down are touched, and each is made ready at the
                // current tick.
                if (state.readyAt(ability.readyKey()) > now) {
                    state.setReadyAt(ability.readyKey(), now, now);
                    cleared++;
                }
            }
        // Returns false when nothing was cooling, so no sync or effect is sent.
        if (cleared == 0) return false;
        // The new ready times are sent to the client only after the loop has finished all its
        // changes.
        RingService.sync(player, state);
        LightPowers.fx(player, LightFx.Kind.RAPTURE, player.position().add(0.0, 1.2, 0.0), Vec3.ZERO, 3.0F);
        LightPowers.sound(player, SoundEvents.NOTE_BLOCK_PLING.value(), 1.2F, 1.4F);
        LightPowers.sound(player, SoundEvents.VILLAGER_CELEBRATE, 1.0F, 1.1F);
        return true;
    }

    static final double STATUS_RANGE = 16.0;
    static final int STATUS_TICKS = 400;

    /** WhatsApp status: a rapture mark on you and your corps nearby. */
    static boolean status(ServerPlayer player, float power) {
        int hard = LightPowers.lightOf(player).hardLight();
        // Range is fixed at 16; power lengthens the mark, as round(400 × power), so power 0.5
        // gives 200 ticks. The mark carries zero strength and always includes the wearer.
        List<LivingEntity> folk = new ArrayList<>(CorpsPowers.keptNear(player, STATUS_RANGE));
        folk.add(player);
        for (LivingEntity who : folk)
            LightMarks.put(who, LightMarks.Kind.RAPTURE, Math.round(STATUS_TICKS * power), 0.0F, hard, player);
        LightPowers.fx(player, LightFx.Kind.RAPTURE, player.position().add(0.0, 1.2, 0.0), Vec3.ZERO, 16.0F);
        LightPowers.sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2F, 1.6F);
        return true;
    }

    static final double BEAM_REACH = 32.0;
    static final double BEAM_WIDTH = 1.0;
    static final float BEAM_HARM = 10.0F;

    /** Miku Beam: a line of light from your eye, hurting every foe along it. */
    static boolean mikuBeam(ServerPlayer player, float power) {
        ServerLevel level = player.serverLevel();
        // The beam runs from the eye to where the gaze ends within 32 blocks.
        Vec3 from = player.getEyePosition(), to = LightAbilities.gazeEnd(player, BEAM_REACH);
        // along returns the entities near the segment within the beam width; each foe among them
        // takes 10 × power.
        for (LivingEntity in : LightAbilities.along(player, from, to, BEAM_WIDTH))
            if (LightAbilities.foe(player, in))
                in.hurt(GLDamageTypes.hardLight(level, player), BEAM_HARM * power);
        // The visual starts at the wearer's fist rather than the eye, so it reads as fired from
        // the hand.
        LightPowers.fx(player, LightFx.Kind.PURGE, RingHands.fist(player), to, 1.0F);
        LightPowers.sound(player, SoundEvents.NOTE_BLOCK_BELL.value(), 1.4F, 1.6F);
        LightPowers.sound(player, SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.8F);
        return true;
    }

    /** Every mark that harms, cleared by Cleanse. */
    static final java.util.Set<LightMarks.Kind> HARMS = java.util.Set.of(
        LightMarks.Kind.CORRODING, LightMarks.Kind.SEARING, LightMarks.Kind.SCORCHED,
        LightMarks.Kind.KINDLED, LightMarks.Kind.AFRAID, LightMarks.Kind.EXPOSED);
}
