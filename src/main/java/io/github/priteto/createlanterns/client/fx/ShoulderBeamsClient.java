package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.ShoulderAnchors;
import io.github.priteto.createlanterns.client.render.BeamRenderer;
import io.github.priteto.createlanterns.client.render.LaserRifleRenderer;
import io.github.priteto.createlanterns.client.render.ShoulderView;
import io.github.priteto.createlanterns.client.sound.BeamSound;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.config.ShoulderLaserSettings;
import io.github.priteto.createlanterns.network.CombinedBeamsPayload;
import io.github.priteto.createlanterns.network.ShoulderAimPayload;
import io.github.priteto.createlanterns.network.ShoulderJoinPayload;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.ring.ShoulderAim;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.PointLights;
import io.github.priteto.createlanterns.weapon.laser.BeamIds;
import io.github.priteto.createlanterns.weapon.laser.BeamLights;
import io.github.priteto.createlanterns.weapon.laser.BeamMeeting;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserReach;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The shoulder lasers as the client sees them — charging orbs, beams, and the meeting of a pair.
 *
 * <p>Keyed per bearer, not per beam: a player with both rifles has one state,
 * and both of its beams read the same join from it.
 */
public final class ShoulderBeamsClient {

    /** The arc every change is given to run in. */
    public static final int FORM_TICKS = 10;
    /** Ticks the join takes to ease fully in or out. */
    public static final float EASE_TICKS = 3f;
    /** What takes the pair to breach. */
    public static final float PAIR_PULL = 2f;

    private static final int MOST_SOUNDS = 4;
    private static final int MOST_LIGHTS = 16;
    private static final int BEAM_LEVEL = 10;

    // Let the body of the effect cap at 65% if we're revving our own beam.
    private static final float OWN_VOLUME = 0.65f;
    private static final float CHARGE_VOLUME = 0.55f;
    private static final float BEAM_VOLUME = 0.75f;
    private static final float PITCH = 1.3f;

    private static final float OPEN_SIZE = 1f;
    private static final double ORB_AHEAD = 0.5;

    // How far out from the orb the charging sparks start.
    private static final double GATHER_NEAR = 1.8;
    private static final double GATHER_FAR = 2.6;

    // How far out the sparks start when a rifle forms.
    private static final double FORM_NEAR = 0.8;
    private static final double FORM_FAR = 1.6;

    private static final long ORB_LIGHT = 0L;
    private static final long SPOT_LIGHT = 1L;
    private static final long BEAM_LIGHT = 2L;

    private static final Map<UUID, Bearer> BEARERS = new HashMap<>();
    /** bearer key -> uuid, so a beam id resolves without the player list. */
    private static final Map<Long, UUID> BY_ID = new HashMap<>();
    private static final Map<Spectrum, BeamRenderer.Colours> COLOURS = new HashMap<>();
    private static final List<Fade> FADES = new ArrayList<>();
    private static final List<BeamSound> ENDING = new ArrayList<>();

    @Nullable private static Level trackedLevel;
    @Nullable private static Boolean sentJoin;
    @Nullable private static Integer sentAim;

    private static long beats;
    private static int rifles;
    private static int firing;
    private static int joined;
    private static int sounding;

    private ShoulderBeamsClient() {}

    // ========================================================================
    // The state
    // ========================================================================

    /** One rifle, while it exists. From the first tick it shines to the moment it is gone. */
    public static final class Rifle {
        private final int side;
        private final long id;
        private final Spectrum light;
        private final long since;

        /** The tick it stopped being a rifle, or {@link Long#MIN_VALUE} while it is one. */
        private long gone = Long.MIN_VALUE;
        /** The tick it began firing, or {@link Long#MIN_VALUE} until it has. */
        private long firedAt = Long.MIN_VALUE;
        private boolean firing;

        private Vec3 muzzle = Vec3.ZERO;
        private Vec3 aim = new Vec3(0, 0, 1);
        private double length;
        private boolean lands;

        @Nullable private BeamSound sound;
        private boolean soundFiring;

        private Rifle(int side, long id, Spectrum light, long since) {
            this.side = side;
            this.id = id;
            this.light = light;
            this.since = since;
        }

        public int side() { return side; }
        public long id() { return id; }
        public Spectrum light() { return light; }
        /** The tick the rifle was made. */
        public long since() { return since; }

        /**
         * A rifle that has been sent away never reads as firing, whatever its last flag.
         */
        public boolean firing() { return firing && gone == Long.MIN_VALUE; }

        /** where the beam should start this frame. */
        public Vec3 muzzle() { return muzzle; }

        /** where the beam should point this frame. */
        public Vec3 aim() { return aim; }

        /** how long the beam should be this frame. */
        public double length() { return length; }

        public boolean going() { return gone != Long.MIN_VALUE; }

        /** Comes up over the arc and folds back down once it is no longer a rifle. */
        public float made(Level level, float partialTick) {
            double now = (double) level.getGameTime() + partialTick;
            if (going()) {
                // Folds back down over FORM_TICKS from the tick it went. For example, gone at 200
                // and now 205 gives 0.5, and 0 from 210 on.
                return 1f - (float) Mth.clamp((now - gone) / (double) FORM_TICKS, 0, 1);
            }
            // For example, made at 100 and now 103.5 gives 0.35. It is full from 110.
            return (float) Mth.clamp((now - since) / (double) FORM_TICKS, 0, 1);
        }

        /** Ticks since it started firing, or zero if it has not. */
        public float age(Level level, float partialTick) {
            // Never negative, even in the frame before the stamped tick.
            return firedAt == Long.MIN_VALUE ? 0f : Math.max(0f, level.getGameTime() - firedAt + partialTick);
        }

        public BeamRenderer.Colours colours() {
            return ShoulderBeamsClient.colours(light);
        }
    }

    /**
     * What a shooter is doing.
     * <p>Shown is the easing value, never the raw flag: the render and the join
     * use one number, and every reader holds the same value.
     */
    public static final class Bearer {
        private final UUID uuid;
        private final long key;
        /** Held in fixed slots, indexed by side. */
        private final Rifle[] rifles = new Rifle[2];
        /** Rifles that have been sent away and have not yet folded down. */
        private final List<Rifle> going = new ArrayList<>();
        private long fires = Long.MIN_VALUE;

        /** 0 is two beams, 1 is one meeting. */
        private float join;
        private float joinBefore;
        private long joinedAt = Long.MIN_VALUE;

        /** Where the shooter is looking, so what the muzzles converge on follows the look. */
        @Nullable private ShoulderAim.Sight sight;

        /**
         * The sight is asked for from several places within the same frame,
         * so it is worked out once per frame.
         */
        private long sightFrame = Long.MIN_VALUE;
        @Nullable private ShoulderAim.Sight frameSight;

        // The meeting, last traced.
        private Vec3 point = Vec3.ZERO;
        private Vec3 look = new Vec3(0, 0, 1);
        private double combined;
        private boolean combinedLands;

        private Bearer(UUID uuid) {
            this.uuid = uuid;
            this.key = BeamIds.bearer(uuid);
        }

        public UUID uuid() { return uuid; }

        public long key() { return key; }

        @Nullable public Rifle rifle(int side) { return rifles[side]; }

        public List<Rifle> going() { return going; }

        public boolean both() {
            return rifles[0] != null && rifles[1] != null && rifles[0].firing() && rifles[1].firing();
        }

        /** The eased join between the last tick and this one, or zero unless both fire. */
        public float join(float partialTick) {
            // Zero unless both fire, even partway through an ease.
            return both() ? Mth.lerp(partialTick, joinBefore, join) : 0f;
        }

        /** Ticks since the pair joined, or zero if it has not. */
        public float joinAge(Level level, float partialTick) {
            return joinedAt == Long.MIN_VALUE ? 0f : Math.max(0f, level.getGameTime() - joinedAt + partialTick);
        }

        public long family() {
            return BeamMeeting.family(BeamIds.shoulder(uuid, 0), BeamIds.shoulder(uuid, 1));
        }

        /**
         * Joining means turning into what the two of them actually make,
         * so the drawing follows whatever colours do.
         */
        public BeamRenderer.Colours blend() {
            Rifle first = rifles[0];
            Rifle second = rifles[1];
            if (first != null && second != null) return ShoulderBeamsClient.blend(first.light, second.light);
            // Falls back to the plain rifle colours when neither side has a rifle.
            return first != null ? first.colours() : second != null ? second.colours() : BeamRenderer.Colours.RIFLE;
        }

        private boolean live() { return rifles[0] != null || rifles[1] != null; }
    }

    /** A beam that is no more, drawn for the length it last reached. */
    public record Fade(long id, LaserBeam.Last beam, long at, float speed, BeamRenderer.Colours colours, boolean combined) {

        public float since(Level level, float partialTick) {
            // On the tick the fade is added this is -1 and clamps to 0. The tail starts moving
            // from the next tick on.
            return Math.max(0f, level.getGameTime() - at - 1L + partialTick);
        }

        boolean over(long now) {
            // A fade is dropped once the tail has had time to run its whole reach, plus seven more
            // ticks. For example, a reach of 20 at a tail speed of 4 is 5 ticks, so it goes 12
            // ticks after it was added.
            return now - at > beam.reach() / (double) speed + 5.0 + 2.0;
        }
    }

    /**
     * Everything one frame needs to know about where the beams are.
     *
     * @param join the eased value the drawing follows.
     * @param joining whether the beams are aimed at the meeting.
     * @param poses indexed by side, null where there is no rifle.
     * @param lengths out to the first thing each beam finds.
     * @param lands whether each beam ends on a surface.
     * @param cuts for each side, where it meets another beam rather than the world,
     *             or infinity when it does not.
     * @param combined out to the first thing the joined beam finds.
     * @param combinedLands whether the joined beam ends on a surface.
     * @param feeds the wider beam this one has gone into, or zero.
     */
    public record Geometry(
            ShoulderAim.Sight sight,
            Vec3 point,
            float join,
            boolean joining,
            @Nullable ShoulderAim.Pose[] poses,
            double[] lengths,
            boolean[] lands,
            double[] cuts,
            double combined,
            boolean combinedLands,
            long feeds) {

        /** Present where there is a rifle to put one. */
        @Nullable
        public ShoulderAim.Pose[] poses() { return poses; }
    }

    // ========================================================================
    // Queries
    // ========================================================================

    public static ShoulderLaserSettings settings() {
        return GLConfig.SERVER.powers().shoulderLaser();
    }

    public static LaserBeam.Shape shape() {
        return ShoulderAim.shape(settings().beamWidth());
    }

    /**
     * A per-tick frame query. Cached per spectrum.
     */
    public static BeamRenderer.Colours colours(Spectrum light) {
        return COLOURS.computeIfAbsent(light, BeamRenderer.Colours::of);
    }

    /** The blend of two lights, for what they are lighting together. */
    public static BeamRenderer.Colours blend(Spectrum first, Spectrum second) {
        // Equal lights reuse the cached colours. Different ones blend with equal weight.
        if (first == second) return colours(first);
        return LaserRifleRenderer.colours(BeamLights.blend(
                List.of(new BeamLights.Pick(BeamLights.of(first), 1), new BeamLights.Pick(BeamLights.of(second), 1))));
    }

    /** The colours of whatever a beam id is, while it is still known. */
    public static BeamRenderer.Colours colours(long id) {
        UUID uuid = BY_ID.get(BeamIds.bearerOf(id));
        Bearer bearer = uuid == null ? null : BEARERS.get(uuid);
        if (bearer == null) return BeamRenderer.Colours.RIFLE;
        Rifle rifle = bearer.rifles[BeamIds.side(id)];
        if (rifle != null) return rifle.colours();
        for (Rifle going : bearer.going) if (going.id == id) return going.colours();
        return BeamRenderer.Colours.RIFLE;
    }

    /** Whether this client is still drawing a shoulder laser under this id. */
    public static boolean present(Level level, long id) {
        // Nothing counts outside the level being tracked.
        return level == trackedLevel && BeamIds.shoulder(id) && BY_ID.containsKey(BeamIds.bearerOf(id));
    }

    /**
     * Whether a knot is made only of shoulder lasers of one known bearer.
     *
     * <p>A knot of two of their rifles is two rays of one beam. A knot with any
     * other source is not.
     */
    public static boolean ownPair(Level level, CombinedBeamsPayload.Knot knot) {
        if (level != trackedLevel || knot.sources().isEmpty()) return false;
        long bearer = 0;
        for (long source : knot.sources()) {
            if (!BeamIds.shoulder(source)) return false;
            long of = BeamIds.bearerOf(source);
            // The first source sets the bearer. Every later source must match it.
            if (bearer != 0 && of != bearer) return false; // two shooters is two beams, not one
            bearer = of;
        }
        return BY_ID.containsKey(bearer);
    }

    public static List<Bearer> bearers(Level level) {
        // A copy, so callers can iterate while tick changes BEARERS.
        return level == trackedLevel ? new ArrayList<>(BEARERS.values()) : List.of();
    }

    @Nullable
    public static Bearer bearer(Player player) {
        return player.level() == trackedLevel ? BEARERS.get(player.getUUID()) : null;
    }

    @Nullable
    public static Player player(Level level, Bearer bearer) {
        Player player = level.getPlayerByUUID(bearer.uuid);
        return player == null || player.isRemoved() ? null : player;
    }

    /** Beams that have gone, still inside their tail. */
    public static List<Fade> fades(Level level) {
        // A snapshot; fades added or dropped later do not change it.
        return level == trackedLevel ? List.copyOf(FADES) : List.of();
    }

    public static int rifles() { return rifles; }
    public static int firing() { return firing; }
    public static int joined() { return joined; }
    public static int sounding() { return sounding; }

    // ========================================================================
    // Aiming
    // ========================================================================

    /**
     * The player's sight, worked out once per frame and shared by everything
     * that asks for it within that frame.
     */
    public static ShoulderAim.Sight sight(Player player, float partialTick) {
        Bearer bearer = bearer(player);
        long frame = ShoulderAnchors.frame();
        // Reused only inside the same frame. Players with no bearer are worked out on every call.
        if (bearer != null && bearer.sightFrame == frame && bearer.frameSight != null) return bearer.frameSight;

        ShoulderAim.Sight sight = ShoulderAim.sight(player, partialTick, settings().reach());
        if (bearer != null) {
            bearer.sightFrame = frame;
            bearer.frameSight = sight;
        }
        return sight;
    }

    /**
     * Where one muzzle shoots: at the sight's target, pulled toward the
     * meeting point as the pair joins.
     */
    public static Vec3 aim(Player player, int side, Vec3 mount, float partialTick) {
        ShoulderAim.Sight sight = sight(player, partialTick);
        Bearer bearer = bearer(player);
        Vec3 point = sight.target();
        if (bearer != null) {
            float join = bearer.join(partialTick);
            // As the join grows, the aim slides from the target toward the meeting point.
            if (join > 0f && sight.joins()) point = point.lerp(sight.point(true), join);
        }
        return ShoulderAim.aim(mount, point, sight.look(), ShoulderAnchors.scale(player));
    }

    /**
     * Where each beam of a bearer is, and how far it goes — every rifle in one
     * pass, because the answer is about the pair and every side reads the same
     * meeting point.
     *
     * <p>When {@code traced}, the beams are traced against the world; otherwise
     * the lengths from the last tick are used.
     */
    public static Geometry geometry(Level level, Player player, Bearer bearer, float partialTick, ShoulderAim.Sight sight, boolean traced) {
        ShoulderLaserSettings settings = settings();
        double reach = settings.reach();
        double scale = ShoulderAnchors.scale(player);

        float join = bearer.join(partialTick);
        boolean joining = join > 0f && sight.joins();
        Vec3 point = joining ? sight.target().lerp(sight.point(true), join) : sight.target();
        long family = bearer.family();

        ShoulderAim.Pose[] poses = new ShoulderAim.Pose[2];
        double[] lengths = new double[2];
        double[] cuts = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        boolean[] lands = new boolean[2];

        for (int side = 0; side < 2; side++) {
            Rifle rifle = bearer.rifles[side];
            if (rifle == null) continue;
            Vec3 mount = ShoulderAnchors.mount(player, side, partialTick);
            Vec3 aim = ShoulderAim.aim(mount, point, sight.look(), scale);
            ShoulderAim.Pose pose = new ShoulderAim.Pose(mount, aim, ShoulderAim.muzzle(mount, aim, scale), ShoulderAim.up(aim));
            poses[side] = pose;
            if (!rifle.firing()) continue;

            if (joining) {
                // Each beam runs out to the meeting point along its own aim.
                lengths[side] = Math.max(0, point.subtract(pose.muzzle()).dot(aim));
                continue;
            }

            // Untraced frames keep the lengths stored at the last tick.
            LaserReach.Hit hit = traced ? LaserReach.trace(level, pose.muzzle(), aim, reach) : null;
            double length = hit == null ? rifle.length : hit.reach();
            boolean landing = hit == null ? rifle.lands : hit.blocked();

            // A knot between its own two rifles does not cut it; any other knot
            // cuts it where they meet.
            long knot = CombinedBeams.knotOf(rifle.id);
            // A knot of this bearer's own pair is the meeting itself and never shortens a beam.
            double cut = knot == family ? Double.POSITIVE_INFINITY : CombinedBeams.cut(level, rifle.id);
            if (cut < length) {
                length = cut;
                landing = false;
                cuts[side] = cut;
            }
            lengths[side] = length;
            lands[side] = landing;
        }

        double combined = 0;
        boolean combinedLands = false;
        long feeds = 0;
        if (joining) {
            // The joined beam only gets the reach left past the meeting point.
            double ahead = Math.max(0, reach - point.distanceTo(sight.eye()));
            LaserReach.Hit hit = traced ? LaserReach.trace(level, point, sight.look(), ahead) : null;
            combined = hit == null ? bearer.combined : hit.reach();
            combinedLands = hit == null ? bearer.combinedLands : hit.blocked();

            // If the meeting feeds a knot it does not go on through, end it
            // where that knot says it reaches.
            CombinedBeams.Seen seen = CombinedBeams.seen(family);
            // Cut short only when the knot's own length is shorter, and only for a knot this
            // meeting does not pass through.
            if (seen != null && seen.knot().feeds() != 0 && !goesOn(seen.knot().feeds(), family)) {
                double told = seen.length(partialTick);
                if (told < combined) {
                    combined = told;
                    combinedLands = false;
                    feeds = seen.knot().feeds();
                }
            }
        }

        return new Geometry(sight, point, join, joining, poses, lengths, lands, cuts, combined, combinedLands, feeds);
    }

    /** whether that wall is one this beam has already gone into */
    private static boolean goesOn(long knot, long id) {
        CombinedBeamsPayload.Knot next = CombinedBeams.knot(knot);
        if (next == null || !next.overpowered()) return false;
        CombinedBeamsPayload.Side side = next.side(id);
        return side != null && side.goesOn();
    }

    // ========================================================================
    // Tick
    // ========================================================================

    public static void tick(Level level) {
        // A new level drops every bearer, sound and fade of the old one.
        if (level != trackedLevel) {
            clear();
            trackedLevel = level;
        }
        // Counts ticks for the sounds' due checks.
        beats++;

        long now = level.getGameTime();
        Minecraft mc = Minecraft.getInstance();

        // Rebuilt from every player in the level, rifles or not, so present() and ownPair() hold
        // only for players here this tick.
        BY_ID.clear();
        rifles = 0;
        firing = 0;
        joined = 0;

        // Every player with shoulder rifles is updated in one pass.

        Set<UUID> seen = new HashSet<>();
        for (Player player : level.players()) {
            BY_ID.put(BeamIds.bearer(player.getUUID()), player.getUUID());

            RingState state = player.getExistingDataOrNull(GLAttachments.RING);
            // Spectators and players with no ring state count as having no shoulders.
            int bits = state == null || player.isSpectator() ? 0 : state.shoulders();
            Bearer bearer = BEARERS.get(player.getUUID());
            // No bearer is made for a player who has never had a rifle.
            if (bits == 0 && bearer == null) continue;
            if (bearer == null) {
                bearer = new Bearer(player.getUUID());
                BEARERS.put(player.getUUID(), bearer);
            }
            seen.add(player.getUUID());

            update(level, player, state, bearer, bits, now, mc);
        }

        // Anyone no longer seen sends their rifles away.
        for (Bearer bearer : BEARERS.values()) {
            if (seen.contains(bearer.uuid)) continue;
            for (int side = 0; side < 2; side++) {
                Rifle rifle = bearer.rifles[side];
                // There is no player here; sendAway and scatter work only from what the rifle last
                // stored.
                if (rifle != null) sendAway(level, null, bearer, rifle, now);
                bearer.rifles[side] = null;
            }
        }

        BEARERS.values().removeIf(bearer -> {
            // Going rifles are forgotten once they have folded fully down, FORM_TICKS after they
            // went.
            bearer.going.removeIf(rifle -> rifle.made(level, 0f) <= 0f);
            // A bearer is kept while it has a rifle, a rifle still folding, or a player seen this
            // tick.
            return !bearer.live() && bearer.going.isEmpty() && !seen.contains(bearer.uuid);
        });
        FADES.removeIf(fade -> fade.over(now));

        joinKey(mc);
        aimKey(mc);

        sounds(level, mc);
    }

    private static void update(Level level, Player player, @Nullable RingState state, Bearer bearer, int bits, long now, Minecraft mc) {
        // Build/destroy rifles.
        for (int side = 0; side < 2; side++) {
            Rifle rifle = bearer.rifles[side];
            ItemStack stack = state == null ? ItemStack.EMPTY : side == 0 ? state.ring() : state.other();
            boolean wanted = (bits & RingState.shoulderBit(side)) != 0 && stack.getItem() instanceof RingItem;
            Spectrum light = wanted ? RingItem.spectrum(stack) : null;

            // Take the rifle off if it has changed or come off
            if (rifle != null && (!wanted || rifle.light != light || state == null || rifle.since != state.shoulderSince())) {
                sendAway(level, player, bearer, rifle, now);
                bearer.rifles[side] = null;
                rifle = null;
            }

            if (wanted && rifle == null) {
                // wanted implies the stack is a RingItem, which needs a non-null state, so state
                // is not null here.
                rifle = new Rifle(side, BeamIds.shoulder(bearer.uuid, side), light, state.shoulderSince());
                bearer.rifles[side] = rifle;
                // The forming pulse plays only if the rifle is still inside its arc. A rifle first
                // seen later appears without it.
                if (now - rifle.since < FORM_TICKS) formed(player, side, rifle);

                // If the beam has been firing for a while before we start seeing it.
                if (now > state.shoulderFires()) {
                    rifle.firing = true;
                    rifle.firedAt = state.shoulderFires();
                }
            }
        }

        // Long.MIN_VALUE when there is no state.
        bearer.fires = state == null ? Long.MIN_VALUE : state.shoulderFires();

        boolean any = false;
        for (Rifle rifle : bearer.rifles) {
            if (rifle == null) continue;
            any = true;
            rifles++;

            // Both rifles of a bearer share one fire tick. When there is no state, fires is
            // Long.MIN_VALUE, but then no rifle survives the loop above, so nothing reads it.
            boolean fires = now >= bearer.fires;
            // A rifle that starts firing this tick is marked as fired now.
            if (fires && !rifle.firing) rifle.firedAt = now;
            rifle.firing = fires;
            if (fires) firing++;
        }

        // Kept before join moves, so join(partialTick) can lerp from last tick's value to this
        // one.
        bearer.joinBefore = bearer.join;
        if (!any) {
            bearer.join = 0;
            // With no sight, aimKey stops reporting a target for this player.
            bearer.sight = null;
            return;
        }

        ShoulderLaserSettings settings = settings();
        ShoulderAim.Sight sight = ShoulderAim.sight(player, 1f, settings.reach());
        bearer.sight = sight;

        // Your own joining follows the key you hold, not what the server has
        // said; everyone else's follows the server.
        boolean own = player == mc.player;
        // The pair can join only while both fire and the sight allows it.
        boolean wants = bearer.both() && sight.joins() && (own
                ? settings.combine() && mc.options.keyShift.isDown()
                : state != null && state.shoulderJoined());

        // Eases in and out over EASE_TICKS rather than jumping.
        if (wants && bearer.join <= 0f) bearer.joinedAt = now;
        // Steps by 1/EASE_TICKS per tick. With 3, a full join takes 3 ticks: 0, 0.33, 0.67, 1.
        bearer.join = Mth.clamp(bearer.join + (wants ? 1f : -1f) / EASE_TICKS, 0f, 1f);
        // Losing either beam snaps the join to zero with no ease out. joinBefore is cleared too,
        // so the lerp cannot draw a fading join for one frame.
        if (!bearer.both()) {
            bearer.join = 0;
            bearer.joinBefore = 0;
        }
        if (bearer.join > 0f) joined++;

        // Traced at the tick's end (partialTick 1). The lengths stored below are what frames fall
        // back on when they are not traced.
        Geometry geometry = geometry(level, player, bearer, 1f, sight, true);
        bearer.point = geometry.point();
        bearer.look = sight.look();
        bearer.combined = geometry.combined();
        bearer.combinedLands = geometry.combinedLands();

        // Effects, only near the camera.

        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        boolean firstPerson = ShoulderAnchors.firstPerson(player);
        // The tangent of half the field of view. At 70° this is about 0.70.
        double tall = Math.tan(Math.toRadians(mc.options.fov().get()) / 2);
        RandomSource random = Fx.random();

        for (int side = 0; side < 2; side++) {
            Rifle rifle = bearer.rifles[side];
            ShoulderAim.Pose pose = geometry.poses()[side];
            if (rifle == null || pose == null) continue;

            rifle.muzzle = pose.muzzle();
            rifle.aim = pose.aim();
            rifle.length = geometry.lengths()[side];
            rifle.lands = geometry.lands()[side];

            // Skip the particle effects when it's not in range.
            if (rifle.muzzle.distanceToSqr(eye) > 4096.0) continue;

            Fx.dark(rifle.light.dark());
            if (!rifle.firing) {
                charging(level, rifle, bearer, random, now);
                continue;
            }

            // The opening burst plays on the tick firing began and no other.
            if (rifle.firedAt == now) BeamFx.opened(rifle.muzzle, rifle.aim, rifle.colours(), OPEN_SIZE, OPEN_SIZE * (float) player.getScale());

            // While joining, each beam ends at the meeting point. Only the meeting's landing is
            // drawn, below.
            if (!rifle.lands || geometry.joining() || rifle.length <= 0) continue;

            Vec3 end = rifle.muzzle.add(rifle.aim.scale(rifle.length));
            float seen = firstPerson
                    ? ShoulderView.shrink(end.distanceTo(eye), tall, BeamFx.impact(settings.blastRadius()))
                    : 1f;
            BeamFx.landing(end, rifle.aim, rifle.colours(), OPEN_SIZE, settings.blastRadius(), (int) (now - rifle.firedAt), settings.breakBlocks(), seen);
        }

        // While joined, only the meeting lands.
        if (geometry.joining() && geometry.combinedLands() && geometry.combined() > 0) {
            Vec3 end = geometry.point().add(sight.look().scale(geometry.combined()));
            if (end.distanceToSqr(eye) <= 4096.0) {
                BeamRenderer.Colours blend = bearer.blend();
                Fx.dark(blend.dark());
                double blast = settings.blastRadius() * LaserBeam.grow(2f);
                float seen = firstPerson ? ShoulderView.shrink(end.distanceTo(eye), tall, BeamFx.impact(blast)) : 1f;
                BeamFx.landing(end, sight.look(), blend, 2f, blast, (int) (now - bearer.joinedAt), settings.breakBlocks(), seen);
            }
        }

        // Reset so the next effects made anywhere do not inherit this rifle's dark flag.
        Fx.dark(false);
    }

    /**
     * A pulse at the shoulder, with sparks drawn in along the barrel, as a
     * rifle forms.
     */
    private static void formed(Player player, int side, Rifle rifle) {
        double scale = player.getScale();
        Vec3 along = player.getViewVector(1f);
        Vec3 mount = ShoulderAnchors.mount(player, side, 1f);
        Vec3 middle = ShoulderAim.middle(ShoulderAim.muzzle(mount, along, scale), along, scale);
        BeamRenderer.Colours colours = rifle.colours();

        Fx.dark(rifle.light.dark());
        Fx.pulse(() -> middle, null, 0.2f, 2.2f * (float) scale, FORM_TICKS, colours.body(), 0.7f, Fx.Sprite.GLOW);

        RandomSource random = Fx.random();
        for (int i = Fx.count(18, 6); i > 0; i--) {
            Vec3 at = middle.add(along.scale((random.nextDouble() - 0.5) * 5 * scale));
            Vec3 from = at.add(BeamFx.away(random).scale((FORM_NEAR + random.nextDouble() * 0.8) * scale));
            int life = 6 + random.nextInt(4);
            Fx.spark(from, at.subtract(from).scale(1.0 / life), life, 0.035f, colours.lit(), 0.9f)
                    .gravity(0).drag(1f);
        }
        Fx.dark(false);
    }

    /** Motes thrown off along the barrel as a rifle goes. */
    private static void scatter(Rifle rifle) {
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        if (rifle.muzzle.distanceToSqr(eye) > 4096.0) return;

        BeamRenderer.Colours colours = rifle.colours();
        Vec3 middle = ShoulderAim.middle(rifle.muzzle, rifle.aim, 1);
        RandomSource random = Fx.random();
        Fx.dark(rifle.light.dark());
        for (int i = Fx.count(24, 8); i > 0; i--) {
            Vec3 along = rifle.aim.scale((random.nextDouble() - 0.5) * 5);
            Vec3 way = BeamFx.away(random);
            Fx.mote(middle.add(along).add(way.scale(0.4)), way.scale(0.04 + random.nextDouble() * 0.05),
                            12 + random.nextInt(10), 0.06f, colours.lit(), 0.85f)
                    .gravity(0).drag(0.9f);
        }
        Fx.dark(false);
    }

    /**
     * Sparks gathering at the orb ahead of the muzzle while a rifle charges.
     */
    private static void charging(Level level, Rifle rifle, Bearer bearer, RandomSource random, long now) {
        float filled = chargeShare(bearer, rifle, now, 0f);
        Vec3 orb = rifle.muzzle.add(rifle.aim.scale(ORB_AHEAD));
        int colour = rifle.colours().body();
        // More as it nears firing.
        for (int i = Fx.count(1 + Math.round(2 * filled), 1); i > 0; i--) {
            Vec3 way = BeamFx.away(random);
            // Keep the sparks from starting behind the muzzle.
            if (way.dot(rifle.aim) < 0) way = way.subtract(rifle.aim.scale(2 * way.dot(rifle.aim)));
            // Starts 1.8 to 2.6 out from the orb.
            Vec3 from = orb.add(way.scale(GATHER_NEAR + random.nextDouble() * 0.8));
            int life = 6 + random.nextInt(4);
            Fx.spark(from, orb.subtract(from).scale(1.0 / life), life, 0.025f, colour, 0.9f)
                    .gravity(0).drag(1f);
        }
    }

    /** How much a charging rifle has gathered, 0 to 1. */
    public static float chargeShare(Bearer bearer, Rifle rifle, long now, float partialTick) {
        // The span is at least 1, so a fire tick at or before since, including Long.MIN_VALUE,
        // cannot divide by zero or go negative. For example, since 100, fires 140 and now 120
        // gives 0.5.
        double span = Math.max(1, bearer.fires - (double) rifle.since);
        return (float) Mth.clamp((now - rifle.since + partialTick) / span, 0, 1);
    }

    /**
     * How long a charge takes — the length of {@link #chargeShare}'s arc, or
     * the configured charge time when that span is not known.
     */
    public static int chargeTicks(Bearer bearer, Rifle rifle) {
        long span = bearer.fires - rifle.since;
        // The span is used only when it is positive and fits in an int. Otherwise the configured
        // time is used, never below 1.
        return span > 0 && span < Integer.MAX_VALUE ? (int) span : Math.max(1, settings().chargeTicks());
    }

    private static void sendAway(Level level, @Nullable Player player, Bearer bearer, Rifle rifle, long now) {
        rifle.gone = now;
        bearer.going.add(rifle);
        scatter(rifle);

        // A firing sound winds down and is kept in ENDING until it stops. A charge sound is cut
        // off at once.
        if (rifle.sound != null) {
            if (rifle.soundFiring) {
                rifle.sound.windDown();
                ENDING.add(rifle.sound);
            } else {
                rifle.sound.end();
            }
            rifle.sound = null;
        }

        // Only a firing beam with some length leaves a fade.
        if (!rifle.firing || rifle.length <= 0) return;

        boolean joining = bearer.join > 0f;
        LaserBeam.Shape shape = shape();
        // A beam that ran into the meeting did not land, so it fades without a landing end.
        LaserBeam.Last last = new LaserBeam.Last(rifle.id, rifle.muzzle, rifle.aim, rifle.length, rifle.lands && !joining, false, OPEN_SIZE, Math.max(0f, now - rifle.firedAt), shape.halfWidth(), 0);
        FADES.add(new Fade(rifle.id, last, now, (float) LaserBeam.tailSpeed(rifle.length), rifle.colours(), false));

        // Going mid-join fades the meeting too, once, from whichever side goes first.
        if (joining && bearer.combined > 0
                && FADES.stream().noneMatch(fade -> fade.combined() && fade.id() == bearer.family() && fade.at() == now)) {
            double half = combinedHalf(shape);
            LaserBeam.Last beam = new LaserBeam.Last(
                    bearer.family(), bearer.point, bearer.look, bearer.combined, bearer.combinedLands, false, 2f,
                    Math.max(0f, now - bearer.joinedAt), half, shape.halfWidth());
            FADES.add(new Fade(bearer.family(), beam, now, (float) LaserBeam.tailSpeed(bearer.combined), bearer.blend(), true));
        }

        // The cooling at the end lasts as many ticks as the tail takes to run the beam's length,
        // rounded up.
        if (rifle.lands && !joining) {
            Vec3 end = rifle.muzzle.add(rifle.aim.scale(rifle.length));
            BeamFx.cooled(end, rifle.aim, Mth.ceil(rifle.length / LaserBeam.tailSpeed(rifle.length)), rifle.colours(), settings().breakBlocks());
        }
    }

    /**
     * How wide the meeting is drawn at its foot: two side by side, or the
     * server's ceiling, whichever is less, but never narrower than one.
     */
    public static double combinedHalf(LaserBeam.Shape shape) {
        double together = shape.halfWidth() * 2;
        // For example, a half width of 0.1 with a limit of 0.15 gives 0.15. With a limit of 0.05
        // it gives 0.1, never below one beam.
        return Math.max(shape.halfWidth(), Math.min(together, GLConfig.SERVER.weapons().laser().combinedWidthLimit()));
    }

    // ========================================================================
    // Keys
    // ========================================================================

    /** Tell the server when the player asks to join their beams. */
    private static void joinKey(Minecraft mc) {
        Player local = mc.player;
        Bearer bearer = local == null ? null : BEARERS.get(local.getUUID());
        if (bearer == null || !bearer.live()) {
            sentJoin = null;
            return;
        }
        boolean held = mc.options.keyShift.isDown();
        // Sent only when the held state changes. Clearing sentJoin makes the next live tick send
        // again.
        if (sentJoin != null && sentJoin == held) return;
        sentJoin = held;
        PacketDistributor.sendToServer(new ShoulderJoinPayload(held));
    }

    /**
     * Tell the server which living entity the sight is on, or -1 for none.
     */
    private static void aimKey(Minecraft mc) {
        Player local = mc.player;
        Bearer bearer = local == null ? null : BEARERS.get(local.getUUID());
        if (bearer == null || !bearer.live() || bearer.sight == null) {
            sentAim = null;
            return;
        }
        Entity living = bearer.sight.living();
        int target = living == null ? -1 : living.getId();
        // Sent only when the target changes. -1 is sent once when the sight leaves every entity.
        if (sentAim != null && sentAim == target) return;
        sentAim = target;
        PacketDistributor.sendToServer(new ShoulderAimPayload(target));
    }

    // ========================================================================
    // Sound
    // ========================================================================

    private static void sounds(Level level, Minecraft mc) {
        SoundManager manager = mc.getSoundManager();
        // An ending sound is dropped once it has stopped, or once the manager no longer plays it
        // and it is due.
        ENDING.removeIf(sound -> sound.isStopped() || !manager.isActive(sound) && sound.due(beats));
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        // Either the player or the master volume at zero mutes every rifle.
        boolean muted = mc.options.getSoundSourceVolume(SoundSource.PLAYERS) <= 0 || mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0;

        List<Rifle> heard = new ArrayList<>();
        Map<Rifle, Bearer> owners = new HashMap<>();
        for (Bearer bearer : BEARERS.values()) {
            for (Rifle rifle : bearer.rifles) {
                if (rifle == null) continue;
                owners.put(rifle, bearer);
                // Beyond 32 blocks, or in thin air, the sound ends rather than pausing, and starts
                // afresh when heard again.
                if (muted || rifle.muzzle.distanceToSqr(eye) > 32 * 32 || Cosmonautics.isThinAir(level, rifle.muzzle.y)) {
                    if (rifle.sound != null) {
                        rifle.sound.end();
                        rifle.sound = null;
                    }
                    continue;
                }
                heard.add(rifle);
            }
        }

        // Nearest first; only the nearest MOST_SOUNDS play.
        heard.sort(Comparator.comparingDouble(rifle -> rifle.muzzle.distanceToSqr(eye)));

        sounding = 0;
        for (int index = 0; index < heard.size(); index++) {
            Rifle rifle = heard.get(index);
            // Past the nearest MOST_SOUNDS, sounds are ended so the count never grows.
            if (index >= MOST_SOUNDS) {
                if (rifle.sound != null) rifle.sound.end();
                rifle.sound = null;
                continue;
            }

            Bearer bearer = owners.get(rifle);
            boolean own = mc.player != null && bearer.uuid.equals(mc.player.getUUID());
            float share = own ? OWN_VOLUME : 1;

            // Pitch climbs as the charge gathers when the laser gets "revved".
            float filled = rifle.firing ? 1f : chargeShare(bearer, rifle, level.getGameTime(), 0f);
            float volume = (rifle.firing ? BEAM_VOLUME : CHARGE_VOLUME * (0.3f + 0.7f * filled * filled)) * share;
            float pitch = rifle.firing ? PITCH : PITCH * (0.7f + 0.4f * filled);

            // Switching between charge and beam restarts the sound with the other event.
            if (rifle.sound != null && (rifle.soundFiring != rifle.firing || rifle.sound.isStopped() || !manager.isActive(rifle.sound) && rifle.sound.due(beats))) {
                rifle.sound.end();
                rifle.sound = null;
            }
            if (rifle.sound == null) {
                SoundEvent event = rifle.firing ? GLSounds.LASER_BEAM.get() : GLSounds.LASER_CHARGE.get();
                Rifle playing = rifle;
                // The supplier reads muzzle on each call, so the sound follows the rifle as it
                // moves.
                rifle.sound = new BeamSound(event, SoundSource.PLAYERS, () -> playing.muzzle, volume, pitch, beats);
                rifle.soundFiring = rifle.firing;
                manager.play(rifle.sound);
            }
            Rifle playing = rifle;
            rifle.sound.heard(() -> playing.muzzle, volume, pitch);
            sounding++;
        }
    }

    // Lights

    /**
     * Adds the point lights of every shoulder beam, charging orb and meeting.
     */
    public static void lights(Map<UUID, List<PointLights.Light>> into, Level level, Vec3 eye) {
        if (level != trackedLevel) return;

        for (Bearer bearer : BEARERS.values()) {
            for (Rifle rifle : bearer.rifles) {
                if (rifle == null || rifle.light.dark()) continue;
                if (!rifle.firing) {
                    // The charging orb, lit ahead of the muzzle and brighter as it fills.
                    BeamRenderer.light(into, rifle.id, ORB_LIGHT, rifle.muzzle.add(rifle.aim.scale(ORB_AHEAD)),
                            4 + Math.round(5 * chargeShare(bearer, rifle, level.getGameTime(), 0f)));
                    continue;
                }
                BeamRenderer.lights(into, rifle.id, BEAM_LIGHT, SPOT_LIGHT, rifle.muzzle, rifle.aim, rifle.length,
                        0, rifle.lands, BEAM_LEVEL, 15, MOST_LIGHTS, eye);
            }

            BeamRenderer.Colours blend = bearer.blend();
            // The meeting is lit two levels above a single beam.
            if (bearer.join > 0f && bearer.combined > 0 && !blend.dark()) {
                BeamRenderer.lights(into, bearer.family(), BEAM_LIGHT, SPOT_LIGHT, bearer.point, bearer.look,
                        bearer.combined, 0, bearer.combinedLands, BEAM_LEVEL + 2, 15, MOST_LIGHTS, eye);
            }
        }
    }

    public static void clear() {
        for (Bearer bearer : BEARERS.values()) {
            for (Rifle rifle : bearer.rifles) if (rifle != null && rifle.sound != null) rifle.sound.end();
        }
        ENDING.forEach(BeamSound::end);
        ENDING.clear();
        BEARERS.clear();
        BY_ID.clear();
        FADES.clear();
        COLOURS.clear();
        sentJoin = null;
        sentAim = null;
        trackedLevel = null;

        rifles = 0;
        firing = 0;
        joined = 0;
        sounding = 0;
    }
}
