package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.network.XboxAchievementPayload;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Xbox Hard Light.
 *
 * <ul>
 *   <li><b>Passive</b> — exhaustion is worn down, so hunger barely moves.</li>
 *   <li><b>Achievements</b> — a weighted random blessing, with a toast shown on the client.</li>
 *   <li><b>Red Ring of Death</b> — opens a red ring zone around the caster.</li>
 *   <li><b>Quick Resume</b> — back to where the wearer was a few seconds ago, in the same
 *       dimension, with at least the health they had then.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "createlanterns")
public final class XboxCorps {

    /// Red Ring of Death reach, scaled by strength and clamped between the least and the most.
    public static final double RED_RING_OF_DEATH_RADIUS = 32;
    public static final double RED_RING_LEAST = 8;
    public static final double RED_RING_MOST = 96;

    /// Exhaustion taken off per passive call.
    public static final float PASSIVE_REST = 0.5f;

    /// How often a position is written down, the base rewind, and how far back the list reaches.
    public static final int RESUME_EVERY = 10;
    public static final int RESUME_TICKS = 5 * 20;
    public static final int RESUME_KEPT = 10 * 20;
    /// The shortest rewind.
    public static final int RESUME_LEAST = 20;

    // ---- Quick Resume -----------------------------------------------------------------------

    /// Recent places per player, newest last. In memory only: cleared on log-out and server stop.
    private static final Map<UUID, Deque<Spot>> SPOTS = new HashMap<>();

    private record Spot(ResourceKey<Level> dimension, Vec3 at, float yaw, float pitch, float health,
                        long time) {
    }

    // ---- Achievements -----------------------------------------------------------------------

    /// One achievement: its toast id and points, its pick weight, the effect it grants, and
    /// {@code hearts} of absorption set on top of that effect. No effect means a heal to full.
    public record Achievement(String id, int points, int weight, @Nullable Holder<MobEffect> effect,
                              int amplifier, int ticks, float hearts) {
        @Nullable
        public Holder<MobEffect> effect() {
            return effect;
        }
    }

    private static final List<Achievement> ACHIEVEMENT_LIST = List.of(
            new Achievement("ten_hearts", 100, 1, MobEffects.ABSORPTION, 4, 2 * 60 * 20, 10),
            new Achievement("five_hearts", 50, 2, MobEffects.ABSORPTION, 2, 2 * 60 * 20, 5),
            new Achievement("strength", 50, 2, MobEffects.DAMAGE_BOOST, 2, 30 * 20, 0),
            new Achievement("speed", 20, 3, MobEffects.MOVEMENT_SPEED, 2, 30 * 20, 0),
            new Achievement("regeneration", 30, 2, MobEffects.REGENERATION, 1, 20 * 20, 0),
            new Achievement("resistance", 30, 2, MobEffects.DAMAGE_RESISTANCE, 1, 30 * 20, 0),
            new Achievement("haste", 20, 3, MobEffects.DIG_SPEED, 2, 60 * 20, 0),
            new Achievement("jump_boost", 10, 3, MobEffects.JUMP, 2, 30 * 20, 0),
            new Achievement("fire_resistance", 20, 3, MobEffects.FIRE_RESISTANCE, 0, 2 * 60 * 20, 0),
            new Achievement("night_vision", 10, 3, MobEffects.NIGHT_VISION, 0, 3 * 60 * 20, 0),
            // No effect: heals to full instead.
            new Achievement("full_health", 25, 2, null, 0, 0, 0)
    );

    private XboxCorps() {
    }

    // ---- Identity ---------------------------------------------------------------------------

    public static boolean is(Spectrum light) {
        return light == GLRegistries.XBOX.get();
    }

    /// Whether either worn ring carries the Xbox light.
    public static boolean wears(ServerPlayer player) {
        // The second ring is checked only when one is there.
        RingState state = RingService.worn(player);
        return state != null
                && (is(RingItem.spectrum(state.ring()))
                || (!state.other().isEmpty() && is(RingItem.spectrum(state.other()))));
    }

    public static List<Achievement> achievements() {
        return ACHIEVEMENT_LIST;
    }

    // ---- Active: Achievement ----------------------------------------------------------------

    /// A weighted random pick.
    public static Achievement pick(RandomSource random) {
        int total = 0;
        // Weights are summed on every call. The sum must be positive, or nextInt throws.
        for (Achievement a : ACHIEVEMENT_LIST) total += a.weight();
        // roll is in [0, total). With the list as shown, total is 26: roll 0 gives ten_hearts, and
        // rolls 1 and 2 give five_hearts.
        int roll = random.nextInt(total);
        for (Achievement a : ACHIEVEMENT_LIST) {
            roll -= a.weight();
            if (roll < 0) return a;
        }
        // With positive weights the loop always returns before this line.
        return ACHIEVEMENT_LIST.getLast();
    }

    static boolean achievement(ServerPlayer self, float g) {
        unlock(self, pick(self.getRandom()), g);
        return true;
    }

    /// Grants the achievement and returns its effect duration in ticks (0 when it has no effect).
    public static int unlock(ServerPlayer self, Achievement achievement, float g) {
        // Example: 2400 ticks at g = 0.5 gives 1200. The floor is 20. It stays 0 when there is no
        // effect.
        int ticks = achievement.effect() == null ? 0 : Math.max(20, Math.round(achievement.ticks() * g));
        if (achievement.effect() == null) {
            self.setHealth(self.getMaxHealth());
        } else {
            // Absorption already held is kept if it is larger.
            float before = self.getAbsorptionAmount();
            self.addEffect(new MobEffectInstance(achievement.effect(), ticks, achievement.amplifier()), self);
            if (achievement.hearts() > 0) {
                self.setAbsorptionAmount(Math.max(before, achievement.hearts() * 2f));
            }
        }
        LightPowers.fx(self, LightFx.Kind.HOPE, self.position(), Vec3.ZERO, self.getBbHeight());

        // The toast is shown client-side, only if the client can receive it.
        XboxAchievementPayload toast = new XboxAchievementPayload(achievement.id(), achievement.points(), ticks / 20);
        // The connection can be null, and a client without the channel is skipped.
        if (self.connection != null && self.connection.hasChannel(toast)) {
            PacketDistributor.sendToPlayer(self, toast);
        }
        return ticks;
    }

    // ---- Passive ----------------------------------------------------------------------------

    /// Wears exhaustion down.
    static void passive(ServerPlayer self) {
        FoodData food = self.getFoodData();
        // Kept at 0 or above.
        food.setExhaustion(Math.max(0, food.getExhaustionLevel() - PASSIVE_REST));
    }

    // ---- Heart: Red Ring of Death -----------------------------------------------------------

    public static double redRingReach(float g) {
        return Math.clamp(RED_RING_OF_DEATH_RADIUS * g, RED_RING_LEAST, RED_RING_MOST);
    }

    /// Opens a red ring zone around the caster, drawn in RED's light.
    static boolean redRingOfDeath(ServerPlayer self, float g) {
        ServerLevel level = self.serverLevel();
        Spectrum red = GLRegistries.RED.get();
        double reach = redRingReach(g);

        LightFx.send(level, LightFx.Kind.RED_RING_FORMS, self.position(), Vec3.ZERO, red.hardLight(), (float) reach,
                false, 96.0 + reach, self);
        // The zone lasts 140 ticks.
        LightZone.open(self, LightZone.Kind.RED_RING, self.position(), reach, 7 * 20, red, g);

        // A beacon deactivating, and the trial spawner's ominous cue.
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.0f, 0.5f);
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, SoundSource.PLAYERS, 1.6f, 0.6f);
        return true;
    }

    // ---- Ultimate: Quick Resume -------------------------------------------------------------

    /// How far back Quick Resume reaches at this strength.
    public static int resumeTicks(float g) {
        // The result is kept within RESUME_LEAST and RESUME_KEPT, so it never asks for more than
        // the list holds. g = 1 gives 100, g = 0.1 gives 20, and g = 3 gives 200.
        return Math.clamp(Math.round(RESUME_TICKS * g), RESUME_LEAST, RESUME_KEPT);
    }

    /// Back to the newest place you were at least this long ago, if it is in this dimension and
    /// more than two blocks away.
    static boolean quickResume(ServerPlayer self, float g) {
        Deque<Spot> spots = SPOTS.get(self.getUUID());
        if (spots == null) return false;

        long now = self.level().getGameTime();
        int back = resumeTicks(g);
        Spot home = null;
        for (Spot s : spots) {
            // Spots run oldest to newest, so this keeps the newest spot old enough. The slack of
            // one RESUME_EVERY covers sampling every 10 ticks: with back 100, a spot 92 ticks old
            // counts, since 92 ≥ 90.
            if (now - s.time() >= back - RESUME_EVERY) home = s;
        }
        if (home == null || home.dimension() != self.level().dimension()) return false;
        // Within two blocks, which is a squared distance of 4, nothing happens.
        if (home.at().distanceToSqr(self.position()) < 4) return false;
        // Teleport restrictions at the target still apply.
        if (!LightPowers.mayTeleport(self, home.at())) return false;

        Vec3 from = LightPowers.middle(self);
        LightPowers.fx(self, LightFx.Kind.BLINK_OUT, from, Vec3.ZERO, self.getBbHeight());
        RingFlight.land(self);
        self.teleportTo(home.at().x, home.at().y, home.at().z);
        self.setYRot(home.yaw());
        self.setXRot(home.pitch());
        // Fall taken before the jump back does not carry over.
        self.resetFallDistance();

        // Health goes back up to what it was, never down.
        if (home.health() > self.getHealth()) self.setHealth(home.health());
        LightPowers.fx(self, LightFx.Kind.BLINK_IN, LightPowers.middle(self), from, self.getBbHeight());

        // The places after it no longer count as places you went to.
        spots.clear();
        return true;
    }

    // ---- Bookkeeping ------------------------------------------------------------------------

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Each dimension ticks its own level, so every player is written once per 10 game ticks.
        if (level.getGameTime() % RESUME_EVERY != 0) return;
        for (ServerPlayer player : level.players()) remember(player);
    }

    private static void remember(ServerPlayer player) {
        // Taking the ring off drops the history.
        if (!wears(player)) {
            SPOTS.remove(player.getUUID());
            return;
        }
        Deque<Spot> spots = SPOTS.computeIfAbsent(player.getUUID(), u -> new ArrayDeque<>());
        Spot last = spots.peekLast();
        // A dimension change starts the list over.
        if (last != null && last.dimension() != player.level().dimension()) spots.clear();

        long now = player.level().getGameTime();
        spots.addLast(new Spot(player.level().dimension(), player.position(), player.getYRot(),
                player.getXRot(), player.getHealth(), now));
        while (!spots.isEmpty() && now - spots.peekFirst().time() > RESUME_KEPT) spots.removeFirst();
    }

    @SubscribeEvent
    static void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        SPOTS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        SPOTS.clear();
    }
}
