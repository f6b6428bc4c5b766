package io.github.priteto.createlanterns.client.anim;

import io.github.priteto.createlanterns.client.flight.FlightControls;
import io.github.priteto.createlanterns.client.grip.HeldLimbs;
import io.github.priteto.createlanterns.ring.FlightLimits;
import io.github.priteto.createlanterns.ring.HeroLandings;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.PoseBlend;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * How a bearer comes down: the crouch ahead of the ground, the landing, and the rise out of it. A
 * soft landing gives at the knees; a hero landing drops to one knee with the ring fist planted,
 * holds, looks up and rises.
 *
 * <p>Landings are read off each player's own motion with the thresholds the server charges them
 * by ({@link HeroLandings}), so remote bearers land the same way. Keyed by entity id and applied
 * through {@link BearerPose} as a layer; the first-person view follows the same {@link Moment}s.
 */
public final class Landings {
    public static final BearerPose.Layer LAYER = new BearerPose.Layer() {
        // Wanted while a ring that takes landings is in the air, so the approach is measured
        // before the ground comes.
        @Override public boolean wants(Player player) {
            return TRACKS.containsKey(player.getId()) || !player.onGround() && HeroLandings.absorbsFall(player);
        }

        @Override public void pose(Player player, BearerPose.Body body, PoseBlend blend) {
            Landings.pose(player, body, blend);
        }

        @Override public void forget(int entityId) {
            TRACKS.remove(entityId);
        }
    };

    /** How many ticks ahead the ground is looked for while falling. */
    private static final int BRACE_TICKS = 4;
    /** Least fall, blocks per tick, that braces at all. */
    private static final float BRACE_FALL = 0.2F;
    /** Ticks after touching down before moving may start the rise. */
    private static final int MIN_RISE_TICKS = 2;
    /** Step on the ground, blocks per tick, that counts as moving off. */
    private static final double MOVING = 0.05D;
    /** Ticks a hero landing holds at least, and a soft one. */
    private static final int HERO_HOLD = 12;
    private static final int SOFT_HOLD = 2;
    /** Ticks the rise takes at its own pace. */
    private static final float HERO_RISE = 10.0F;
    private static final float SOFT_RISE = 6.0F;
    /** Pace of a rise begun early, by moving off; the view rises at the same pace. */
    private static final float EARLY_PACE = 1.6F;
    /** Descent, blocks per tick, at which a hero landing is at full strength. */
    private static final double FULL_HERO = 3.0D;
    /** Ticks into a hero landing over which the head comes up. */
    private static final int LOOK_UP_FROM = 4;
    private static final int LOOK_UP_UNTIL = 8;
    /** The crouch of a hero landing and the deepest soft one. */
    private static final float HERO_CROUCH = 0.45F;
    private static final float SOFT_CROUCH = 0.22F;

    private static final Int2ObjectMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();

    /** Counts landings so each one gets its own serial. */
    private static int landingCount;

    private Landings() {}

    /** One player's approach and last landing. */
    private static final class Track {
        /** The last two airborne per-tick drops, newest first, as the server averages them. */
        double lastDrop;
        double previousDrop;
        /** A drop outside flight makes a fall; flying clears it. */
        boolean fell;
        /** How near the ground is while falling, 0 to 1, and the crouch eased toward it. */
        float brace;
        boolean braceHero;
        float braced;
        /** The serial of the last landing, 0 before any. */
        int serial;
        @Nullable Landing landing;
    }

    /** A landing being played. */
    private static final class Landing {
        final int serial;
        final boolean hero;
        final float strength;
        final float speed;
        final int hold;
        /** Pose calls since touching down. */
        int age;
        /** The age the rise began at, or -1 while still held. */
        int rising = -1;

        Landing(int serial, boolean hero, float strength, float speed, int hold) {
            this.serial = serial;
            this.hero = hero;
            this.strength = strength;
            this.speed = speed;
            this.hold = hold;
        }

        /** Ticks the rise takes from where it began; an early rise goes faster. */
        float riseTicks() {
            return (hero ? HERO_RISE : SOFT_RISE) / (rising < hold ? EARLY_PACE : 1.0F);
        }
    }

    /**
     * Where this player is in coming down, or null when nothing is tracked. {@code brace} is how
     * near the ground is while falling, {@code braceHero} whether that landing would be a hero one.
     * {@code landing} is set once there has been a landing: {@code serial} names it, {@code since}
     * is ticks plus partial tick since touching down, {@code rising} is the {@code since} the rise
     * began at (-1 while held), {@code strength} (0 to 1) weighs a hero landing, {@code speed} is
     * the descent in blocks per tick and {@code hold} how many ticks it holds before rising.
     */
    @Nullable
    public static Moment moment(Player player, float partialTick) {
        Track track = TRACKS.get(player.getId());
        if (track == null) return null;
        Landing landing = track.landing;
        if (landing == null) {
            return new Moment(track.brace, track.braceHero, false, track.serial, 0.0F, -1.0F, false, 0.0F, 0.0F, 0);
        }
        // Each pose call draws with the old age and then advances it, so after the landing tick
        // since runs from 0.
        return new Moment(track.brace, track.braceHero, true, landing.serial, (landing.age - 1) + partialTick,
            landing.rising, landing.hero, landing.strength, landing.speed, landing.hold);
    }

    public record Moment(float brace, boolean braceHero, boolean landing, int serial, float since, float rising,
                         boolean hero, float strength, float speed, int hold) {}

    /** Whether this player is down in a hero landing, fist planted, and has not begun to rise. */
    public static boolean heroic(Player player) {
        Track track = TRACKS.get(player.getId());
        return track != null && track.landing != null && track.landing.hero && track.landing.rising < 0;
    }

    /** Shared by every player and every call. The highest channel written is 21. */
    private static final float[] POSE = new float[23];

    private static void pose(Player player, BearerPose.Body body, PoseBlend blend) {
        Track track = TRACKS.get(player.getId());
        boolean takes = HeroLandings.absorbsFall(player) && !FlightLimits.weightless(player.level(), player.getY())
            && !player.isPassenger() && !HeldLimbs.active(player);
        if (track == null) {
            if (!takes || body.onGround) return;
            TRACKS.put(player.getId(), track = new Track());
        }
        boolean flying = FlightControls.flying(player);

        // A landing is the tick the body goes from air to ground. This runs before the drops below
        // are cleared for the ground.
        if (takes && body.onGround && !body.wasOnGround) {
            double descent = Math.max(0.0D, (track.lastDrop + track.previousDrop) / 2.0D);
            int kind = HeroLandings.kind(descent, track.fell);
            if (kind > 0) landed(player, body, track, kind == 2, descent);
        }
        if (!body.onGround) {
            // The drop is positive going down; a rise counts against it.
            double drop = -body.dy;
            track.previousDrop = track.lastDrop;
            track.lastDrop = drop;
            if (!flying && drop >= HeroLandings.MIN_FALL_DROP) track.fell = true;
            if (flying) track.fell = false;
        } else {
            track.previousDrop = track.lastDrop = 0.0D;
            track.fell = false;
        }

        brace(player, body, track, takes, flying);
        // Closes half the gap each tick, like the view's own brace.
        track.braced += (track.brace - track.braced) * 0.5F;

        Landing landing = track.landing;
        float landed = 0.0F;
        if (landing != null) {
            int age = landing.age++;
            if (landing.rising < 0) {
                // Moving off, or leaving the ground, cuts the hold short once the first ticks are
                // seen; otherwise the rise begins when the hold is over.
                boolean moving = !body.onGround || Math.sqrt(body.dx * body.dx + body.dz * body.dz) > MOVING;
                if (moving && age > MIN_RISE_TICKS || age >= landing.hold) landing.rising = age;
            }
            if (landing.rising >= 0 && age >= landing.rising + landing.riseTicks()) {
                track.landing = null;
            } else {
                landed = landing.rising < 0 ? 1.0F
                    : 1.0F - Ease.smoothstep(landing.rising, landing.rising + landing.riseTicks(), age);
                landingPose(player, body, blend, landing, age, landed);
            }
        }
        // The crouch ahead of the ground gives way to the landing itself.
        float bracing = track.braced * (1.0F - landed);
        if (bracing > 0.01F) bracePose(player, blend, track.braceHero, bracing);

        if (track.landing == null && track.braced < 0.01F && body.onGround) TRACKS.remove(player.getId());
    }

    /** Starts a landing, replacing any still playing, and jolts the body with it. */
    private static void landed(Player player, BearerPose.Body body, Track track, boolean hero, double descent) {
        // A hero landing weighs by how far past the hero threshold after a fall it came down.
        float strength = hero ? (float) Mth.clamp((descent - HeroLandings.HERO_FROM_FALL)
            / (FULL_HERO - HeroLandings.HERO_FROM_FALL), 0.0D, 1.0D) : 0.0F;
        // A hard soft landing holds a tick longer than a light one; a strong hero one up to 6.
        float soft = (float) Mth.clamp((descent - HeroLandings.SOFT) / (HeroLandings.HERO - HeroLandings.SOFT), 0.0D, 1.0D);
        int hold = hero ? HERO_HOLD + Math.round(6.0F * strength) : SOFT_HOLD + Math.round(soft);
        track.serial = ++landingCount;
        track.landing = new Landing(track.serial, hero, strength, (float) descent, hold);
        track.brace = 0.0F;
        // The knees and the chest take the blow.
        body.kick(BearerPose.DROP, hero ? 2.5F + 2.0F * strength : 0.8F + 1.2F * soft);
        body.kick(BearerPose.BEND, hero ? 3.0F : 1.0F + soft);
        // A hero landing tips toward the ring fist going down.
        if (hero) body.jolt(BearerPose.BANK, player.getMainArm() == HumanoidArm.RIGHT ? -1.5F : 1.5F);
    }

    /** How near the ground is while falling, read ahead by the fall speed. */
    private static void brace(Player player, BearerPose.Body body, Track track, boolean takes, boolean flying) {
        track.brace = 0.0F;
        float fall = (float) -body.dy;
        if (!takes || body.onGround || fall < BRACE_FALL) return;
        boolean fell = track.fell || !flying && fall >= HeroLandings.MIN_FALL_DROP;
        int kind = HeroLandings.kind(fall, fell);
        if (kind == 0) return;
        AABB box = player.getBoundingBox();
        for (int ticks = 1; ticks <= BRACE_TICKS; ticks++) {
            // The box swept down by this many ticks of the fall; the first that meets a block
            // says when the ground comes. One tick away braces fully, four a quarter.
            if (!player.level().noCollision(player, box.expandTowards(0.0D, -fall * ticks, 0.0D))) {
                track.brace = 1.0F - (ticks - 1) / (float) BRACE_TICKS;
                track.braceHero = kind == 2;
                return;
            }
        }
    }

    /** The crouch of a landing at {@code weight}: a knee-bend, or one knee down with the ring fist planted. */
    private static void landingPose(Player player, BearerPose.Body body, PoseBlend blend, Landing landing,
                                    int age, float weight) {
        float side = player.getMainArm() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // The ring arm and the leg on its side; the others mirror them.
        int ring = side > 0.0F ? BearerPose.RIGHT_ARM : BearerPose.LEFT_ARM;
        int other = ring == BearerPose.RIGHT_ARM ? BearerPose.LEFT_ARM : BearerPose.RIGHT_ARM;
        int laid = side > 0.0F ? BearerPose.RIGHT_LEG : BearerPose.LEFT_LEG;
        int plant = laid == BearerPose.RIGHT_LEG ? BearerPose.LEFT_LEG : BearerPose.RIGHT_LEG;
        Arrays.fill(POSE, 0.0F);
        if (landing.hero) {
            float crouch = HERO_CROUCH + 0.1F * landing.strength;
            POSE[BearerPose.LEAN] = 0.25F;
            POSE[BearerPose.DROP] = crouch;
            POSE[BearerPose.BEND] = 0.65F;
            // Head bowed at the impact, then up to look ahead.
            POSE[BearerPose.HEAD_X] = Mth.lerp(Ease.smoothstep(LOOK_UP_FROM, LOOK_UP_UNTIL, age), 0.4F, -0.25F);
            // The ring fist goes down to the ground; the other arm swings out and back.
            POSE[ring + BearerPose.X] = -0.35F;
            POSE[ring + BearerPose.Z] = 0.12F * side;
            POSE[other + BearerPose.X] = 0.55F;
            POSE[other + BearerPose.Z] = -0.9F * side;
            // One knee down behind, the other foot planted ahead.
            float fold = Stance.legSplay(crouch);
            POSE[laid + BearerPose.X] = 0.6F * fold;
            POSE[plant + BearerPose.X] = -fold;
            POSE[laid + BearerPose.Z] = 0.08F * side;
            POSE[plant + BearerPose.Z] = -0.12F * side;
        } else {
            // A heavier soft landing bends deeper.
            float soft = Mth.clamp((landing.speed - (float) HeroLandings.SOFT)
                / (float) (HeroLandings.HERO - HeroLandings.SOFT), 0.0F, 1.0F);
            float crouch = SOFT_CROUCH * (0.4F + 0.6F * soft);
            POSE[BearerPose.DROP] = crouch;
            POSE[BearerPose.BEND] = 0.15F + 0.2F * soft;
            POSE[BearerPose.HEAD_X] = 0.1F * soft;
            POSE[ring + BearerPose.X] = -0.2F;
            POSE[ring + BearerPose.Z] = 0.2F * side;
            POSE[other + BearerPose.X] = -0.2F;
            POSE[other + BearerPose.Z] = -0.2F * side;
            float fold = Stance.legSplay(crouch);
            POSE[laid + BearerPose.X] = -0.5F * fold;
            POSE[plant + BearerPose.X] = 0.5F * fold;
        }
        blend.over(POSE, BearerPose.LEAN, BearerPose.AXIS + 1, weight);
        blend.over(BearerPose.DROP, POSE[BearerPose.DROP], weight);
        blend.over(BearerPose.BEND, POSE[BearerPose.BEND], weight);
        blend.over(BearerPose.HEAD_X, POSE[BearerPose.HEAD_X], weight);
        blend.over(POSE, BearerPose.RIGHT_ARM, BearerPose.LIMBS_END, weight);
        // Stiff springs through the impact, so the body drops at once rather than settling in.
        if (age <= MIN_RISE_TICKS) body.tuneSprings(BearerPose.LEAN, BearerPose.LIMBS_END, 260.0F, 0.6F);
    }

    /** The crouch ahead of the ground: knees drawn up, or for a hero landing one knee up and the ring fist cocked. */
    private static void bracePose(Player player, PoseBlend blend, boolean hero, float weight) {
        float side = player.getMainArm() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        int ring = side > 0.0F ? BearerPose.RIGHT_ARM : BearerPose.LEFT_ARM;
        int other = ring == BearerPose.RIGHT_ARM ? BearerPose.LEFT_ARM : BearerPose.RIGHT_ARM;
        int laid = side > 0.0F ? BearerPose.RIGHT_LEG : BearerPose.LEFT_LEG;
        int plant = laid == BearerPose.RIGHT_LEG ? BearerPose.LEFT_LEG : BearerPose.RIGHT_LEG;
        Arrays.fill(POSE, 0.0F);
        POSE[BearerPose.BEND] = hero ? 0.3F : 0.12F;
        POSE[ring + BearerPose.X] = hero ? -0.7F : -0.3F;
        POSE[ring + BearerPose.Z] = 0.25F * side;
        POSE[other + BearerPose.X] = hero ? 0.3F : -0.3F;
        POSE[other + BearerPose.Z] = -(hero ? 0.6F : 0.25F) * side;
        POSE[plant + BearerPose.X] = hero ? -0.9F : -0.35F;
        POSE[laid + BearerPose.X] = hero ? 0.25F : -0.35F;
        blend.over(BearerPose.BEND, POSE[BearerPose.BEND], weight);
        blend.over(POSE, BearerPose.RIGHT_ARM, BearerPose.LIMBS_END, weight);
    }
}
