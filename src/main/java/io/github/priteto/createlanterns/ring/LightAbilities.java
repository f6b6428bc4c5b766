package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.GlowLichenBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.MossBlock;
import net.minecraft.world.level.block.NetherrackBlock;
import net.minecraft.world.level.block.NyliumBlock;
import net.minecraft.world.level.block.RootedDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "createlanterns")
public final class LightAbilities {

    // ---- Tuning --------------------------------------------------------------------------------------------------

    /** The Green Fist: an instant strike down a line. */
    static final double FIST_REACH = 16.0;
    static final double FIST_WIDTH = 2.0;
    static final double FIST_THROW = 1.6;
    static final double FIST_LIFT = 0.45;
    static final float FIST_HARM = 12.0F;

    static final double CAGE_REACH = 24.0;
    static final double CAGE_RADIUS = 3.0;
    /** How near a foe must stand to be found "beside" when none is looked at directly. */
    static final double CAGE_AIM_WIDTH = 1.5;
    static final int CAGE_TICKS = 120;

    static final double ERUPTION_RANGE = 6.0;
    static final double ERUPTION_THROW = 1.1;
    static final double ERUPTION_LIFT = 0.45;
    static final float ERUPTION_HARM = 7.0F;
    static final float ERUPTION_CORRODE_DAMAGE = 1.5F;
    static final int ERUPTION_CORRODE_TICKS = 80;

    static final double PLUNDER_REACH = 24.0;
    static final float PLUNDER_HARM = 4.0F;

    static final double SANCTUARY_RADIUS = 6.0;
    static final int SANCTUARY_TICKS = 240;

    static final double EXCHANGE_REACH = 32.0;

    static final double ENTHRALL_REACH = 24.0;
    static final int ENTHRALL_TICKS = 400;

    static final double EXPOSE_REACH = 32.0;
    static final int EXPOSE_TICKS = 240;
    /** Added to the exposed mark's strength per unit of power strength. */
    static final float EXPOSED = 0.5F;

    static final double STAR_REACH = 32.0;
    static final double STAR_SPREAD = 8.0;
    static final int STARS = 5;
    static final int STAR_FLIGHT_TICKS = 8;
    static final float STAR_HARM = 6.0F;

    static final int RISEN = 3;
    static final int RISEN_TICKS = 600;
    static final double RISEN_AHEAD = 2.5;

    static final double REAP_REACH = 12.0;
    /** At or below this fraction of their greatest health, scaled by strength, Reap takes a foe outright. */
    static final float REAP_HEALTH_THRESHOLD = 0.3F;
    static final float REAP_HARM = 10.0F;
    static final float REAP_HEAL = 4.0F;

    static final double NIGHT_RADIUS = 24.0;
    static final double DAY_RADIUS = 24.0;
    static final int NIGHT_TICKS = 300;
    static final int DAY_TICKS = 300;

    static final double PURGE_REACH = 32.0;
    static final double PURGE_WIDTH = 1.0;
    static final float PURGE_HARM = 8.0F;
    static final float PURGE_UNDEAD_DAMAGE = 16.0F;
    static final float PURGE_SEARING = 1.5F;
    static final float PURGE_HEAL = 4.0F;
    static final int PURGE_SEARING_TICKS = 80;

    static final int BLOOM_RANGE = 8;
    static final int MAX_BLOOM_BLOCKS = 160;
    static final int BLOOM_LOVE_TICKS = 600;
    static final float BLOOM_HEAL = 4.0F;

    /** On a mob, marks that it was plundered and drops no experience. */
    static final String PLUNDERED_TAG = "createlanterns:plundered";

    private LightAbilities() {
    }

    // ---- Acting -------------------------------------------------------------------------------------------------

    /**
     * Casts the ability the bearer has chosen, and reports whether it took.
     */
    static boolean act(ServerPlayer player, RingState state, Ability ability, float strength) {
        // Keys not listed here fall through to CorpsPowers.
        return switch (ability.key()) {
            case "red.eruption" -> eruption(player, strength);
            case "orange.plunder" -> plunder(player, strength);
            case "orange.hoard" -> Hoard.hoard(player, strength);
            case "yellow.cage" -> cage(player, strength);
            case "green.fist" -> fist(player, strength);
            case "blue.sanctuary" -> sanctuary(player, strength);
            case "indigo.exchange" -> exchange(player, strength);
            case "violet.enthrall" -> enthrall(player, strength);
            case "ultraviolet.expose" -> expose(player, strength);
            case "gold.starburst" -> starburst(player, strength);
            case "black.rise" -> rise(player, strength);
            case "black.reap" -> reap(player, strength);
            case "black.night" -> night(player, strength);
            case "white.purge" -> purge(player, strength);
            case "white.bloom" -> bloom(player, strength);
            case "white.day" -> day(player, strength);
            default -> CorpsPowers.act(player, ability, strength);
        };
    }

    // ---- What hostility means -----------------------------------------------------------------------------------

    /**
     * Whether a given entity is one of the bearer's foes: alive, and meaning the bearer harm.
     */
    static boolean foe(ServerPlayer player, LivingEntity target) {
        return target.isAlive() && meant(player, target);
    }

    /**
     * Whether a living thing means the bearer harm: a hostile creature, a player they may harm, or a mob targeting
     * the bearer or one they keep.
     */
    static boolean meant(ServerPlayer player, LivingEntity target) {
        // The bearer, spectators and the bearer's sworn are never foes.
        if (target == player || target.isSpectator() || Sworn.to(target, player)) return false;
        // A tame animal is never a foe, even when it targets the bearer.
        if (target instanceof TamableAnimal pet && pet.isTame()) return false;

        if (target instanceof Player other) {
            return LightPowers.canHarm(player, other);
        }
        if (target instanceof Enemy) return true;
        // Any other mob counts only while it targets the bearer or something the bearer keeps.
        return target instanceof Mob mob && mob.getTarget() != null
                && (mob.getTarget() == player || LightPowers.kept(player, mob.getTarget()));
    }

    /**
     * Whether the bearer's powers pass over a living thing: the bearer, their sworn, players they may not harm, or
     * anything they keep.
     */
    static boolean spares(ServerPlayer player, LivingEntity target) {
        // This is not the inverse of meant. Neutral creatures, tame animals of others and
        // spectators are not spared, so line strikes still hit them.
        if (target == player || Sworn.to(target, player)) return true;
        if (target instanceof Player other) return !LightPowers.canHarm(player, other);
        return LightPowers.kept(player, target);
    }

    /** The great things that no single light's hand can quite hold: the Wither, the Ender Dragon and the Warden. */
    static boolean great(Entity target) {
        return target instanceof WitherBoss
                || target instanceof EnderDragon
                || target instanceof Warden;
    }

    // ---- Matter -------------------------------------------------------------------------------------------------

    /**
     * Living things whose middle lies within {@code width} (plus half their girth) of the line from {@code from} to
     * {@code to}, nearest first.
     */
    static List<LivingEntity> along(ServerPlayer player, Vec3 from, Vec3 to, double width) {
        // This is a coarse box around the segment; the exact distance test follows. The extra
        // block of margin lets a wide body whose middle lies just outside still be tested.
        AABB box = new AABB(from, to).inflate(width + 1.0);
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity target : player.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
                candidate -> candidate != player && candidate.isAlive())) {
            // For example, with width 2 a zombie of girth 0.6 is struck when its middle is within
            // 2.3 of the line.
            if (distance(LightPowers.middle(target), from, to) <= width + target.getBbWidth() * 0.5) {
                hit.add(target);
            }
        }
        // Order is by distance from the start point, not from the line.
        hit.sort(Comparator.comparingDouble(target -> target.distanceToSqr(from)));
        return hit;
    }

    /** The distance from a point to the segment between {@code from} and {@code to}. */
    static double distance(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 along = to.subtract(from);
        double length = along.lengthSqr();
        // A segment of near-zero length is treated as its start point, avoiding a divide by zero.
        // Clamping t makes points beyond either end measure to that end.
        double t = length < 1.0e-9 ? 0.0
                : Math.clamp(point.subtract(from).dot(along) / length, 0.0, 1.0);
        return point.distanceTo(from.add(along.scale(t)));
    }

    /** Adds a push to a living thing's motion, lessened by its knockback resistance. */
    static void fling(LivingEntity target, Vec3 push) {
        // A resistance of 1 cancels the push entirely, and 0.5 halves it.
        double resist = Math.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.0 - resist)));
        // Both flags mark the motion as changed, so the new velocity reaches clients.
        target.hasImpulse = true;
        target.hurtMarked = true;
    }

    /**
     * Where the bearer's gaze lands within reach: the first block it meets, or the full reach into open air.
     */
    static Vec3 gazeEnd(ServerPlayer player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss means open air, so the line runs the full reach.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /** The nearest foe within {@code near} of the gaze line, up to the reach — or null. */
    @Nullable
    static LivingEntity beside(ServerPlayer player, double reach, double near) {
        for (LivingEntity target : along(player, player.getEyePosition(), gazeEnd(player, reach), near)) {
            if (foe(player, target)) return target;
        }
        return null;
    }

    /**
     * The ground spot the bearer is looking at, nudged onto the top of the block under the gaze — or null.
     */
    @Nullable
    static Vec3 findGazedGround(ServerPlayer player, double reach) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, eye.add(player.getLookAngle().scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Null when no block lies within reach.
        if (hit.getType() != HitResult.Type.BLOCK) return null;

        // When the hit face is not a top face, the spot steps out of that face and down one, onto
        // the block below the open space beside it.
        BlockPos on = hit.getDirection() == Direction.UP
                ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection()).below();
        // The spot keeps the hit's x and z but sits on the top of on. For example, a top hit on
        // block (10,64,5) at x 10.3, z 5.8 gives (10.3, 65, 5.8).
        return Vec3.atBottomCenterOf(on.above())
                .add(hit.getLocation().x - (on.getX() + 0.5), 0.0, hit.getLocation().z - (on.getZ() + 0.5));
    }

    // ---- Red ----------------------------------------------------------------------------------------------------

    static boolean eruption(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        int light = LightPowers.lightOf(player).hardLight();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(ERUPTION_RANGE),
                candidate -> foe(player, candidate)
                        && candidate.distanceTo(player) <= ERUPTION_RANGE + candidate.getBbWidth() * 0.5)) {
            // Corrosion goes on only when the blow landed and the foe survived it.
            if (target.hurt(GLDamageTypes.corrosion(level, player), ERUPTION_HARM * strength) && target.isAlive()) {
                LightMarks.put(target, LightMarks.Kind.CORRODING, ERUPTION_CORRODE_TICKS,
                        ERUPTION_CORRODE_DAMAGE * strength, light, player);
            }
            // The push is horizontal and away from the bearer, plus a fixed lift.
            Vec3 away = target.position().subtract(player.position()).multiply(1, 0, 1);
            // A foe standing on the bearer's spot is pushed along the bearer's horizontal look
            // instead.
            if (away.lengthSqr() < 1.0e-6) away = player.getLookAngle().multiply(1, 0, 1);
            fling(target, away.normalize().scale(ERUPTION_THROW).add(0, ERUPTION_LIFT, 0));
        }
        LightPowers.fx(player, LightFx.Kind.ERUPTION, player.position(), Vec3.ZERO, (float) ERUPTION_RANGE);
        LightPowers.sound(player, SoundEvents.FIRECHARGE_USE, 1.4F, 0.55F);
        LightPowers.sound(player, SoundEvents.RAVAGER_ROAR, 0.7F, 1.3F);
        return true;
    }

    // ---- Orange -------------------------------------------------------------------------------------------------

    /**
     * Plunder: strips the gazed mob of everything it carries, dropping it at the bearer's feet, and pays the bearer
     * its experience at once. Great things, the bearer's company, risen dead and a mob already plundered are spared.
     */
    static boolean plunder(ServerPlayer player, float strength) {
        LivingEntity target = LightPowers.looked(player, PLUNDER_REACH);
        // A refusal here leaves the mob and its gear untouched.
        if (!(target instanceof Mob mob) || great(mob) || spares(player, mob)
                || mob.getTags().contains("createlanterns:risen")
                || mob.getPersistentData().getBoolean(PLUNDERED_TAG)) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        Vec3 to = player.position().add(0.0, 0.4, 0.0);

        // Worth is read before the gear is stripped and the blow lands. For example, a reward of 5
        // at strength 1.5 rounds to 8.
        int worth = Math.round(mob.getExperienceReward(level, player) * strength);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack held = mob.getItemBySlot(slot);
            if (held.isEmpty()) continue;
            mob.setItemSlot(slot, ItemStack.EMPTY);
            // The dropped stack is a copy of the stack just taken from the slot, and it lands
            // motionless at the bearer's feet.
            ItemEntity item = new ItemEntity(level, to.x, to.y, to.z, held.copy());
            item.setDeltaMovement(Vec3.ZERO);
            level.addFreshEntity(item);
            // One trail is drawn per item taken; the last call below draws a closing one with size
            // 0.
            LightPowers.fx(player, LightFx.Kind.PLUNDER, LightPowers.middle(mob), to.add(0, 0.6, 0), 1.0F);
        }
        // A worth of zero awards no orb.
        if (worth > 0) ExperienceOrb.award(level, to, worth);

        // The flag is set before the blow. If the blow kills the mob, onExperience then already
        // sees it and drops no experience.
        mob.getPersistentData().putBoolean(PLUNDERED_TAG, true);
        mob.hurt(GLDamageTypes.hardLight(level, player), PLUNDER_HARM * strength);

        LightPowers.fx(player, LightFx.Kind.PLUNDER, LightPowers.middle(mob), to.add(0, 0.6, 0), 0.0F);
        LightPowers.sound(player, SoundEvents.ARMOR_EQUIP_GOLD.value(), 1.2F, 0.7F);
        LightPowers.sound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8F, 0.6F);
        return true;
    }

    /**
     * A creature that was plundered drops no experience when it dies; the bearer already took it.
     */
    @SubscribeEvent
    static void onExperience(LivingExperienceDropEvent event) {
        if (event.getEntity().getPersistentData().getBoolean(PLUNDERED_TAG)) {
            event.setDroppedExperience(0);
        }
    }

    // ---- Yellow -------------------------------------------------------------------------------------------------

    static boolean cage(ServerPlayer player, float strength) {
        // A foe looked at or beside the gaze is caged where it stands; with none, the cage goes on the gazed ground.
        LivingEntity held = LightPowers.looked(player, CAGE_REACH);
        // The fallbacks run in order: the foe looked at, then the nearest foe near the gaze, then
        // the ground.
        if (held == null) held = beside(player, CAGE_REACH, CAGE_AIM_WIDTH);
        Vec3 at = held != null ? held.position() : findGazedGround(player, CAGE_REACH);
        // Fails only when nothing is looked at, no foe is near the gaze and no block is within
        // reach.
        if (at == null) return false;

        Spectrum light = LightPowers.lightOf(player);
        // Duration scales with strength. For example, strength 1.5 gives 180 ticks.
        LightZone.open(player, LightZone.Kind.CAGE, at, CAGE_RADIUS, Math.round(CAGE_TICKS * strength),
                light, strength);
        LightPowers.fx(player, LightFx.Kind.CAGE_SLAM, at, Vec3.ZERO, (float) CAGE_RADIUS);
        player.level().playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8F, 1.4F);
        player.level().playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.4F, 0.5F);
        return true;
    }

    // ---- Green --------------------------------------------------------------------------------------------------

    /**
     * The Willpower Fist: a line from the bearer's fist along the gaze, striking at once every living thing in the
     * path that is not spared and throwing it onward.
     */
    static boolean fist(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = gazeEnd(player, FIST_REACH);
        for (LivingEntity target : along(player, eye, end, FIST_WIDTH)) {
            if (spares(player, target)) continue; // the bearer's company is not struck
            target.hurt(GLDamageTypes.hardLight(level, player), FIST_HARM * strength);
            // Everything struck is thrown along the gaze, not away from the bearer.
            fling(target, look.scale(FIST_THROW).add(0, FIST_LIFT, 0));
        }

        LightPowers.fx(player, LightFx.Kind.FIST, RingHands.fist(player), end, 1.0F);
        LightPowers.sound(player, GLSounds.GRIP_HURL.get(), 1.2F, 0.8F);
        level.playSound(null, end.x, end.y, end.z, GLSounds.GRIP_IMPACT.get(), SoundSource.PLAYERS, 1.2F, 0.7F);
        return true;
    }

    // ---- Blue ---------------------------------------------------------------------------------------------------

    /** Sanctuary: opens a sanctuary zone about the bearer. */
    static boolean sanctuary(ServerPlayer player, float strength) {
        Spectrum light = LightPowers.lightOf(player);
        LightZone.open(player, LightZone.Kind.SANCTUARY, player.position(), SANCTUARY_RADIUS,
                Math.round(SANCTUARY_TICKS * strength), light, strength);
        LightPowers.sound(player, SoundEvents.BEACON_ACTIVATE, 1.2F, 1.2F);
        LightPowers.sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.8F);
        return true;
    }

    // ---- Indigo -------------------------------------------------------------------------------------------------

    static boolean exchange(ServerPlayer player, float strength) {
        // Reach scales with strength. For example, strength 0.5 gives 16 blocks.
        LivingEntity target = LightPowers.looked(player, EXCHANGE_REACH * strength);
        if (target == null || great(target)) return false;
        if (target instanceof Player other && !LightPowers.canHarm(player, other)) return false;
        // Anything riding or ridden is refused on either side.
        if (target.isPassenger() || target.isVehicle() || player.isPassenger() || player.isVehicle()) return false;

        ServerLevel level = player.serverLevel();
        Vec3 forThem = fit(level, target, player.position());
        Vec3 forBearer = fit(level, player, target.position());
        // Each must fit at the other's spot, up to two blocks higher; if either has no room,
        // nobody moves.
        if (forThem == null || forBearer == null) return false;
        if (!LightPowers.mayTeleport(player, forBearer) || !LightPowers.mayTeleport(target, forThem)) return false;

        // The middles are taken before either move, so the trails can be drawn from the old
        // places.
        Vec3 from = LightPowers.middle(player);
        Vec3 to = LightPowers.middle(target);

        LightPowers.fx(player, LightFx.Kind.BLINK_OUT, from, Vec3.ZERO, player.getBbHeight());
        // A player target is moved with its level and its own facing.
        if (target instanceof ServerPlayer serverTarget) {
            serverTarget.teleportTo(level, forThem.x, forThem.y, forThem.z, serverTarget.getYRot(),
                    serverTarget.getXRot());
        } else {
            target.teleportTo(forThem.x, forThem.y, forThem.z);
        }
        // Motion and fall distance are cleared, so the swap carries no momentum or fall damage.
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
        player.teleportTo(forBearer.x, forBearer.y, forBearer.z);
        player.resetFallDistance();
        LightPowers.fx(player, LightFx.Kind.EXCHANGE, LightPowers.middle(player), from, player.getBbHeight());
        LightPowers.fx(player, LightFx.Kind.EXCHANGE, LightPowers.middle(target), to, target.getBbHeight());
        LightPowers.sound(player, SoundEvents.ENDERMAN_TELEPORT, 0.9F, 1.4F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.9F, 1.0F);
        return true;
    }

    /**
     * The first spot at {@code at} or up to two blocks above it where the {@code entity} fits without collision,
     * or null when none does.
     */
    @Nullable
    static Vec3 fit(ServerLevel level, Entity entity, Vec3 at) {
        // Tries offsets of 0, 1 and 2 blocks up; the lowest one that fits wins.
        for (int up = 0; up <= 2; up++) {
            Vec3 candidate = at.add(0, up, 0);
            if (level.noCollision(entity,
                    entity.getDimensions(entity.getPose()).makeBoundingBox(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    // ---- Violet -------------------------------------------------------------------------------------------------

    static boolean enthrall(ServerPlayer player, float strength) {
        LivingEntity target = LightPowers.looked(player, ENTHRALL_REACH);
        if (!(target instanceof Mob mob) || !Sworn.canSwear(mob, player)) return false;
        Sworn.swear(mob, player, Math.round(ENTHRALL_TICKS * strength),
                LightPowers.lightOf(player).hardLight());
        LightPowers.fx(player, LightFx.Kind.ENTHRALL, LightPowers.middle(mob), player.getEyePosition(), mob.getBbHeight());
        LightPowers.sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1.3F, 1.5F);
        LightPowers.sound(player, SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 0.8F);
        return true;
    }

    // ---- Ultraviolet --------------------------------------------------------------------------------------------

    static boolean expose(ServerPlayer player, float strength) {
        LivingEntity target = LightPowers.looked(player, EXPOSE_REACH);
        if (target == null) return false;
        if (target instanceof Player other && !LightPowers.canHarm(player, other)) return false;

        // Any vanishing is undone before the mark goes on.
        LightMarks.clear(target, LightMarks.Kind.VANISHED);
        // Invisibility is also cleared directly, alongside the vanishing mark.
        target.setInvisible(false);
        // Mark strength is 1 plus half the power strength. For example, strength 2 gives 2.0.
        LightMarks.put(target, LightMarks.Kind.EXPOSED, EXPOSE_TICKS, 1.0F + EXPOSED * strength,
                LightPowers.lightOf(player).hardLight(), player);
        LightPowers.fx(player, LightFx.Kind.EXPOSE, LightPowers.middle(target), player.getEyePosition(), target.getBbHeight());
        LightPowers.sound(player, SoundEvents.ILLUSIONER_CAST_SPELL, 1.2F, 0.8F);
        return true;
    }

    // ---- Gold ---------------------------------------------------------------------------------------------------

    /** Starburst: stars from the bearer's fist at up to five foes nearest the aimed point, each striking on arrival. */
    static boolean starburst(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        Vec3 aim = RingHands.aimed(player, STAR_REACH);
        List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(aim, aim).inflate(STAR_SPREAD),
                        candidate -> foe(player, candidate) && candidate.distanceToSqr(aim) <= STAR_SPREAD * STAR_SPREAD)
                .stream()
                .sorted(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(aim)))
                .limit(STARS)
                .toList();
        if (foes.isEmpty()) return false;

        Vec3 fist = RingHands.fist(player);
        Spectrum light = LightPowers.lightOf(player);
        for (int i = 0; i < foes.size(); i++) {
            LivingEntity foe = foes.get(i);
            // Each star lands two ticks after the one before. Five stars land at ticks 8, 10, 12,
            // 14 and 16.
            int flight = STAR_FLIGHT_TICKS + 2 * i;
            LightFx.send(level, LightFx.Kind.STARBURST, fist, LightPowers.middle(foe),
                    light.hardLight(), flight, light.dark(), 96, player);
            later(level, flight, () -> {
                // The foe may have died or changed level during the star's flight; then the strike
                // is dropped.
                if (!foe.isAlive() || foe.level() != level) return;
                foe.hurt(GLDamageTypes.hardLight(level, player), STAR_HARM * strength);
                LightFx.send(level, LightFx.Kind.STAR_STRIKE, LightPowers.middle(foe), Vec3.ZERO,
                        light, foe.getBbHeight());
                level.playSound(null, foe.getX(), foe.getY(), foe.getZ(),
                        SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.0F, 1.2F);
            });
        }
        LightPowers.sound(player, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.2F, 1.3F);
        return true;
    }

    // ---- Black --------------------------------------------------------------------------------------------------

    /** Rise: raises up to three zombies sworn to the bearer, in an arc ahead of them. */
    static boolean rise(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        Spectrum light = LightPowers.lightOf(player);
        int risen = 0;
        // Converts yaw from degrees to radians.
        float yaw = player.getYRot() * 0.017453292F;
        for (int i = 0; i < RISEN; i++) {
            // The three spots sit at -0.9, 0 and +0.9 radians about the facing.
            double a = yaw + (i - 1.0) * 0.9;
            // This is the forward direction for that yaw. For example, yaw 0 places the middle
            // spot 2.5 blocks toward +z.
            Vec3 spot = player.position().add(-Math.sin(a) * RISEN_AHEAD, 0, Math.cos(a) * RISEN_AHEAD);
            if (raise(level, player, spot, Math.round(RISEN_TICKS * strength), light) != null) risen++;
        }
        // Failure only when no zombie found footing.
        if (risen == 0) return false;
        LightPowers.sound(player, SoundEvents.SCULK_CATALYST_BLOOM, 1.4F, 0.6F);
        LightPowers.sound(player, SoundEvents.ZOMBIE_AMBIENT, 1.0F, 0.6F);
        return true;
    }

    /** Raises one zombie under the bearer's rule, standing it wherever the land allows. */
    @Nullable
    static Zombie raise(ServerLevel level, ServerPlayer player, Vec3 at, int ticks, Spectrum light) {
        Zombie dead = EntityType.ZOMBIE.create(level);
        // A zombie with no footing is never added to the level.
        if (dead == null || !stand(level, dead, at, player.getYRot())) return null;
        Sworn.risen(dead);
        level.addFreshEntity(dead);
        Sworn.construct(dead, player, ticks, light.hardLight());
        LightFx.send(level, LightFx.Kind.RISE, dead.position(), Vec3.ZERO, light.hardLight(), dead.getBbHeight(),
                light.dark(), 96, player);
        return dead;
    }

    /** Finds footing for a mob near {@code at}, from two blocks above to three below, and moves it there. */
    static boolean stand(ServerLevel level, Mob mob, Vec3 at, float yaw) {
        BlockPos ground = BlockPos.containing(at);
        // Higher footing is tried first, from two above down to three below.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos feet = ground.offset(0, dy, 0);
            if (level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) {
                // The mob is moved before the collision test; when all tries fail, it is left at
                // the last one.
                mob.moveTo(at.x, feet.getY(), at.z, yaw, 0.0F);
                if (level.noCollision(mob)) return true;
            }
        }
        return false;
    }

    /** Reap: drains the gazed foe and heals the bearer; a weakened foe that is not a great thing is taken outright,
     *  for twice the healing. */
    static boolean reap(ServerPlayer player, float strength) {
        LivingEntity target = LightPowers.looked(player, REAP_REACH);
        if (target == null || (target instanceof Player other && !LightPowers.canHarm(player, other))) return false;
        if (Sworn.to(target, player)) return false;

        ServerLevel level = player.serverLevel();

        // The weak are taken outright; great things never are.
        boolean whole = !great(target)
                && target.getHealth() <= target.getMaxHealth() * Math.min(0.6F, REAP_HEALTH_THRESHOLD * strength);
        // A whole blow exceeds the foe's health plus absorption by 1000, so it outruns what the
        // foe has left.
        float harm = whole ? target.getHealth() + target.getAbsorptionAmount() + 1000.0F : REAP_HARM * strength;
        // If the hurt is refused, the bearer is not healed and the cast reports failure.
        if (!target.hurt(GLDamageTypes.drain(level, player), harm)) return false;

        // The base heal of 4 times strength is doubled when the foe is taken outright.
        player.heal(REAP_HEAL * strength * (whole ? 2.0F : 1.0F));
        LightPowers.fx(player, LightFx.Kind.REAP, LightPowers.middle(target),
                player.getEyePosition().add(0, -0.4, 0), whole ? 1.0F : 0.0F);
        LightPowers.sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.5F);
        // The soul leaving, as Reap takes it.
        LightPowers.sound(player, SoundEvents.SOUL_ESCAPE.value(), 1.6F, whole ? 0.5F : 0.8F);
        return true;
    }

    /** Night: night falls in a wide zone about the bearer. */
    static boolean night(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        Spectrum light = LightPowers.lightOf(player);
        LightFx.send(level, LightFx.Kind.NIGHT_FALLS, player.position(), Vec3.ZERO, light.hardLight(),
                (float) NIGHT_RADIUS, light.dark(), 120, player);
        // Night's duration is fixed and does not scale with strength.
        LightZone.open(player, LightZone.Kind.NIGHT, player.position(), NIGHT_RADIUS,
                NIGHT_TICKS, light, strength);
        far(player, SoundEvents.WITHER_SPAWN, 1.0F, 0.6F);
        far(player, SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.6F, 0.5F);
        return true;
    }

    // ---- White --------------------------------------------------------------------------------------------------

    /** Purge: a searing line along the gaze that burns the undead hardest, harms foes and heals the kept. */
    static boolean purge(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = gazeEnd(player, PURGE_REACH);
        int light = LightPowers.lightOf(player).hardLight();
        for (LivingEntity target : along(player, eye, end, PURGE_WIDTH)) {
            // Unspared undead take the undead blow instead of PURGE_HARM. Spared undead fall
            // through to the later checks and may be healed.
            if (target.getType().is(EntityTypeTags.UNDEAD) && !spares(player, target)) {
                target.hurt(GLDamageTypes.searing(level, player), PURGE_UNDEAD_DAMAGE * strength);
                if (target.isAlive()) {
                    LightMarks.put(target, LightMarks.Kind.SEARING, PURGE_SEARING_TICKS,
                            PURGE_SEARING * strength, light, player);
                }
            } else if (foe(player, target)) {
                target.hurt(GLDamageTypes.searing(level, player), PURGE_HARM * strength);
            } else if (LightPowers.kept(player, target)) {
                target.heal(PURGE_HEAL * strength);
            }
        }
        LightPowers.fx(player, LightFx.Kind.PURGE, RingHands.fist(player), end, 1.0F);
        LightPowers.sound(player, SoundEvents.BEACON_ACTIVATE, 1.3F, 2.0F);
        LightPowers.sound(player, SoundEvents.TRIDENT_THROW.value(), 1.0F, 0.7F);
        return true;
    }

    /** Bloom: a fast, wide growth of plant life about the bearer's feet, and a reason for animals to linger. */
    static boolean bloom(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        // Range is at least 1. For example, strength 0.5 gives 4.
        int range = Math.max(1, Math.round(BLOOM_RANGE * strength));
        BlockPos feet = player.blockPosition();
        Spectrum light = LightPowers.lightOf(player);
        int grown = 0;
        // The box spans two below to three above the feet, but the distance check below is
        // spherical about the feet, so it covers corners and height alike.
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-range, -2, -range),
                feet.offset(range, 3, range))) {
            // The cap counts only blocks that took bone meal.
            if (grown >= MAX_BLOOM_BLOCKS) break;
            if (pos.distSqr(feet) > (double) range * range) continue;
            if (!canBloom(level.getBlockState(pos))) continue;

            // Bone meal is applied twice per block; only the first few blocks that take it show a sprout.
            BlockPos at = pos.immutable();
            boolean took = false;
            for (int i = 0; i < 2; i++) {
                took |= BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), level, at, player);
            }
            // grown counts only blocks that took, and only the first 24 of them show a sprout.
            if (took && grown++ < 24) {
                LightFx.send(level, LightFx.Kind.SPROUT, Vec3.atBottomCenterOf(at), Vec3.ZERO, light, 1.0F);
            }
        }
        for (Animal animal : level.getEntitiesOfClass(Animal.class,
                player.getBoundingBox().inflate(range), LivingEntity::isAlive)) {
            animal.heal(BLOOM_HEAL * strength);
            // Babies and animals that cannot fall in love are healed only.
            if (!animal.isBaby() && animal.canFallInLove()) {
                animal.setInLoveTime(BLOOM_LOVE_TICKS);
                LightFx.send(level, LightFx.Kind.SPROUT, animal.position().add(0, animal.getBbHeight(), 0),
                        Vec3.ZERO, light, 1.0F);
            }
        }
        LightPowers.fx(player, LightFx.Kind.BLOOM, player.position(), Vec3.ZERO, range);
        LightPowers.sound(player, SoundEvents.BONE_MEAL_USE, 1.4F, 0.8F);
        LightPowers.sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.6F);
        return true;
    }

    /** Bonemealable blocks Bloom may grow — not grass, nylium, moss, netherrack, rooted dirt or glow lichen. */
    static boolean canBloom(BlockState state) {
        return state.getBlock() instanceof BonemealableBlock
                && !(state.getBlock() instanceof GrassBlock)
                && !(state.getBlock() instanceof NyliumBlock)
                && !(state.getBlock() instanceof MossBlock)
                && !(state.getBlock() instanceof NetherrackBlock)
                && !(state.getBlock() instanceof RootedDirtBlock)
                && !(state.getBlock() instanceof GlowLichenBlock);
    }

    /** Day: day breaks in a wide zone about the bearer. */
    static boolean day(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        Spectrum light = LightPowers.lightOf(player);
        LightFx.send(level, LightFx.Kind.DAY_BREAKS, player.position(), Vec3.ZERO, light.hardLight(),
                (float) DAY_RADIUS, light.dark(), 120, player);
        LightZone.open(player, LightZone.Kind.DAY, player.position(), DAY_RADIUS,
                DAY_TICKS, light, strength);
        far(player, SoundEvents.BEACON_ACTIVATE, 2.0F, 0.6F);
        far(player, SoundEvents.TOTEM_USE, 1.2F, 0.7F);
        return true;
    }

    // ---- Gathering ----------------------------------------------------------------------------------------------

    /**
     * Announces an ultimate winding up: the gathering effect for {@code windUp} ticks, and sounds heard from afar —
     * darker ones for Black.
     */
    static void gathering(ServerPlayer player, Ability ability, int windUp) {
        Spectrum light = GLRegistries.byName(ability.light());
        LightFx.send(player.serverLevel(), LightFx.Kind.ULTIMATE_GATHERS, player.position(), Vec3.ZERO,
                light.hardLight(), windUp, light.dark(), 96, player);
        // Only the light named "black" gets the darker sounds.
        if (ability.light().equals("black")) {
            far(player, SoundEvents.WARDEN_SONIC_CHARGE, 1.4F, 0.6F);
            far(player, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), 1.4F, 0.8F);
        } else {
            far(player, SoundEvents.BEACON_POWER_SELECT, 1.6F, 0.6F);
            far(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6F, 0.5F);
        }
    }

    private static void far(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ---- Delayed effects ----------------------------------------------------------------------------------------

    /** A piece of timed work: what it acts in, when it is due, and what it does. */
    private record Later(ResourceKey<Level> level, long at,
                         Runnable effect) {
    }

    /**
     * One list serves every level on the server. It is emptied when the server stops.
     */
    private static final List<Later> SCHEDULED_TASKS = new ArrayList<>();

    /**
     * Runs {@code effect} in this level after {@code ticks} ticks, at least one.
     */
    static void later(ServerLevel level, int ticks, Runnable effect) {
        // Zero or negative delays still wait one tick. For example, 8 ticks at game time 100 is
        // due at 108.
        SCHEDULED_TASKS.add(new Later(level.dimension(), level.getGameTime() + Math.max(1, ticks), effect));
    }

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels and an empty schedule exit at once.
        if (SCHEDULED_TASKS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Due work is gathered first and acted on after the schedule is freed, so that a
        // delayed blow can schedule the blow that answers it.
        List<Later> due = new ArrayList<>();
        // Each due task is collected and removed in one pass, because add always returns true.
        // Only tasks for this tick's level match, compared by key identity, so other dimensions'
        // tasks wait for their own tick.
        SCHEDULED_TASKS.removeIf(later -> later.level() == level.dimension()
                && now >= later.at() && due.add(later));
        // These run after the list is updated, so an effect may call later() without disturbing
        // the pass. Anything it schedules is due at least one tick on and will not run in this
        // pass.
        for (Later later : due) later.effect().run();
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // Dimensions are long gone; whatever they scheduled has nothing left to act upon.
        SCHEDULED_TASKS.clear();
    }

    /**
     * Removes every harmful effect from a living thing, and shakes off its light marks.
     */
    static void cleanse(LivingEntity entity) {
        // Effects are iterated over a copy, because removing them changes the live collection.
        for (MobEffectInstance effect : List.copyOf(entity.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                entity.removeEffect(effect.getEffect());
            }
        }
        LightMarks.shakeOff(entity);
    }
}
