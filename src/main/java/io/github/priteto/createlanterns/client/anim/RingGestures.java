package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.client.RingVisuals;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ConstructWaver;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.client.grip.GripVisuals;
import io.github.priteto.createlanterns.client.render.HologramPieces;
import io.github.priteto.createlanterns.client.render.PowerBatteryClient;
import io.github.priteto.createlanterns.client.render.SuitVisuals;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.Abilities;
import io.github.priteto.createlanterns.ring.Ability;
import io.github.priteto.createlanterns.ring.LightMarks;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingPower;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.GestureTrack;
import io.github.priteto.createlanterns.util.PoseBlend;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The ring bearer's body gestures: casting, reactions, sculpting, hand-offs, power and suit changes,
 * and the fold used by blink and vanish abilities.
 */
public final class RingGestures {

    /** The pose layer that drives a bearer's body while a gesture runs or the ring is powering up or charging. */
    public static final BearerPose.Layer LAYER = new BearerPose.Layer() {
        @Override
        public boolean wants(Player player) {
            // The layer stays active while this bearer has anything running, or while the worn
            // ring is activating, charging or still shows charge.
            Bearer bearer = BEARERS.get(player.getId());
            if (bearer != null && bearer.busy()) return true;
            RingState state = player.getExistingDataOrNull(GLAttachments.RING);
            return state != null && state.isWorn() && (state.power() == RingPower.ACTIVATING || state.charging()
                    || RingVisuals.of(player).charge(1.0F) > 0.0F);
        }

        @Override
        public void pose(Player player, BearerPose.Body body, PoseBlend blend) {
            RingGestures.pose(player, body, blend);
        }

        @Override
        public void addFlourish(Player player, BearerPose.Body body, float partialTick, float[] add) {
            RingGestures.addFlourish(player, body, partialTick, add);
        }

        @Override
        public void tremble(Player player, BearerPose.Body body, float partialTick, float[] add) {
            RingGestures.tremble(player, body, partialTick, add);
        }

        @Override
        public boolean fold(Player player, BearerPose.Body body, float partialTick, float[] fold) {
            return RingGestures.fold(player, partialTick, fold);
        }

        @Override
        public void forget(int entityId) {
            // Dropping the bearer also drops its pending cues.
            BEARERS.remove(entityId);
        }
    };

    /** An in-flight gesture's identity: its kind and the tick it started. */
    public record Gesture(String kind, long at) {}

    /** Per-player in-flight state, keyed by entity id. */
    private static final Int2ObjectMap<Bearer> BEARERS = new Int2ObjectOpenHashMap<>();

    private static final float GUTTER_THRESHOLD = 0.4F;
    private static final float SAG_JOLT = 2.0F;
    private static final float DRY_SHAKE = 0.05F;
    /** How many ticks a cue's beat may already have passed and still be scheduled. */
    private static final float MAX_CUE_LATENESS = 2.0F;
    public static final float GATHERED = 0.45F;
    private static final float CAST_FLARE = 0.8F;
    private static final float SWELL_FADE = 3.0F;

    private static final class Bearer {
        /** Pending effect cues, fired from {@link #pose} when their tick arrives. */
        final List<Cue> cues = new ArrayList<>();
        /** The suit change last acted on. */
        long suitAt = Long.MIN_VALUE;
        boolean suited;
        /** The running-dry power-down being tracked, and whether the light had guttered last tick. */
        long dryAt = Long.MIN_VALUE;
        boolean guttered;
        /** The running cast wind-up, and the ability it was started for. */
        long castAt = Long.MIN_VALUE;
        String castAbility = "";
        /** The ring glow swell: when it starts rising, when it fades out, and how long the rise takes. */
        long swellFrom = Long.MIN_VALUE;
        long swellUntil = Long.MIN_VALUE;
        float swellRise = 1.0F;
        /** The raised guard after a flinch, held until this tick. */
        long guardUntil = Long.MIN_VALUE;
        /** A blow waiting to be answered on the next watch, and its direction if known. */
        float blowPending;
        @Nullable
        Vec3 blowFrom;
        /** The shield mark last seen, and how much of it was left. */
        long shieldStart = Long.MIN_VALUE;
        long shieldUntil;
        float shieldLeft;
        /** The last resolve read, to spot the moment it breaks. */
        float resolve = -1.0F;
        /** The running will-broken gesture and when it began. */
        long brokeAt = Long.MIN_VALUE;
        @Nullable
        Gesture broken;
        /** The last hand-off move ({@link #putOn}/{@link #takeOff}). */
        long handedAt = Long.MIN_VALUE;
        boolean puttingOn;
        /** The band shown during a take-off. */
        @Nullable
        Spectrum handedBand;
        /** The construct being sculpted, and when and how long it forms. */
        @Nullable
        UUID sculptedId;
        long sculptedAt = Long.MIN_VALUE;
        int sculptTicks;
        /** The running fold ({@link #BLINK}/{@link #VANISH}) and when it began. */
        int foldKind;
        long foldAt = Long.MIN_VALUE;
        /** When the folding ability was released, or {@code MIN_VALUE} while the wind-up runs. */
        long releasedAt = Long.MIN_VALUE;
        /** When the unfold began, or {@code MIN_VALUE} before it does. */
        long unfoldAt = Long.MIN_VALUE;
        float foldWindUp = 1.0F;
        float unfoldTicks = 1.0F;
        /** The bearer's position when the fold began. */
        Vec3 foldFrom = Vec3.ZERO;
        /** The end of the vanish mark last seen, or {@code MIN_VALUE} when none is active. */
        long hiddenUntil = Long.MIN_VALUE;
        /** The tick the bearer last moved or stopped being idle. */
        long stillSince = Long.MAX_VALUE >> 1;

        /** Whether any gesture, cue or effect is still running for this bearer. */
        boolean busy() {
            return !cues.isEmpty() || castAt != Long.MIN_VALUE || swellFrom != Long.MIN_VALUE || blowPending > 0.0F
                    || guardUntil >= BearerPose.clock() || brokeAt != Long.MIN_VALUE || handedAt != Long.MIN_VALUE
                    || sculptedId != null || foldAt != Long.MIN_VALUE;
        }
    }

    /** A deferred effect, run at tick {@code at} only if {@code still} holds then. */
    private record Cue(long at, BooleanSupplier still, Runnable effect) {}

    private RingGestures() {}

    private static Bearer bearer(Player player) {
        return BEARERS.computeIfAbsent(player.getId(), id -> new Bearer());
    }

    /** True while {@code player} is winding up a cast. */
    public static boolean gathering(Player player) {
        Bearer bearer = BEARERS.get(player.getId());
        return bearer != null && bearer.castAt != Long.MIN_VALUE;
    }

    // ---- the cast ------------------------------------------------------------------

    /** The cast wind-up: plays the coil move, starts the glow swell and, for folding abilities, the fold. */
    public static void gather(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state == null || !state.isWorn()) return;
        Ability ability = castAbility(player, state);
        Spectrum light = GLRegistries.byName(ability.light());
        CastMoves.Move move = CastMoves.of(ability);
        Bearer bearer = bearer(player);
        long now = BearerPose.clock();
        bearer.castAt = now;
        // Kept by name so cast and pose can look the ability up again. Pose ends the wind-up if
        // the name no longer resolves.
        bearer.castAbility = move.ability();
        // The swell rises over the wind-up, and its fade starts 6 ticks after the wind-up ends.
        // With a 10-tick wind-up the fade runs from now + 16 to now + 19, after which pose clears
        // the swell.
        swell(bearer, now, move.windUp(), now + move.windUp() + 6);
        BearerPose.body(player).play(player, RingMoves.forHand(move.coil(), usesLeftHand(player)), new Gesture("cast", now), 8, 0.0F, null);
        RingEffects.gathering(player, light, move.windUp());
        // Only the abilities in FOLD_KINDS start a fold. The fold records where the bearer stood,
        // so a blink can tell when the bearer has been carried away.
        int fold = FOLD_KINDS.getOrDefault(move.ability(), 0);
        if (fold != 0) {
            bearer.foldKind = fold;
            bearer.foldAt = now;
            bearer.foldWindUp = move.windUp();
            bearer.unfoldAt = Long.MIN_VALUE;
            bearer.releasedAt = Long.MIN_VALUE;
            bearer.foldFrom = player.position();
        }
    }

    /** The cast release: plays the release move, ends the swell and marks a running fold as released. */
    public static void cast(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state == null || !state.isWorn()) return;
        Bearer bearer = bearer(player);
        // The ability whose wind-up ran is the one released.
        Ability gathered = bearer.castAt != Long.MIN_VALUE ? Abilities.get(bearer.castAbility) : null;
        Ability ability = gathered != null ? gathered : castAbility(player, state);
        Spectrum light = GLRegistries.byName(ability.light());
        CastMoves.Move move = CastMoves.of(ability);
        long now = BearerPose.clock();
        bearer.castAt = Long.MIN_VALUE;
        // This only shortens the swell: the fade starts now, unless it was already due earlier.
        bearer.swellUntil = Math.min(bearer.swellUntil, now);
        // A fold still winding up is marked released; one already unfolding is left alone.
        if (bearer.foldAt != Long.MIN_VALUE && bearer.unfoldAt == Long.MIN_VALUE) bearer.releasedAt = now;
        // Only the listed abilities aim the release at a crystal target.
        BearerPose.Aimer aim = CastMoves.AIM_AT_HELD_ABILITIES.contains(move.ability()) ? new Held(player) : null;
        BearerPose.body(player).play(player, RingMoves.forHand(move.release(), usesLeftHand(player)), new Gesture("release", now), 8, 0.0F, aim);
        RingVisuals.of(player).addFlare(CAST_FLARE);
        // Only this ability flashes, on beat 2 of the release move.
        if (move.ability().equals("red.plasma")) cue(player, PUNCH_LAND_TICK, 0.0F, () -> true, () -> RingEffects.playMuzzleFlash(player, light));
    }

    /** Abilities that fold the bearer's body, and the kind of fold each plays. */
    private static final Map<String, Integer> FOLD_KINDS = Map.of(
            "indigo.blink", RingGestures.BLINK,
            "indigo.exchange", RingGestures.BLINK,
            "ultraviolet.vanish", RingGestures.VANISH
    );

    private static final float PUNCH_LAND_TICK = 2.0F;

    /** The ability a cast is for: the chosen one, else the first of the bearer's spectrum, else the first green one. */
    static Ability castAbility(Player player, RingState state) {
        // Falls back to a green ability when the bearer's spectrum has none.
        Ability chosen = LightPowers.chosenAbility(state);
        if (chosen != null) return chosen;
        Ability own = Abilities.first(RingEffects.spectrum(player).name());
        return own != null ? own : Abilities.first("green");
    }

    /** The wind-up failed. */
    public static void fizzle(Player player) {
        Bearer bearer = bearer(player);
        bearer.castAt = Long.MIN_VALUE;
        bearer.swellUntil = Math.min(bearer.swellUntil, BearerPose.clock());
        // A fold still winding up unfolds at once, since no release will follow.
        if (bearer.foldAt != Long.MIN_VALUE && bearer.unfoldAt == Long.MIN_VALUE) unfold(bearer, BearerPose.clock(), BLINK_UNFOLD_TICKS);
        // Without a body able to move, the effect plays at once; otherwise it waits for beat 3 of
        // the fizzle move.
        if (!canReact(player)) {
            RingEffects.fizzle(player, RingEffects.palette(player));
            return;
        }
        long now = BearerPose.clock();
        BearerPose.body(player).play(player, RingMoves.forHand(ReactionMoves.FIZZLE, usesLeftHand(player)), new Gesture("fizzle", now), 9, 0.0F, null);
        cue(player, 3.0F, 0.0F, () -> true, () -> RingEffects.fizzle(player, RingEffects.palette(player)));
    }

    /** The ring refused: sparks at the holding hand, and a recoil if the player can react. */
    public static void refused(Player player) {
        HumanoidArm arm = holding(player);
        // The sparks play even when the player can't react; only the recoil needs a living player
        // who isn't a spectator.
        RingEffects.reject(player, RingEffects.palette(player), held(player, arm));
        if (!canReact(player)) return;
        BearerPose.body(player).play(player, RingMoves.forHand(ReactionMoves.REFUSED, arm == HumanoidArm.LEFT), new Gesture("refused", BearerPose.clock()), 9, 0.0F, null);
    }

    /** The ring threw off an unworthy bearer. */
    public static void onFlungOff(Player player) {
        if (!canReact(player)) return;
        BearerPose.body(player).play(player, RingMoves.forHand(ReactionMoves.UNWORTHY, holding(player) == HumanoidArm.LEFT), new Gesture("unworthy", BearerPose.clock()), 9, 0.0F, null);
    }

    /** The suit was struck; the flinch plays on the next {@link #watch}. */
    public static void onSuitStruck(Player player) {
        if (!canReact(player)) return;
        Bearer bearer = bearer(player);
        // Several blows before the next watch keep only the largest, and this one is at least 1.
        bearer.blowPending = Math.max(bearer.blowPending, 1.0F);
    }

    /** The bearer was pushed; the flinch plays on the next {@link #watch}, away from the push. */
    public static void thrown(Player player, Vec3 push) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state == null || !state.isWorn() || !canReact(player)) return;
        Bearer bearer = bearer(player);
        bearer.blowPending = Math.max(bearer.blowPending, ReactionMoves.thrown(push.length()));
        // Reversed so it points the same way as a hit source seen from the bearer, back toward
        // where the push came from.
        bearer.blowFrom = push.reverse();
    }

    /** Plays a flinch away from the hit's source and raises the guard briefly. */
    private static void flinch(Player player, Bearer bearer, float scale) {
        Vec3 from = SuitVisuals.findHitSource(player);
        double dx = from != null ? from.x - player.getX() : 0.0;
        double dz = from != null ? from.z - player.getZ() : 0.0;
        // A known push direction takes precedence over the hit source.
        if (bearer.blowFrom != null) {
            dx = bearer.blowFrom.x;
            dz = bearer.blowFrom.z;
        }
        float[] way = ReactionMoves.blowFrom(dx, dz, player.yBodyRot, DIRECTION);
        BearerPose.Body body = BearerPose.body(player);
        ReactionMoves.blow(body, way[0], way[1], scale);
        body.duck(6);
        // Matches the 6-tick duck. While the guard holds, busy keeps the layer active and pose
        // raises the ring arm.
        bearer.guardUntil = BearerPose.clock() + 6;
    }

    private static final float[] DIRECTION = new float[2];

    /** Resolve at or above which a drop counts as the will breaking, and at or below which it is broken. */
    private static final float WHOLE = 0.10F;
    private static final float BROKEN = 0.02F;
    /** Resolve above which the will-broken gesture is cut short. */
    private static final float RECOVERED_RESOLVE = 0.3F;
    private static final float STREAMING_GLOW = 0.25F;
    private static final float SUMMONED_FLARE = 0.5F;
    private static final float GRIP_STRAIN_GLOW = 0.35F;
    private static final double MAX_SHAPING_DISTANCE = 48.0;

    private static boolean canReact(Player player) {
        return !player.isSpectator() && player.isAlive();
    }

    /** The arm holding the ring item: main hand first, then off hand, else the main arm. */
    static HumanoidArm holding(Player player) {
        // The main hand is checked first, so a ring in both hands counts as main-hand.
        if (player.getMainHandItem().getItem() instanceof RingItem) return player.getMainArm();
        if (player.getOffhandItem().getItem() instanceof RingItem) return player.getMainArm().getOpposite();
        return player.getMainArm();
    }

    /** The position of the given hand, following the first-person view for the local player. */
    private static Supplier<Vec3> held(Player player, HumanoidArm arm) {
        Minecraft mc = Minecraft.getInstance();
        // In first person the local player's hand is drawn from the view, so the effect follows
        // that rather than the body's hand.
        if (player == mc.player && mc.options.getCameraType().isFirstPerson()) return RingEffects.follow(player);
        return () -> Hands.hand(player, arm, mc.getTimer().getGameTimeDeltaPartialTick(false));
    }

    /** Watches one tick of a bearer's state: pending blows, shield hits, will breaking, sculpting, idling and vanishing. */
    public static void watch(Player player, RingState state) {
        Bearer bearer = bearer(player);
        // Blows gathered since the last watch are answered once, at the strongest scale.
        if (bearer.blowPending > 0.0F) {
            flinch(player, bearer, bearer.blowPending);
            bearer.blowPending = 0.0F;
            bearer.blowFrom = null;
        }
        LightMarks.Mark shield = LightMarks.get(player, LightMarks.Kind.SHIELD);
        long now = player.level().getGameTime();
        if (shield == null) {
            // The shield vanished before it was due to expire: it was broken.
            if (bearer.shieldStart != Long.MIN_VALUE && bearer.shieldUntil > now + 1 && canReact(player)) {
                flinch(player, bearer, 1.5F);
            }
            bearer.shieldStart = Long.MIN_VALUE;
        } else {
            // The same shield lost some of its amount: it took a hit.
            if (shield.start() == bearer.shieldStart && shield.amount() < bearer.shieldLeft - 0.01F && canReact(player)) {
                flinch(player, bearer, 0.5F);
            }
            bearer.shieldStart = shield.start();
            bearer.shieldUntil = shield.until();
            bearer.shieldLeft = shield.amount();
        }
        updateWillBreaking(player, state, bearer);
        updateSculpting(player, bearer);
        updateIdle(player, state, bearer);
        LightMarks.Mark hidden = LightMarks.get(player, LightMarks.Kind.VANISHED);
        if (hidden != null) {
            bearer.hiddenUntil = hidden.until();
        } else if (bearer.hiddenUntil != Long.MIN_VALUE) {
            bearer.hiddenUntil = Long.MIN_VALUE;
            // The vanish ended: play the reappearing unfold.
            long clock = BearerPose.clock();
            // Backdating the fold by one tick with a one-tick wind-up makes it fully folded at
            // once. unfoldAt - foldAt is then 1, the end of the wind-up, so the reappearing unfold
            // opens from the full sliver over 6 ticks.
            bearer.foldKind = VANISH;
            bearer.foldWindUp = 1.0F;
            bearer.foldAt = clock - 1;
            bearer.releasedAt = clock;
            unfold(bearer, clock, REAPPEAR_TICKS);
        }
    }

    /** Plays the will-broken gesture when resolve collapses, and cuts it once resolve recovers. */
    private static void updateWillBreaking(Player player, RingState state, Bearer bearer) {
        float resolve = state.resolve();
        float before = bearer.resolve;
        bearer.resolve = resolve;
        // Breaking needs a fall from at least 0.10 to at most 0.02 between two reads. A slow slide
        // that crosses the range over several ticks doesn't trigger it, and the initial -1 never
        // counts.
        if (before >= WHOLE && resolve <= BROKEN && state.power().isOn() && canReact(player)) {
            long now = BearerPose.clock();
            bearer.brokeAt = now;
            bearer.broken = new Gesture("broken", now);
            BearerPose.body(player).play(player, RingMoves.forHand(ReactionMoves.WILL_BROKEN, usesLeftHand(player)), bearer.broken, 9, 0.0F, null);
        } else if (bearer.brokeAt != Long.MIN_VALUE && bearer.broken != null) {
            Gesture broken = bearer.broken;
            BearerPose.Body body = BearerPose.of(player);
            if (body != null && body.playing(broken)) {
                // Cut only once resolve is back above 0.3 and the gesture has run at least 10
                // ticks.
                if (resolve > RECOVERED_RESOLVE && BearerPose.clock() - bearer.brokeAt >= 10.0F) {
                    body.cut(broken, 12.0F);
                    bearer.brokeAt = Long.MIN_VALUE;
                }
            } else {
                // Another gesture took over the body.
                bearer.brokeAt = Long.MIN_VALUE;
            }
        }
    }

    /** Drops the bearers whose entities are no longer in the level. */
    public static void sweep(Level level) {
        // Keeps per-player state from piling up for entities that have left.
        BEARERS.keySet().removeIf(id -> level.getEntity(id) == null);
    }

    /** Forgets every bearer. */
    public static void clear() {
        BEARERS.clear();
    }

    public static void saved(Player player) {
        if (!canReact(player)) return;
        BearerPose.body(player).play(player, RingMoves.forHand(ReactionMoves.SAVED, usesLeftHand(player)), new Gesture("saved", BearerPose.clock()), 9, 0.0F, null);
    }

    /** Opens the glow swell's window. */
    private static void swell(Bearer bearer, long from, float rise, long until) {
        bearer.swellFrom = from;
        // Rise is floored at one tick, so glow never divides by less than 1.
        bearer.swellRise = Math.max(1.0F, rise);
        bearer.swellUntil = until;
    }

    /** The extra ring glow from the cast swell, grip strain and sculpting. */
    public static float glow(Player player, float partialTick) {
        Bearer bearer = BEARERS.get(player.getId());
        if (bearer == null) return 0.0F;
        float glow = 0.0F;
        if (bearer.swellFrom != Long.MIN_VALUE) {
            float now = BearerPose.clock() + partialTick;
            float up = Ease.inCubic((now - bearer.swellFrom) / bearer.swellRise);
            // The swell alone adds at most 0.45.
            glow = GATHERED * up * (1.0F - Ease.smoothstep(bearer.swellUntil, bearer.swellUntil + SWELL_FADE, now));
        }
        float reach = GripVisuals.reach(player, partialTick);
        if (reach > 0.0F) {
            RingState state = player.getExistingDataOrNull(GLAttachments.RING);
            if (state != null) glow += GRIP_STRAIN_GLOW * state.strain() * reach;
        }
        float shaping = shaping(player, bearer, partialTick);
        if (shaping >= 0.0F) {
            // The streaming glow ramps up over the first 3 ticks of forming and fades over 3 ticks
            // after formTicks.
            glow += STREAMING_GLOW * Ease.smoothstep(0.0F, 3.0F, shaping) * (1.0F - Ease.smoothstep(bearer.sculptTicks, bearer.sculptTicks + 3.0F, shaping));
        }
        return glow;
    }

    /** Aims the release at the bearer's most recent crystal target, looked up at most once per tick. */
    private static final class Held implements BearerPose.Aimer {
        private final Player bearer;
        @Nullable
        private LivingEntity held;
        private long lookedAt = Long.MIN_VALUE;

        Held(Player bearer) {
            this.bearer = bearer;
        }

        @Override
        public void aim(Player player, float partialTick, GestureTrack.Aim aim) {
            long now = BearerPose.clock();
            // While there is no live target, search at most once per tick; a live target is kept
            // without searching.
            if ((held == null || !held.isAlive()) && now != lookedAt) {
                lookedAt = now;
                held = findCrystal(bearer);
            }
            if (held == null || !held.isAlive()) return;
            BearerPose.aimAt(player, partialTick, Mth.lerp(partialTick, held.xo, held.getX()), Mth.lerp(partialTick, held.yo, held.getY()) + held.getBbHeight() * 0.5, Mth.lerp(partialTick, held.zo, held.getZ()), aim);
        }
    }

    /** The nearby entity most recently marked with a crystal by {@code bearer}. */
    @Nullable
    static LivingEntity findCrystal(Player bearer) {
        LivingEntity found = null;
        long latest = Long.MIN_VALUE;
        // Searches within 32 blocks of the bearer's box, excluding the bearer.
        for (LivingEntity living : bearer.level().getEntitiesOfClass(LivingEntity.class, bearer.getBoundingBox().inflate(32.0), other -> other != bearer)) {
            LightMarks.Mark mark = LightMarks.get(living, LightMarks.Kind.CRYSTAL);
            // Only marks placed by this bearer count, and the newest start wins.
            if (mark != null && bearer.getUUID().equals(mark.from()) && mark.start() > latest) {
                latest = mark.start();
                found = living;
            }
        }
        return found;
    }

    // ---- the deferred effects ------------------------------------------------------

    /** Schedules {@code effect} for beat {@code tick} of a gesture that started {@code lag} ticks ago. */
    private static void cue(Player player, float tick, float lag, BooleanSupplier still, Runnable effect) {
        float in = BearerPose.until(tick, lag);
        // A beat already more than 2 ticks past is dropped, not played late.
        if (in < -MAX_CUE_LATENESS) return;
        // Scheduled at least one tick ahead, so a cue never fires in the frame that scheduled it,
        // and a cue added while firing waits for a later pass. The tiny subtraction stops a whole
        // number of ticks from rounding up on float error. 3.0 ticks ahead lands on now + 3, 2.3
        // also lands on now + 3, and anything up to 2 ticks late lands on now + 1.
        long at = BearerPose.clock() + Math.max(1, (long) Math.ceil(in - 0.0001F));
        bearer(player).cues.add(new Cue(at, still, effect));
    }

    /** Runs the due cues whose condition still holds, in the order they were added. */
    private static void fire(Bearer bearer) {
        if (bearer.cues.isEmpty()) return;
        long now = BearerPose.clock();
        for (int i = 0; i < bearer.cues.size(); i++) {
            Cue cue = bearer.cues.get(i);
            if (cue.at() <= now) {
                // Removed before it runs, and the index steps back so the next cue isn't skipped.
                // A cue whose condition fails is dropped for good, not retried.
                bearer.cues.remove(i--);
                if (cue.still().getAsBoolean()) cue.effect().run();
            }
        }
    }

    // ---- sculpting -----------------------------------------------------------------

    /** Plays the sculpt gesture once for each construct the player starts forming. */
    private static void updateSculpting(Player player, Bearer bearer) {
        double time = player.level().getGameTime();
        ConstructsPayload.Entry forming = ClientConstructs.forming(player.getUUID(), time);
        if (forming == null) {
            // Kept until forming time plus margin has passed, so the glow and waver can fade out.
            if (bearer.sculptedId != null && !isForming(bearer, time)) bearer.sculptedId = null;
            return;
        }
        ConstructsPayload.Light light = forming.light();
        // Same construct with the same forming start means the gesture has already played.
        if (forming.id().equals(bearer.sculptedId) && light.formedAt() == bearer.sculptedAt) return;
        bearer.sculptedId = forming.id();
        bearer.sculptedAt = light.formedAt();
        bearer.sculptTicks = light.formTicks();
        if (!canReact(player)) return;
        GestureTrack track = RingMoves.forHand(SculptMoves.sculpt(light.formTicks()), usesLeftHand(player));
        // Lag is measured from formedAt, so the gesture and its flare beat line up with when
        // forming began.
        float lag = BearerPose.computeLag(player, light.formedAt(), track);
        BearerPose.body(player).play(player, track, new Gesture("sculpt", light.formedAt()), 3, lag, new Shaped(forming.id()));
        UUID id = forming.id();
        long formedAt = light.formedAt();
        // The flare at beat 6 is skipped if another construct, or a new forming of this one, has
        // replaced it.
        cue(player, 6.0F, lag, () -> id.equals(bearer.sculptedId) && bearer.sculptedAt == formedAt, () -> RingVisuals.of(player).addFlare(SUMMONED_FLARE));
    }

    /** Whether the last sculpted construct is still within its forming time plus a short margin. */
    private static boolean isForming(Bearer bearer, double time) {
        // An 8-tick margin: 20 form ticks started at game time 100 count as forming until 128.
        return bearer.sculptedId != null && time - bearer.sculptedAt <= bearer.sculptTicks + 8.0F;
    }

    /** Ticks since the current construct started forming, or negative when nothing is being sculpted. */
    private static float shaping(Player player, @Nullable Bearer bearer, float partialTick) {
        if (bearer == null || bearer.sculptedId == null) return -1.0F;
        return player.level().getGameTime() - bearer.sculptedAt + partialTick;
    }

    /** Aims the sculpting hand at the construct being formed. */
    private static final class Shaped implements BearerPose.Aimer {
        private final UUID construct;

        Shaped(UUID construct) {
            this.construct = construct;
        }

        @Override
        public void aim(Player player, float partialTick, GestureTrack.Aim aim) {
            ConstructsPayload.Entry entry = ClientConstructs.entry(construct);
            if (entry != null && aimAtShaping(player, partialTick, entry, aim)) SculptMoves.reach(aim);
        }
    }

    /** A construct was dismissed: the hand follows the dissolving construct. */
    public static void onDismissed(Player player) {
        if (!canReact(player)) return;
        BearerPose.Aimer aim = (who, partialTick, to) -> {
            ConstructsPayload.Entry going = ClientConstructs.dissolving(who.getUUID(), (double) who.level().getGameTime() + partialTick);
            if (going != null) aimAtShaping(who, partialTick, going, to);
        };
        BearerPose.body(player).play(player, RingMoves.forHand(SculptMoves.DISMISS, usesLeftHand(player)), new Gesture("dismiss", BearerPose.clock()), 3, 0.0F, aim);
    }

    /** Reused target point for {@link #aimAtShaping}. */
    private static final Vector3d SHAPING_POINT = new Vector3d();

    private static final int IDLE_DELAY_TICKS = 200;
    static final int GLANCE_WINDOW = 600;
    static final int GLANCE_TICKS = 40;
    private static final float GLANCE_CHANCE = 0.60F;
    static final int BLINK = 1;
    static final int VANISH = 2;
    static final float SLIVER_WIDTH = 0.08F;
    static final float STRETCH_HEIGHT = 1.10F;
    static final float BLINK_SPIN = (float) (Math.PI / 2.0);
    static final float VANISH_SPIN = (float) (Math.PI * 4.0);
    static final float BLINK_UNFOLD_TICKS = 4.0F;
    static final float REAPPEAR_TICKS = 6.0F;
    private static final float UNFOLD_OVERSHOOT = 1.5F;
    /** How long after release a fold waits before unfolding anyway. */
    private static final int MAX_TRANSIT_TICKS = 8;
    /** Distance moved that counts as carried by a blink, and distance to the lerp target that counts as arrived. */
    private static final double CARRIED = 1.5;
    private static final double ARRIVED = 0.5;

    /** Aims at the front of a construct's hologram; false when it cannot be placed or is too far away. */
    private static boolean aimAtShaping(Player player, float partialTick, ConstructsPayload.Entry construct, GestureTrack.Aim aim) {
        if (!(player.level() instanceof ClientLevel level)) return false;
        // The hologram's front point is written into the shared SHAPING_POINT.
        if (!HologramPieces.front(level, construct, (double) level.getGameTime() + partialTick, SHAPING_POINT)) return false;
        double dx = SHAPING_POINT.x - player.getX(), dy = SHAPING_POINT.y - player.getEyeY(), dz = SHAPING_POINT.z - player.getZ();
        // Squared comparison: beyond 48 blocks the hand doesn't aim.
        if (dx * dx + dy * dy + dz * dz > MAX_SHAPING_DISTANCE * MAX_SHAPING_DISTANCE) return false;
        BearerPose.aimAt(player, partialTick, SHAPING_POINT.x, SHAPING_POINT.y, SHAPING_POINT.z, aim);
        return true;
    }

    /** A construct was copied at {@code at}: the hand reaches toward it. */
    public static void copied(Player player, Vec3 at) {
        if (!canReact(player)) return;
        BearerPose.body(player).play(player, RingMoves.forHand(SculptMoves.COPY, usesLeftHand(player)), new Gesture("copy", BearerPose.clock()), 3, 0.0F, (who, partialTick, to) -> BearerPose.aimAt(who, partialTick, at, to));
    }

    /** A block was refused: a jolt through the ring arm. */
    public static void onBlockRefused(Player player) {
        if (!canReact(player)) return;
        BearerPose.body(player).jolt(usesLeftHand(player) ? 13 : 10, 3.0F);
    }

    /** The ring spoke: the bearer listens. */
    public static void onRingSpeaks(Player player) {
        if (!canReact(player)) return;
        BearerPose.body(player).play(player, RingMoves.forHand(RingMoves.LISTENING, usesLeftHand(player)), new Gesture("listen", BearerPose.clock()), 0, 0.0F, null);
    }

    /**
     * The tick within idle window {@code window} at which player {@code id} glances at the ring, or -1 for
     * none. Deterministic per player and window; only even windows can glance.
     */
    static int getGlanceTick(int id, long window) {
        // Odd windows never glance, so two glances are at least 641 ticks apart: tick 559 of
        // window 0, then at the earliest tick 0 of window 2, which is 1200.
        if ((window & 1) != 0) return -1;
        // The multiply and xor-shift steps spread id and window over all 64 bits, so neighbouring
        // ids or windows get unrelated glance schedules that stay the same on every client.
        long h = (long) id * 0x9E3779B97F4A7C15L ^ window * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * -4658895280553007687L;
        h ^= h >>> 29;
        // The low 16 bits, read as a fraction from 0 to just under 1, decide whether this window
        // glances; below 0.60 means about 60% of even windows, or 30% of all windows.
        if ((h & 0xFFFF) / 65536.0F >= GLANCE_CHANCE) return -1;
        // Higher bits pick the start tick, masked so the remainder is never negative. The range is
        // 0 to 559 (600 - 40), so a 40-tick glance always ends inside its own window.
        return (int) (((h >>> 16) & 0x7FFFFFFFL) % (GLANCE_WINDOW - GLANCE_TICKS));
    }

    /** Plays an occasional glance while the bearer has stood still with the ring on for a while. */
    private static void updateIdle(Player player, RingState state, Bearer bearer) {
        long now = player.level().getGameTime();
        double dx = player.getX() - player.xo, dz = player.getZ() - player.zo;
        // Still means on the ground, moving less than 0.01 blocks per tick horizontally (squared,
        // under 1.0E-4), not using an item, and with the ring powered on. Vertical motion isn't
        // checked.
        boolean still = player.onGround() && dx * dx + dz * dz < 1.0E-4 && !player.isUsingItem() && state.power().isOn();
        if (!still) {
            bearer.stillSince = now;
            return;
        }
        // stillSince starts at half of Long.MAX_VALUE, so now - stillSince stays far below 200
        // without overflowing. A bearer must therefore be seen not still once before the 200-tick
        // idle count can start.
        if (now - bearer.stillSince < IDLE_DELAY_TICKS || !canReact(player)) return;
        // Window index and tick within it: at game time 12345 that is window 20, tick 345. The
        // glance plays only on the exact tick getGlanceTick picks.
        int at = getGlanceTick(player.getId(), now / GLANCE_WINDOW);
        if (at < 0 || now % GLANCE_WINDOW != at) return;
        BearerPose.body(player).play(player, RingMoves.forHand(RingMoves.GLANCE, usesLeftHand(player)), new Gesture("glance", now), 0, 0.0F, null);
    }

    // ---- the fold ------------------------------------------------------------------

    private static final float[] FOLDED = new float[3];
    private static final int CHOSEN_SWELL_DELAY = 6;
    private static final float CHARGE_REACH = 1.2F;
    private static final float OATH_DELAY = 10.0F;
    private static final float OATH_TICKS = 8.0F;
    private static final float DRINK_SWAY_HZ = 1.5F;
    private static final float DRINK_SWAY = 0.03F;

    private static void unfold(Bearer bearer, long now, float ticks) {
        bearer.unfoldAt = now;
        bearer.unfoldTicks = ticks;
    }

    /** Decides when a running fold starts unfolding, and ends it once the unfold has run. */
    private static void folding(Player player, Bearer bearer, long now) {
        if (bearer.unfoldAt != Long.MIN_VALUE) {
            // The fold ends once the unfold has run its ticks: an unfold of 4 ticks started at
            // tick 100 ends the fold at tick 105.
            if (now - bearer.unfoldAt > bearer.unfoldTicks) bearer.foldAt = Long.MIN_VALUE;
            return;
        }
        if (bearer.releasedAt == Long.MIN_VALUE) {
            // Never released: unfold once the wind-up is well past.
            if (now - bearer.foldAt > bearer.foldWindUp + 6.0F) unfold(bearer, now, BLINK_UNFOLD_TICKS);
            return;
        }
        boolean hasWaited = now - bearer.releasedAt >= MAX_TRANSIT_TICKS;
        if (bearer.foldKind == VANISH) {
            // An invisible bearer needs no fold shape, so the fold ends without an unfold. The
            // reappearance is played from watch once the vanish mark goes.
            if (player.isInvisible()) {
                bearer.foldAt = Long.MIN_VALUE;
            } else if (hasWaited) {
                unfold(bearer, now, BLINK_UNFOLD_TICKS);
            }
            return;
        }
        // A blink unfolds once the bearer has moved and is drawn at the new position.
        boolean carried = player.position().distanceToSqr(bearer.foldFrom) > CARRIED * CARRIED;
        // The local player counts as drawn at once. Another player must be within 0.5 blocks of
        // its lerp target, so the unfold isn't shown before its model arrives.
        boolean drawnThere = player == Minecraft.getInstance().player
                || player.position().distanceToSqr(player.lerpTargetX(), player.lerpTargetY(), player.lerpTargetZ()) < ARRIVED * ARRIVED;
        // 8 ticks after release the blink unfolds anyway, whether or not the bearer was carried.
        if (carried && drawnThere || hasWaited) unfold(bearer, now, BLINK_UNFOLD_TICKS);
    }

    /** Applies a running fold to the body's {width, height, spin} factors; false when none runs. */
    private static boolean fold(Player player, float partialTick, float[] fold) {
        Bearer bearer = BEARERS.get(player.getId());
        if (bearer == null || bearer.foldAt == Long.MIN_VALUE) return false;
        float t = BearerPose.clock() - bearer.foldAt + partialTick;
        // The unfold start is passed relative to the fold start; NaN tells folded that no unfold
        // has begun.
        float unfoldAt = bearer.unfoldAt == Long.MIN_VALUE ? Float.NaN : bearer.unfoldAt - bearer.foldAt;
        if (!folded(bearer.foldKind, t, bearer.foldWindUp, unfoldAt, bearer.unfoldTicks, FOLDED)) return false;
        // Width and height scale whatever earlier layers set, and spin adds to it, so a fold
        // combines with the other layers' factors.
        fold[0] *= FOLDED[0];
        fold[1] *= FOLDED[1];
        fold[2] += FOLDED[2];
        return true;
    }

    /**
     * The fold shape at time {@code t} into it: {@code out} gets width scale, height scale and spin.
     * {@code unfoldAt} is NaN while not unfolding. False when no fold applies.
     */
    static boolean folded(int kind, float t, float windUp, float unfoldAt, float unfoldTicks, float[] out) {
        // Reset to the neutral shape first, so every false return leaves out at width 1, height 1
        // and no spin.
        out[1] = 1.0F;
        out[0] = 1.0F;
        out[2] = 0.0F;
        if (t < 0.0F || (kind != BLINK && kind != VANISH)) return false;
        float spin = kind == BLINK ? BLINK_SPIN : VANISH_SPIN;
        // Once unfolding, the shape is frozen where the unfold began. An unfold cut in mid wind-up
        // therefore opens from a half-folded body, not from the full sliver.
        boolean unfolding = !Float.isNaN(unfoldAt) && t >= unfoldAt;
        float at = unfolding ? unfoldAt : t;
        float across;
        float along;
        float turned;
        if (at < windUp) {
            // The floor guards against a zero wind-up.
            float f = Ease.inCubic(at / Math.max(windUp, 0.001F));
            across = Ease.lerp(1.0F, SLIVER_WIDTH, f);
            along = Ease.lerp(1.0F, STRETCH_HEIGHT, f);
            turned = spin * f;
        } else {
            // After the wind-up a blink narrows to nothing, while a vanish keeps a thin sliver.
            across = kind == BLINK ? 0.0F : SLIVER_WIDTH;
            along = STRETCH_HEIGHT;
            turned = spin;
        }
        if (unfolding) {
            float u = (t - unfoldAt) / Math.max(unfoldTicks, 0.001F);
            // The unfold has run its full length, so no fold applies any more.
            if (u >= 1.0F) return false;
            // Width eases with overshoot, so it can briefly pass 1 before settling; height and
            // spin ease without overshoot.
            across = Ease.lerp(across, 1.0F, Ease.outBack(u, UNFOLD_OVERSHOOT));
            along = Ease.lerp(along, 1.0F, Ease.outCubic(u));
            turned *= 1.0F - Ease.outCubic(u);
        }
        // Clamped so an easing that dips below zero never gives a negative scale.
        out[0] = Math.max(0.0F, across);
        out[1] = Math.max(0.0F, along);
        out[2] = turned;
        return true;
    }

    // ---- hand-offs -----------------------------------------------------------------

    /** Puts the ring on. */
    public static void putOn(Player player) {
        long now = BearerPose.clock();
        Bearer bearer = bearer(player);
        bearer.handedAt = now;
        bearer.puttingOn = true;
        bearer.handedBand = null;
        BearerPose.body(player).play(player, RingMoves.forHand(RingMoves.WEAR, usesLeftHand(player)), new Gesture("wear", now), 5, 0.0F, null);
        // The wear effect plays only if the ring is on by beat 3.
        cue(player, 3.0F, 0.0F, () -> BearerPose.isRingWorn(player), () -> RingEffects.wear(player, RingEffects.palette(player)));
    }

    /** Takes the ring off; the other hand shows the removal effect. */
    public static void takeOff(Player player) {
        long now = BearerPose.clock();
        Bearer bearer = bearer(player);
        bearer.handedAt = now;
        bearer.puttingOn = false;
        // Captured now, so the removal effect and handedBand use the band as it was when the
        // take-off began.
        Spectrum band = RingEffects.spectrum(player);
        bearer.handedBand = band;
        boolean left = usesLeftHand(player);
        BearerPose.body(player).play(player, RingMoves.forHand(RingMoves.REMOVE, left), new Gesture("remove", now), 5, 0.0F, null);
        HumanoidArm other = left ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        // Plays at the other hand on beat 10, and only if the ring is actually off by then.
        cue(player, 10.0F, 0.0F, () -> !BearerPose.isRingWorn(player), () -> RingEffects.remove(player, band.palette(), held(player, other)));
    }

    /** The ring chose the player; when {@code came} is known, the body turns toward where the ring came from. */
    public static void chosen(Player player, @Nullable Vec3 came) {
        long now = BearerPose.clock();
        Bearer bearer = bearer(player);
        // Clears any running hand-off, so its band stops showing.
        bearer.handedAt = Long.MIN_VALUE;
        // The swell starts 6 ticks in and rises over 21, reaching tick 27, the same beat as the
        // bind burst below. Its fade starts at once from there.
        swell(bearer, now + CHOSEN_SWELL_DELAY, 21.0F, now + 27);
        BearerPose.Aimer aim = came == null ? null : (who, partialTick, to) -> BearerPose.aimAt(who, partialTick, came, to);
        GestureTrack track = came == null ? RingMoves.CHOSEN : RingMoves.TAKEN;
        BearerPose.body(player).play(player, RingMoves.forHand(track, usesLeftHand(player)), new Gesture("chosen", now), 5, 0.0F, aim);
        RingEffects.playBindGathering(player, RingEffects.palette(player));
        cue(player, 27.0F, 0.0F, () -> BearerPose.isRingWorn(player), () -> RingEffects.playBindBurst(player, RingEffects.palette(player)));
    }

    /** Where the ring sits during a hand-off move, or {@code null} when none is running. */
    @Nullable
    public static RingMoves.Band getHandoverBand(Player player, float partialTick) {
        Bearer bearer = BEARERS.get(player.getId());
        if (bearer == null || bearer.handedAt == Long.MIN_VALUE) return null;
        float t = BearerPose.clock() - bearer.handedAt + partialTick;
        // A put-on shows the band for 3 ticks, up to its wear-effect beat. A take-off shows it for
        // 11 ticks, one past its removal beat at 10.
        if (bearer.puttingOn ? t >= 3.0F : t >= 11.0F) return null;
        return RingMoves.getHandoverBand(bearer.puttingOn, t);
    }

    /** The band shown during a running hand-off, if any. */
    @Nullable
    public static Spectrum handedBand(Player player) {
        Bearer bearer = BEARERS.get(player.getId());
        return bearer != null && bearer.handedAt != Long.MIN_VALUE ? bearer.handedBand : null;
    }

    /** The name of the worn ring's spectrum, else the player's own. */
    static String band(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn() ? RingItem.spectrum(state.ring()).name() : RingEffects.spectrum(player).name();
    }

    static boolean usesLeftHand(Player player) {
        return player.getMainArm() == HumanoidArm.LEFT;
    }

    // ---- suit & power --------------------------------------------------------------

    /** Plays the ignite or power-down move for a change of ring power. */
    public static void onPowerChanged(Player player, RingPower from, RingState state) {
        long at = state.powerChangedAt();
        BearerPose.Body body = BearerPose.body(player);
        boolean left = usesLeftHand(player);
        switch (state.power()) {
            case ACTIVATING: {
                // Floored at one tick so the ignite move always has a length.
                int ticks = Math.max(1, state.transitionTicks());
                GestureTrack track = RingMoves.forHand(RingMoves.ignite(ticks, band(player)), left);
                float lag = BearerPose.computeLag(player, at, track);
                body.play(player, track, new Gesture("ignite", at), 4, lag, null);
                RingEffects.gathering(player, RingEffects.spectrum(player), RingMoves.lit(ticks));
                // The activation burst waits for the lit beat, and is skipped if that activation
                // was cut off in between.
                cue(player, RingMoves.lit(ticks), lag, () -> lighting(player, at), () -> {
                    RingEffects.playActivation(player, RingEffects.palette(player));
                    RingVisuals.of(player).addFlare(0.7F);
                });
                break;
            }
            case DEACTIVATING: {
                // Only a power-down from an on state gets a move.
                if (!from.isOn()) return;
                // A long power-down means the ring ran dry.
                boolean dry = state.transitionTicks() >= 16;
                GestureTrack track = RingMoves.forHand(dry ? RingMoves.RUN_DRY : RingMoves.POWER_DOWN, left);
                body.play(player, track, new Gesture(dry ? "dry" : "down", at), 4, BearerPose.computeLag(player, at, track), null);
                if (dry) {
                    Bearer bearer = bearer(player);
                    // Keyed to this power change's tick, so updateRunningDry stops as soon as
                    // another change replaces it.
                    bearer.dryAt = at;
                    bearer.guttered = false;
                }
                break;
            }
            default:
                break;
        }
    }

    private static boolean lighting(Player player, long at) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn() && isStillLighting(state.power(), state.powerChangedAt(), at);
    }

    /** Whether the activation started at {@code at} is still running or has completed since. */
    static boolean isStillLighting(RingPower power, long changedAt, long at) {
        // True while still activating with the same start tick, or if it has since turned ACTIVE
        // by a later change. For an activation started at tick 100: ACTIVATING at 100 counts,
        // ACTIVE since 120 counts, and a new ACTIVATING at 130 does not.
        return power == RingPower.ACTIVATING ? changedAt == at : power == RingPower.ACTIVE && changedAt > at;
    }

    /** Plays the suit-up or suit-down move, once per suit change. */
    public static void onSuitChanged(Player player, RingState state) {
        long at = state.suitChangedAt();
        boolean suited = state.suited();
        Bearer bearer = bearer(player);
        // Repeated reports of the same change are ignored. A new change tick or suited flag plays
        // again.
        if (bearer.suitAt == at && bearer.suited == suited) return;
        bearer.suitAt = at;
        bearer.suited = suited;
        boolean left = usesLeftHand(player);
        BearerPose.Body body = BearerPose.body(player);
        if (suited) {
            GestureTrack track = RingMoves.forHand(RingMoves.SUIT_UP, left);
            float lag = BearerPose.computeLag(player, at, track);
            body.play(player, track, new Gesture("suit", at), 4, lag, null);
            // The strike plays only if the suit is still in the state set by this change.
            cue(player, RingMoves.SUIT_STRIKE, lag, () -> isSuitUnchanged(player, at, true), () -> SuitVisuals.struck(player));
        } else {
            GestureTrack track = RingMoves.forHand(RingMoves.SUIT_DOWN, left);
            float lag = BearerPose.computeLag(player, at, track);
            body.play(player, track, new Gesture("unsuit", at), 4, lag, null);
            cue(player, 30.0F, lag, () -> isSuitUnchanged(player, at, false), () -> SuitVisuals.returned(player));
        }
    }

    private static boolean isSuitUnchanged(Player player, long at, boolean suited) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.suitChangedAt() == at && state.suited() == suited;
    }

    /** Per-frame pose: fires cues, expires stale state, and blends charging, strain and guard poses. */
    private static void pose(Player player, BearerPose.Body body, PoseBlend blend) {
        Bearer bearer = BEARERS.get(player.getId());
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (bearer != null) {
            fire(bearer);
            updateRunningDry(player, body, bearer, state);
            long now = BearerPose.clock();
            // The swell is kept until its 3-tick fade is over.
            if (bearer.swellFrom != Long.MIN_VALUE && now > bearer.swellUntil + SWELL_FADE) bearer.swellFrom = Long.MIN_VALUE;
            Ability gathering = bearer.castAt != Long.MIN_VALUE ? Abilities.get(bearer.castAbility) : null;
            // The wind-up ends once its coil move has run, or at once if the ability name no
            // longer resolves.
            if (bearer.castAt != Long.MIN_VALUE && (gathering == null || now > bearer.castAt + CastMoves.of(gathering).coil().length())) {
                bearer.castAt = Long.MIN_VALUE;
            }
            // Hand-off state is kept 12 ticks, longer than either band window.
            if (bearer.handedAt != Long.MIN_VALUE && now > bearer.handedAt + 10.0F + 2.0F) bearer.handedAt = Long.MIN_VALUE;
            if (bearer.foldAt != Long.MIN_VALUE) folding(player, bearer, now);
        }
        HumanoidArm arm = player.getMainArm();
        // 10 is the right arm's first channel and 13 the left's, as in usesLeftHand elsewhere.
        // side mirrors sideways angles for the left arm.
        int ring = arm == HumanoidArm.RIGHT ? 10 : 13;
        int other = ring == 10 ? 13 : 10;
        float side = ring == 10 ? 1.0F : -1.0F;
        // Degrees to radians.
        float lookDown = player.getXRot() * 0.017453292F;
        float lookYaw = Mth.wrapDegrees(player.getYHeadRot() - player.yBodyRot) * 0.017453292F;
        if (state != null && state.isWorn()) {
            float charge = RingVisuals.of(player).charge(1.0F);
            if (charge > 0.0F) charging(player, blend, ring, other, side, charge, lookDown, lookYaw);
            // Strain eases in between 0.85 and 0.95, and only while the ring is on.
            float strained = state.power().isOn() ? Ease.smoothstep(0.85F, FULL_STRAIN, state.strain()) : 0.0F;
            if (strained > 0.0F) blend.over(7, body.own(7) + STRAINED_HUNCH, strained);
        }
        if (bearer != null && bearer.guardUntil >= BearerPose.clock()) {
            blend.over(ring, -1.6F, 1.0F);
            blend.over(ring + 1, -0.6F * side, 1.0F);
            blend.over(ring + 2, 0.1F * side, 1.0F);
            // Tunes springs on the ring arm's channels while the guard holds.
            body.tuneSprings(ring, ring + 3, 300.0F, 0.6F);
        }
    }

    private static final GestureTrack.Aim CHARGE_AIM = new GestureTrack.Aim();
    private static final float READY = -0.12F;
    private static final float RESOLVE_SHAKE = 0.05F;
    private static final float STRAINED_FORWARD = 0.20F;
    private static final float STRAINED_SHAKE = 0.035F;
    private static final float STRAINED_HZ = 11.0F;
    private static final float FULL_STRAIN = 0.95F;
    private static final float STRAINED_HUNCH = 0.08F;

    /**
     * The charging pose: the ring arm raised along the look, or aimed at the linked power core, with the
     * other arm joining in once charging has run for a while.
     */
    private static void charging(Player player, PoseBlend blend, int ring, int other, float side, float charge, float lookDown, float lookYaw) {
        Vec3 core = PowerBatteryClient.linkedCore(player);
        // With no linked core, the arm rises along the look direction instead.
        if (core == null) {
            blend.over(ring, -1.45F + lookDown * 0.7F, charge);
            blend.over(ring + 1, -0.12F * side + lookYaw * 0.7F, charge);
            blend.over(ring + 2, 0.0F, charge);
            return;
        }
        computeChargeAim(core.subtract(player.getEyePosition()), player.yBodyRot, CHARGE_AIM);
        float turn = CHARGE_AIM.turn;
        blend.over(ring, CHARGE_AIM.pitch - 1.5707964F, charge);
        blend.over(ring + 1, CHARGE_AIM.yaw - turn, charge);
        blend.over(ring + 2, 0.0F, charge);
        if (turn != 0.0F) {
            blend.over(22, turn, charge);
            // The head follows only as the body turn grows, fully by 0.3 radians.
            float head = charge * Ease.smoothstep(0.0F, 0.3F, Math.abs(turn));
            blend.over(8, CHARGE_AIM.pitch - lookDown, head);
            // Converted to degrees to wrap into -180..180 and back again, so the head turns the
            // short way.
            blend.over(9, Mth.wrapDegrees((CHARGE_AIM.yaw - lookYaw) * 57.295776F) * 0.017453292F, head);
        }
        long since = PowerBatteryClient.chargingSince(player);
        if (since == Long.MIN_VALUE) return;
        // The other arm joins between 10 and 18 ticks after charging began.
        float oath = charge * Ease.smoothstep(OATH_DELAY, OATH_DELAY + OATH_TICKS, player.level().getGameTime() - since);
        if (oath <= 0.0F) return;
        blend.over(other, -1.02F, oath);
        blend.over(other + 1, 1.04F * side, oath);
        blend.over(other + 2, 0.15F * side, oath);
        blend.add(8, 0.2F * oath);
        blend.add(5, 0.03F * oath);
        blend.add(2, 0.04F * oath);
    }

    /** The arm aim toward {@code way} relative to the body's yaw, extended by the charge reach. */
    static void computeChargeAim(Vec3 way, float bodyYaw, GestureTrack.Aim aim) {
        BearerPose.aim(way.x, way.y, way.z, bodyYaw, aim);
        RingMoves.reach(aim, CHARGE_REACH);
    }

    /** Small additive motions on the ring arm: the ready lift, strain and resolve shakes, and the charging sway. */
    private static void addFlourish(Player player, BearerPose.Body body, float partialTick, float[] add) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state == null || !state.isWorn()) return;
        int ring = usesLeftHand(player) ? 13 : 10;
        // Scaled by how free the ring arm is, so a gesture holding the arm mutes these flourishes.
        float free = body.mask(ring);
        if (free <= 0.0F) return;
        RingVisuals visuals = RingVisuals.of(player);
        // Game ticks to seconds, at 20 ticks per second.
        float seconds = (player.level().getGameTime() + partialTick) / 20.0F;
        if (state.power().isOn()) {
            float strained = Ease.smoothstep(0.85F, FULL_STRAIN, state.strain());
            add[ring] += (READY - STRAINED_FORWARD * strained) * free;
            // The shake is scaled by 1 - resolve, so it grows as resolve falls.
            add[ring] += RESOLVE_SHAKE * (1.0F - state.resolve()) * visuals.shaken(seconds) * free;
            if (strained > 0.0F) {
                add[ring] += STRAINED_SHAKE * strained * GestureTrack.tremble(seconds * STRAINED_HZ, player.getId() + 23) * free;
            }
        }
        long since = PowerBatteryClient.chargingSince(player);
        if (since == Long.MIN_VALUE) return;
        float charge = visuals.charge(partialTick);
        if (charge <= 0.0F) return;
        float drinking = (player.level().getGameTime() - since + partialTick) / 20.0F;
        // A 1.5 Hz sway; 6.2831855 is 2π.
        add[ring] += DRINK_SWAY * charge * Mth.sin(drinking * DRINK_SWAY_HZ * 6.2831855F) * free;
    }

    /** Charging completed. */
    public static void charged(Player player) {
        if (!canReact(player)) {
            RingEffects.playChargeComplete(player, RingEffects.palette(player));
            return;
        }
        BearerPose.body(player).play(player, RingMoves.forHand(RingMoves.CHARGED, usesLeftHand(player)), new Gesture("charged", BearerPose.clock()), 1, 0.0F, null);
        cue(player, 3.0F, 0.0F, () -> BearerPose.isRingWorn(player), () -> RingEffects.playChargeComplete(player, RingEffects.palette(player)));
    }

    /** The link to the power source broke. */
    public static void onLinkBroken(Player player) {
        if (!canReact(player)) return;
        BearerPose.body(player).play(player, RingMoves.forHand(ReactionMoves.SNAPPED, usesLeftHand(player)), new Gesture("snapped", BearerPose.clock()), 9, 0.0F, null);
    }

    /** While the ring runs dry, jolts the ring arm each time the light gutters. */
    private static void updateRunningDry(Player player, BearerPose.Body body, Bearer bearer, @Nullable RingState state) {
        if (bearer.dryAt == Long.MIN_VALUE) return;
        if (state == null || !state.isWorn() || state.power() != RingPower.DEACTIVATING || state.powerChangedAt() != bearer.dryAt) {
            bearer.dryAt = Long.MIN_VALUE;
            return;
        }
        float since = player.level().getGameTime() - bearer.dryAt;
        // No jolts past tick 16, the same threshold that marks a dry power-down.
        if (since > 16.0F) return;
        boolean guttered = RingVisuals.of(player).sputter(since) < GUTTER_THRESHOLD;
        // One jolt for each new gutter once the first 4 ticks have passed; staying guttered
        // doesn't repeat it.
        if (guttered && !bearer.guttered && since >= 4.0F) body.jolt(usesLeftHand(player) ? 13 : 10, SAG_JOLT);
        bearer.guttered = guttered;
    }

    /** Trembling on the ring arm: wavering while sculpting and shaking while the ring runs dry. */
    private static void tremble(Player player, BearerPose.Body body, float partialTick, float[] add) {
        Bearer bearer = BEARERS.get(player.getId());
        if (bearer == null) return;
        int ring = usesLeftHand(player) ? 13 : 10;
        float shaping = shaping(player, bearer, partialTick);
        // The waver fades in over ticks 6 to 8 of forming, then out from formTicks to formTicks +
        // 8, the same margin isForming allows.
        if (shaping > 6.0F && shaping < bearer.sculptTicks + 8.0F) {
            float held = Ease.smoothstep(6.0F, 8.0F, shaping) * (1.0F - Ease.smoothstep(bearer.sculptTicks, bearer.sculptTicks + 8.0F, shaping));
            float waver = 0.04F * (1.0F - ConstructWaver.steadiness(player.getUUID(), partialTick)) * held;
            if (waver > 0.0F) {
                add[ring] += waver * GestureTrack.tremble(shaping / 20.0F * 7.0F, player.getId() + 11);
                add[ring + 2] += 0.6F * waver * GestureTrack.tremble(shaping / 20.0F * 7.0F, player.getId() + 17);
            }
        }
        if (bearer.dryAt == Long.MIN_VALUE) return;
        float since = player.level().getGameTime() - bearer.dryAt + partialTick;
        // The dry shake runs only within 16 ticks, fading in over the first 3 and out over the
        // last 2.
        if (since <= 0.0F || since >= 16.0F) return;
        float fade = Ease.smoothstep(0.0F, 3.0F, since) * (1.0F - Ease.smoothstep(14.0F, 16.0F, since));
        float shake = DRY_SHAKE * (1.0F - RingVisuals.of(player).sputter(since)) * fade;
        add[ring] += shake * GestureTrack.tremble(since / 20.0F * 9.0F, player.getId());
        add[ring + 2] += 0.6F * shake * GestureTrack.tremble(since / 20.0F * 9.0F, player.getId() + 5);
    }
}
