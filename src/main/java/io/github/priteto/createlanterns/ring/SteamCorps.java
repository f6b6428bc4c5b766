package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The steam ring's powers: a scalding cloud, a refund of recently lost health and food, a sale that
 * cuts every nearby foe down to a tenth of its health, and passive fire resistance.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class SteamCorps {

    /**
     * Holds only static powers and handlers, so it is never instantiated.
     */
    private SteamCorps() {}

    /** Whether the given light is steam. */
    public static boolean is(Spectrum light) {
        // Compares by identity against the registered steam light.
        return light == GLRegistries.STEAM.get();
    }

    /** Whether the player wears a steam ring, either as the main ring or as the other one. */
    public static boolean wears(ServerPlayer player) {
        RingState state = RingService.worn(player);
        // The other ring is checked only when its slot is filled, so an empty stack never counts
        // as steam.
        return state != null
                && (is(RingItem.spectrum(state.ring()))
                        || !state.other().isEmpty() && is(RingItem.spectrum(state.other())));
    }

    // ---- Hard light: a hot cloud ----

    public static final double CLOUD_RADIUS = 5.0;
    /**
     * Clouds last 200 ticks per unit of strength, with a floor of 20 ticks.
     */
    public static final int CLOUD_TICKS = 200;
    /**
     * Damage pulses land every 10 ticks. Cloud lifetimes are also only checked on these ticks.
     */
    public static final int CLOUD_EVERY = 10;
    /**
     * Damage per pulse per unit of strength. At strength 1 that is 1.5 every half second.
     */
    public static final float CLOUD_HARM = 1.5F;

    private record Cloud(UUID bearer, ResourceKey<Level> dimension, long until, float strength) {}

    /**
     * At most one cloud per bearer. Clouds are shared across all levels and pruned by each level's
     * own tick.
     */
    private static final List<Cloud> CLOUDS = new ArrayList<>();

    static boolean steamCloud(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        // Recasting replaces the old cloud, restarting its timer at the new strength rather than
        // stacking.
        CLOUDS.removeIf(cloud -> cloud.bearer().equals(player.getUUID()));
        // Strength 0.5 lasts until now + 100. Strength 0.05 rounds to 10, so it is raised to the
        // 20-tick floor.
        CLOUDS.add(new Cloud(player.getUUID(), level.dimension(), level.getGameTime()
                + Math.max(20, Math.round(CLOUD_TICKS * strength)), strength));
        puff(level, player.position(), 60);
        LightPowers.sound(player, SoundEvents.FIRE_EXTINGUISH, 1.4F, 0.6F);
        return true;
    }

    /** Whether the player is surrounded by a steam cloud right now. */
    public static boolean clouded(ServerPlayer player) {
        // A cloud counts until a cloud tick drops it, so this can stay true up to 9 ticks past its
        // end.
        for (Cloud cloud : CLOUDS) if (cloud.bearer().equals(player.getUUID())) return true;
        return false;
    }

    private static void puff(ServerLevel level, Vec3 at, int count) {
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 1.0, at.z, count, 2.25, 0.8, 2.25, 0.02);
        level.sendParticles(ParticleTypes.WHITE_SMOKE, at.x, at.y + 0.6, at.z, count / 2, 2.0, 0.5, 2.0, 0.01);
    }

    private static void scald(ServerLevel level, ServerPlayer bearer, Cloud cloud) {
        Vec3 at = bearer.position();
        puff(level, at, 24);
        // The box search is trimmed to a sphere by the squared-distance test, so corners of the
        // box are not hit.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                bearer.getBoundingBox().inflate(CLOUD_RADIUS), living ->
                        LightAbilities.foe(bearer, living) && living.distanceToSqr(bearer) <= CLOUD_RADIUS * CLOUD_RADIUS)) {
            living.hurt(GLDamageTypes.hardLight(level, bearer), CLOUD_HARM * cloud.strength());
            // Both the target and the brain memory are cleared, since brain-driven mobs re-acquire
            // from the memory.
            if (living instanceof Mob mob && mob.getTarget() == bearer) {
                mob.setTarget(null);
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
        }
        // Scald only runs on multiples of 10, so this hiss plays on every fourth pulse.
        if (level.getGameTime() % 40L == 0L) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH,
                    bearer.getSoundSource(), 0.5F, 0.8F);
        }
    }

    // ---- Hope: take back what you have burned ----

    private record Kept(float health, int food, float saturation, long time) {}

    /** Refund window per unit of strength, in ticks. */
    public static final int REFUND_TICKS = 200;
    /** Shortest refund window, in ticks. */
    public static final int REFUND_LEAST = 40;
    /**
     * History older than this is pruned, so no refund window can reach further back.
     */
    public static final int REFUND_KEPT = 600; // 30s, the ceiling

    /**
     * Samples are oldest first. At 10-tick sampling and a 600-tick ceiling a deque holds at most
     * 61 entries.
     */
    private static final Map<UUID, Deque<Kept>> KEPT = new HashMap<>();

    /** The reach of the refund grows with the charge, but never zero and never forever. */
    public static int refundTicks(float strength) {
        // Strength 0.1 gives 20, raised to 40. Strength 1.5 gives 300. Strength 4 gives 800,
        // capped at 600.
        return Math.clamp(Math.round(REFUND_TICKS * strength), REFUND_LEAST, REFUND_KEPT);
    }

    static boolean refund(ServerPlayer player, float strength) {
        Deque<Kept> kept = KEPT.get(player.getUUID());
        if (kept == null || kept.isEmpty()) return false;
        long now = player.level().getGameTime();
        int back = refundTicks(strength);
        // The best of what is still within reach, not the most recent: after a long fight the newest
        // entry is already the loss you are trying to undo.
        float health = player.getHealth();
        int food = player.getFoodData().getFoodLevel();
        float saturation = player.getFoodData().getSaturationLevel();
        // Each field takes its own best, so health and food may come from different samples.
        for (Kept one : kept) {
            if (now - one.time() > back) continue;
            health = Math.max(health, one.health());
            food = Math.max(food, one.food());
            saturation = Math.max(saturation, one.saturation());
        }
        // The 0.01 margin ignores float noise. Saturation alone never makes a refund owed.
        boolean owed = health > player.getHealth() + 0.01F || food > player.getFoodData().getFoodLevel();
        if (!owed) return false;
        // Capped at max health in case the maximum dropped since the sample was taken.
        player.setHealth(Math.min(player.getMaxHealth(), health));
        player.getFoodData().setFoodLevel(food);
        player.getFoodData().setSaturation(saturation);
        player.clearFire(); // hope takes the burn that came with the loss too
        LightPowers.fx(player, LightFx.Kind.HOPE, player.position(), Vec3.ZERO, player.getBbHeight());
        LightPowers.sound(player, SoundEvents.VILLAGER_TRADE, 1.0F, 1.2F);
        return true;
    }

    // ---- Rage: one hit on anyone around you ----

    /** Sale reach per unit of strength. */
    public static final double SALE_REACH = 32.0;

    /** Bounds of the sale reach. */
    public static final double SALE_LEAST = 8.0;
    /**
     * Strength 0.1 gives 3.2, raised to 8. Strength 0.5 gives 16. Strength 4 gives 128, capped at
     * 96.
     */
    public static final double SALE_MOST = 96.0;

    /** Fraction of its health a struck foe keeps. */
    public static final float SALE_LEFT = 0.1F;

    /** How long the floating price tag stays, in ticks. */
    public static final int SALE_TAG_TICKS = 200;

    /** Hero of the Village granted to the player after the sale. */
    public static final int SALE_DISCOUNT_TICKS = 6000;
    /**
     * Amplifier 4, shown in game as level V. 6000 ticks is five minutes.
     */
    public static final int SALE_DISCOUNT_LEVEL = 4;

    /** Colour of the price tag text. */
    public static final int SALE_GREEN = 0xBEEE11;

    /** Background colour of the price tag. */
    public static final int SALE_BOX = -11769054;

    /** The price tag floated over every struck foe: {@code -90%} in bold {@link #SALE_GREEN}. */
    public static Component priceTag() {
        return Component.literal("-90%").withStyle(
                style -> style.withColor(TextColor.fromRgb(SALE_GREEN)).withBold(true));
    }

    /**
     * Cuts every foe within reach down to {@link #SALE_LEFT} of its health (never below 1), tags it with
     * a price tag, and grants the player Hero of the Village.
     */
    static boolean summerSale(ServerPlayer player, float strength) {
        ServerLevel level = player.serverLevel();
        double reach = saleReach(strength);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach),
                living -> LightAbilities.foe(player, living)
                        && living.distanceToSqr(player) <= reach * reach)) {
            // Health is set directly rather than dealt as damage, so armour and resistance never
            // change the cut and the sale never kills. 20 health drops to 2 and 5 drops to 1. A
            // foe below 1 is set to 1.
            living.setHealth(Math.max(1.0F, living.getHealth() * SALE_LEFT));
            BriefText.over(living, priceTag(), 2.4F, SALE_BOX, SALE_TAG_TICKS);
            LightFx.send(level, LightFx.Kind.STAR_STRIKE, living.position().add(0.0, living.getBbHeight() + 0.4, 0.0),
                    Vec3.ZERO, GLRegistries.STEAM.get(), 1.0F);
        }
        player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, SALE_DISCOUNT_TICKS, SALE_DISCOUNT_LEVEL), player);
        LightPowers.fx(player, LightFx.Kind.RAPTURE, player.position().add(0.0, 1.2, 0.0), Vec3.ZERO, (float) reach);
        LightPowers.sound(player, SoundEvents.VILLAGER_CELEBRATE, 1.4F, 1.0F);
        LightPowers.sound(player, SoundEvents.PLAYER_LEVELUP, 1.0F, 1.4F);
        return true;
    }

    /** The sale reach at a charge: grows with it, holds a floor, and has a roof. */
    public static double saleReach(float strength) {
        return Math.clamp(SALE_REACH * strength, SALE_LEAST, SALE_MOST);
    }

    // ---- Passive: the boiler never goes out ----

    static void passive(ServerPlayer player) {
        // 3 seconds, ambient and hidden.
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false, false));
    }

    // ---- The tick: the basket, and the clouds ----

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        // Each level ticks separately. Only server levels hold the players and clouds this
        // updates.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Sampling runs before the cloud early return so that having no clouds never stops refund
        // history.
        if (now % REFUND_EVERY == 0L) {
            // level.players() lists only this level's players, so each player is sampled once, by
            // their own level.
            for (ServerPlayer player : level.players()) remember(player);
        }
        if (CLOUDS.isEmpty() || now % CLOUD_EVERY != 0L) return;
        // An explicit iterator is used so expired clouds can be removed mid-loop.
        Iterator<Cloud> it = CLOUDS.iterator();
        while (it.hasNext()) {
            Cloud cloud = it.next();
            // Clouds from other dimensions are left for their own level's tick.
            if (cloud.dimension() != level.dimension()) continue;
            ServerPlayer bearer = level.getServer().getPlayerList().getPlayer(cloud.bearer());
            // A cloud ends on expiry, or when its bearer is offline, dead or in another level.
            if (now >= cloud.until() || bearer == null || !bearer.isAlive() || bearer.level() != level) {
                it.remove();
                continue;
            }
            scald(level, bearer, cloud);
        }
    }

    /** How often, in ticks, each steam wearer's health and food are recorded. */
    public static final int REFUND_EVERY = 10;

    private static void remember(ServerPlayer player) {
        // Taking the ring off wipes the history, so a refund never reaches back past the last time
        // it was worn.
        if (!wears(player)) {
            KEPT.remove(player.getUUID());
            return;
        }
        Deque<Kept> kept = KEPT.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
        long now = player.level().getGameTime();
        kept.addLast(new Kept(player.getHealth(), player.getFoodData().getFoodLevel(),
                player.getFoodData().getSaturationLevel(), now));
        while (!kept.isEmpty() && now - kept.peekFirst().time() > REFUND_KEPT) kept.removeFirst();
    }

    @SubscribeEvent
    static void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out ends both the refund history and any cloud.
        KEPT.remove(event.getEntity().getUUID());
        CLOUDS.removeIf(cloud -> cloud.bearer().equals(event.getEntity().getUUID()));
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // These static collections live as long as the JVM, so they are emptied to keep state from
        // leaking into the next server run.
        KEPT.clear();
        CLOUDS.clear();
    }
}
