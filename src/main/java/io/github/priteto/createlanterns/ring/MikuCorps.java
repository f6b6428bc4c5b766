package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Hatsune Miku's powers — 初音ミク.
 *
 * <ul>
 *   <li><b>Leek spin</b> — four leeks spin around the bearer while every foe
 *       close is hurt and flung away.</li>
 *   <li><b>Passive</b> — a hidden jump boost.</li>
 *   <li><b>Thank you 39!</b> — every ally close is healed, gains regeneration
 *       and a brief pink "39".</li>
 *   <li><b>World is Mine</b> — every foe in reach is paused under a pink crown,
 *       then falls {@link #BOW_TICKS} ticks later. The delay runs on one
 *       scheduler driven by the level tick.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "createlanterns")
public final class MikuCorps {
    // === Leek spin ======================================================
    public static final double SPIN_REACH = 5.0, SPIN_PUSH = 1.1, SPIN_LIFT = 0.35;
    /**
     * Harm is multiplied by strength on each hit; strength 1.5 deals 12.
     */
    public static final float SPIN_HARM = 8.0F;
    /** Leeks evenly around the bearer. */
    public static final int LEEKS = 4;
    /** Ticks of spinning before the leeks vanish. */
    public static final int SPIN_TICKS = 24;
    /** How many full turns the leeks make around the bearer. */
    public static final int SPIN_TURNS = 2;
    /** Horizontal distance of the leeks from the bearer. */
    public static final double LEEK_OUT = 1.9;
    /** How high the leeks fly above the bearer. */
    public static final double LEEK_HIGH = 1.0;
    /** Scale of the leek display. */
    public static final float LEEK_SIZE = 1.5F;
    /** How far over the leek leans, in degrees. */
    public static final float LEEK_LEAN = 60.0F;

    // === Thank you 39! ==================================================
    public static final double THANKS_REACH = 16.0;
    public static final float THANKS_HEAL = 8.0F;
    public static final int THANKS_TICKS = 200;
    public static final int THANKS_SHOWN = 50;
    /** Miku pink. */
    public static final int PINK = 0xE12885;

    // === World is Mine ==================================================
    public static final double CROWN_REACH = 32.0;
    /** Bounds on the scaled crown reach. */
    public static final double CROWN_LEAST = 8.0, CROWN_MOST = 96.0;
    /** Ticks between the cast and the foes falling. */
    public static final int BOW_TICKS = 50;
    /** How long the crown shows, and the foe stays paused. */
    public static final int CROWN_SHOWN = 52;
    /** Size of the crown text over each foe. */
    public static final float CROWN_SIZE = 3.0F;
    /** More than any vitality. */
    public static final float BOW_DEATH = 1_000_000F;

    private MikuCorps() {}

    public static boolean is(Spectrum light) {
        return light == GLRegistries.MIKU.get();
    }

    /** The Miku light, for FX sent without a bearer. */
    private static Spectrum lightOf() {
        return GLRegistries.MIKU.get();
    }

    /** Her herald over a gift received. */
    public static Component thanks() {
        return Component.literal("39").withStyle(style -> style.withColor(TextColor.fromRgb(PINK)).withBold(true));
    }

    /** The crown shown over every foe. */
    public static Component crown() {
        return Component.literal("♛").withStyle(style -> style.withColor(TextColor.fromRgb(PINK)).withBold(true));
    }

    /**
     * Leek spin: burst of leeks at the bearer that hurts and knocks back every
     * foe close enough to touch them.
     */
    static boolean leekSpin(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        // The 0.25 floor keeps the reach at least 1.25 blocks; strength 2 gives 10.
        double reach = SPIN_REACH * Math.max(0.25F, strength);
        // The inflated box only gathers candidates. The squared-distance test trims its corners
        // down to a sphere.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(reach),
                candidate -> LightAbilities.foe(player, candidate)
                        && candidate.distanceToSqr(player) <= reach * reach)) {
            Vec3 way = new Vec3(living.getX() - player.getX(), 0, living.getZ() - player.getZ());
            // A foe on the bearer's exact column has no horizontal direction, so the bearer's
            // flattened look is used to push it instead.
            way = way.lengthSqr() < 1.0e-6 ? player.getLookAngle().multiply(1, 0, 1) : way;
            living.hurt(GLDamageTypes.hardLight(level, player), SPIN_HARM * strength);
            LightAbilities.fling(living, way.normalize().scale(SPIN_PUSH).add(0, SPIN_LIFT, 0));
        }
        float from = player.getYRot();
        // The leeks start a quarter turn apart from the bearer's yaw: +0, +90, +180 and +270
        // degrees.
        for (int i = 0; i < LEEKS; i++) spin(level, player, from + i * 360.0F / LEEKS);
        LightPowers.sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 1.1F);
        LightPowers.sound(player, SoundEvents.NOTE_BLOCK_FLUTE.value(), 1.0F, 1.4F);
        // Reports success even when no foe was in reach.
        return true;
    }

    /** One leek bursting out of the bearer, to spin around them. */
    private static void spin(ServerLevel level, ServerPlayer player, float from) {
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        // If the display cannot be created, that leek is skipped and the rest still spawn.
        if (display == null) return;
        CompoundTag tag = new CompoundTag();
        tag.put("item", new ItemStack(GLItems.MIKU_LEEK.get()).save(level.registryAccess()));
        tag.putString("item_display", "none");
        tag.putString("billboard", "fixed");
        // A one-tick teleport duration smooths the per-tick moves that spinLeeks makes.
        tag.putInt("teleport_duration", 1);
        CompoundTag brightness = new CompoundTag();
        // Fifteen is the top light level, so the leek shows fully lit at night or underground.
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        // Half of LEEK_LEAN in radians: the quaternion tilts the leek about its X axis.
        float lean = 0.5235988F;
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floats(0.0F, 0.0F, 0.0F));
        // The quaternion (sin 30°, 0, 0, cos 30°), about (0.5, 0, 0, 0.866), turns the leek 60
        // degrees about X.
        transformation.put("left_rotation", floats(Mth.sin(lean), 0.0F, 0.0F, Mth.cos(lean)));
        transformation.put("scale", floats(LEEK_SIZE, LEEK_SIZE, LEEK_SIZE));
        transformation.put("right_rotation", floats(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);
        display.load(tag);
        // Marked as brief text.
        display.addTag("createlanterns.brief_text");
        // The leek is placed before it is added, so it appears at its first orbit point and not at
        // the world origin.
        place(display, player, from);
        // The leek is tracked before it spawns. spinLeeks discards it after SPIN_TICKS, or as soon
        // as its bearer is gone.
        SPINNING.add(new Leek(display, level.dimension(), player.getUUID(), from, level.getGameTime()));
        level.addFreshEntity(display);
    }

    /** Where a leek that started at {@code from} should be once {@code age} ticks old. */
    public static float leekAngle(float from, long age) {
        // Age is capped at SPIN_TICKS, so the angle stops at from + 720. At age 12 it is from +
        // 360, one full turn.
        return from + 360.0F * SPIN_TURNS * Math.min(age, SPIN_TICKS) / SPIN_TICKS;
    }

    /** One leek still in the air. */
    private record Leek(Display.ItemDisplay display, ResourceKey<Level> dimension, UUID bearer,
            float from, long start) {}

    /**
     * Shared by every level. Each entry carries its dimension so that a level's tick only moves
     * its own leeks.
     */
    private static final List<Leek> SPINNING = new ArrayList<>();

    private static void place(Display.ItemDisplay display, LivingEntity bearer, float angle) {
        float yaw = angle * Mth.DEG_TO_RAD;
        // Angle 0 puts the leek on +Z and 90 on -X, matching entity yaw, so the display faces
        // along its orbit.
        double x = -Mth.sin(yaw), z = Mth.cos(yaw);
        display.setPos(bearer.getX() + x * LEEK_OUT, bearer.getY() + LEEK_HIGH, bearer.getZ() + z * LEEK_OUT);
        display.setYRot(angle);
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float value : values) list.add(FloatTag.valueOf(value));
        return list;
    }

    /** How many leeks are still spinning here. */
    public static int spinning(ServerLevel level) {
        int count = 0;
        for (Leek leek : SPINNING) {
            // Counts by the display's own level, and leaves out leeks already removed but not yet
            // pruned.
            if (leek.display().level() == level && !leek.display().isRemoved()) count++;
        }
        return count;
    }

    /**
     * Thank you 39!: every ally close to the bearer is healed, gains
     * regeneration and a brief pink "39".
     */
    static boolean thankYou(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        // Regeneration lasts at least 20 ticks; strength 1 gives 200.
        int ticks = Math.max(20, Math.round(THANKS_TICKS * strength));
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(THANKS_REACH),
                candidate -> candidate.isAlive() && LightAbilities.spares(player, candidate)
                        && candidate.distanceToSqr(player) <= THANKS_REACH * THANKS_REACH)) {
            living.heal(THANKS_HEAL * strength);
            // Amplifier 0 is the first regeneration level, credited to the bearer.
            living.addEffect(new MobEffectInstance(MobEffects.REGENERATION, ticks, 0), player);
            BriefText.over(living, thanks(), 2.2F, 0, THANKS_SHOWN);
            LightPowers.fx(player, LightFx.Kind.HOPE, living.position(), Vec3.ZERO, living.getBbHeight());
        }
        LightPowers.sound(player, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0F, 1.2F);
        LightPowers.sound(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.5F);
        return true;
    }

    /** Crown reach, scaled by strength and clamped. */
    public static double crownReach(float strength) {
        // Strength 0.1 gives 8, strength 1 gives 32, and strength 4 or more gives 96.
        return Math.clamp(CROWN_REACH * strength, CROWN_LEAST, CROWN_MOST);
    }

    /**
     * World is Mine: every foe close pauses where it stands under a pink crown
     * and is marked to fall in {@link #BOW_TICKS}.
     */
    static boolean worldIsMine(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        double reach = crownReach(strength);
        // Every foe caught by one cast falls on the same tick.
        long falls = level.getGameTime() + BOW_TICKS;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(reach),
                candidate -> LightAbilities.foe(player, candidate)
                        && candidate.distanceToSqr(player) <= reach * reach)) {
            // Only mobs are paused; a player foe is only crowned and marked. CROWN_SHOWN outlasts
            // BOW_TICKS by two ticks, so the pause still holds when the blow lands.
            if (living instanceof Mob mob) LightPowers.pause(mob, CROWN_SHOWN, PINK, player);
            BriefText.over(living, crown(), CROWN_SIZE, 0, CROWN_SHOWN);
            // A foe caught by two casts gets two entries. The later one finds it dead and does
            // nothing.
            BOWING.add(new Bow(level.dimension(), living.getUUID(), player.getUUID(), falls));
        }
        LightFx.send(level, LightFx.Kind.ULTIMATE_GATHERS, player.position().add(0, 1.0D, 0),
                Vec3.ZERO, lightOf(), (float) reach);
        LightPowers.sound(player, SoundEvents.NOTE_BLOCK_BELL.value(), 2.0F, 0.8F);
        LightPowers.sound(player, SoundEvents.BEACON_POWER_SELECT, 2.0F, 1.2F);
        return true;
    }

    /** A foe marked to fall. */
    private record Bow(ResourceKey<Level> dimension, UUID target, UUID bearer, long fallsAt) {}

    private static final List<Bow> BOWING = new ArrayList<>();

    // One scheduler for every level.
    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are ignored; both lists are only served on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Leeks are moved on every tick, even when no fall is pending.
        if (!SPINNING.isEmpty()) spinLeeks(level);
        if (BOWING.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Bow> pending = BOWING.iterator();
        while (pending.hasNext()) {
            Bow bow = pending.next();
            // Entries for other dimensions wait for their own level's tick.
            if (bow.dimension() != level.dimension() || now < bow.fallsAt()) continue;
            // The entry is dropped before the hit, so a foe that is unloaded or already dead at
            // fall time is never retried.
            pending.remove();
            if (level.getEntity(bow.target()) instanceof LivingEntity living && living.isAlive()) {
                // This is null when the bearer has left the server, and it is passed on as is.
                ServerPlayer bearer = level.getServer().getPlayerList().getPlayer(bow.bearer());
                // Shatter at the foe's upper body, then the killing blow.
                Vec3 at = living.position().add(0, living.getBbHeight() * 0.6, 0);
                LightFx.send(level, LightFx.Kind.SHATTER, at, Vec3.ZERO,
                        lightOf().hardLight(), Math.max(1.0F, living.getBbHeight()), false);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK,
                        SoundSource.PLAYERS, 1.0F, 1.2F);
                // BOW_DEATH is one blow sized past any health.
                living.hurt(GLDamageTypes.hardLight(level, bearer), BOW_DEATH);
            }
        }
    }

    // Every leek follows its bearer, then vanishes.
    private static void spinLeeks(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Leek> spinning = SPINNING.iterator();
        while (spinning.hasNext()) {
            Leek leek = spinning.next();
            // Leeks in other dimensions are left for their own level.
            if (leek.dimension() != level.dimension()) continue;
            long age = now - leek.start();
            // A bearer who is dead, unloaded or in another dimension counts as gone.
            LivingEntity bearer = level.getEntity(leek.bearer()) instanceof LivingEntity living && living.isAlive()
                    ? living : null;
            // A leek is dropped once it is 24 ticks old, once its bearer is gone, or once its
            // display was removed elsewhere.
            if (leek.display().isRemoved() || age >= SPIN_TICKS || bearer == null) {
                leek.display().discard();
                spinning.remove();
                continue;
            }
            place(leek.display(), bearer, leekAngle(leek.from(), age));
        }
    }

    // === Passive ========================================================

    /** Passive: a hidden jump boost. */
    static void passive(ServerPlayer player) {
        // Lasts 60 ticks and is ambient, with no particles or icon. It only stays unbroken if this
        // is called again within 60 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.JUMP, 60, 0, true, false, false));
    }

    // === Teardown =======================================================
    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // Static lists outlive a server inside the same game session. Clearing them keeps entries
        // and entity references from carrying into the next world.
        SPINNING.clear();
        BOWING.clear();
    }
}
