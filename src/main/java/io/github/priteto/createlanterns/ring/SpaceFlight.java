package io.github.priteto.createlanterns.ring;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.construct.Crossings;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * Ring flight in deep space. Each wearer's asked flight is recorded, the asks of
 * everyone in the same box are averaged, and the result is handed to Cosmonautics
 * as that box's velocity, corrected for the body's spin and gravity.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class SpaceFlight {
    /** How far (blocks) the usable edge stands in from the box's half-size on its tightest axis. */
    public static final double EDGE = 8.0;
    /** Blocks past the sky line for each further multiple of cruise speed. */
    public static final double CRUISE_BOOST_DISTANCE = 2000.0;
    /** The sky line (blocks) used for a nearest body that is not a world. */
    public static final double SKY = 20_000;
    /** Surface distance (blocks) within which a body that is not a world pushes the cruise away. */
    public static final double HOLD_OFF_DISTANCE = 20_000;
    /** Divisor of that push. */
    public static final double HOLD_OFF_SOFTNESS = 2.0;
    /** Past this surface distance (blocks) the cruise may no longer head away from the nearest body. */
    public static final double MAX_BODY_DISTANCE = 1.0e12;
    /** The longest the cruise may be. */
    public static final double FASTEST = 1.0e9;
    /** Surface distance (blocks) at which following the body's spin starts to fade. */
    public static final double SPIN_FADE_START = 50000.0;
    /** Surface distance (blocks) at which the body's spin is no longer followed. */
    public static final double SPIN_FADE_END = 500000.0;
    /** The least share of the speed that must run sideways to the body's centre. */
    public static final double MIN_SIDEWAYS_SHARE = 0.05;
    /** The least sideways speed. */
    public static final double MIN_SIDEWAYS_SPEED = 1.0;
    /** Ticks between sends while the flight changes or moves. */
    public static final int SEND_INTERVAL = 2;
    /** Ticks between sends while the flight is unchanged and still. */
    public static final int IDLE_SEND_INTERVAL = 10;
    /** Ticks a flying wearer may be in deep space without a box before being returned home. */
    public static final int STRANDED_TICKS = 40;
    /** How far inside the edge (blocks) a wearer may already start leaving the box. */
    public static final double LEAVE_MARGIN = 2.0;
    public static final double STILL = 0.01;

    /**
     * Whether this ask was already reported as a change; a new or changed ask starts unreported.
     */
    private record Asked(Vec3 flight, boolean paid) {
    }

    /** Each wearer's asked flight, and whether a change of it was already reported. */
    private static final Map<UUID, Asked> PENDING_REQUESTS = new HashMap<>();
    /** The flight each box was last given, to tell whether it changed. */
    private static final Map<Object, Vec3> FLOWN = new WeakHashMap<>();
    /** The server tick each box was last sent its velocity. */
    private static final Map<Object, Long> LAST_SENT = new WeakHashMap<>();
    /** How long each flying wearer has been in deep space without a box, in server ticks. */
    private static final Map<UUID, Integer> STRANDED = new HashMap<>();

    private SpaceFlight() {
    }

    /**
     * Sends a wearer who rose above the ceiling to space, bringing a held construct along
     * when it may cross and otherwise letting go of it.
     */
    static void tick(ServerPlayer player) {
        if (!Edition.space() || player.getY() <= Cosmonautics.ceiling(player.level())
                || !GLConfig.SERVER.cosmonautics().spaceFlight()) {
            return;
        }
        ServerSubLevel held = RingGrip.held(player)
                .map(id -> SableConstructs.subLevel(player.serverLevel(), id)).orElse(null);
        boolean brought = held != null && Cosmonautics.canWarp()
                && (SableConstructs.info(held) == null || Crossings.carries());
        ServerSubLevel along = brought ? held : null;
        Vec3 flight = RingFlight.seen(player);
        // The flight is per tick and is sent per second, at 20 ticks a second. A held construct
        // that cannot cross is let go in the callback.
        if (Cosmonautics.toSpace(player, flight.scale(20.0), along, () -> {
            if (held != null && !brought) {
                RingGrip.release(player);
            }
        })) {
            // Only after a successful send, the ask is stored as already reported, so arriving
            // does not count as a fresh change.
            PENDING_REQUESTS.put(player.getUUID(), new Asked(flight, true));
            STRANDED.remove(player.getUUID());
        }
    }

    /**
     * Records the wearer flying at {@code flight} in deep space, while the ring is worn,
     * flying and allowed to fly.
     */
    public static void cruise(ServerPlayer player, Vec3 flight) {
        RingState state = RingService.worn(player);
        if (!Edition.space() || state == null || !state.flying() || !RingFlight.canFly(player, state)
                || !GLConfig.SERVER.cosmonautics().spaceFlight()) {
            return;
        }
        if (!Cosmonautics.deepSpace(player.level())) {
            return;
        }
        // Refuse non-finite components.
        if (!Double.isFinite(flight.x) || !Double.isFinite(flight.y) || !Double.isFinite(flight.z)) {
            return;
        }
        // Cap the ask to what the flight speed allows per tick.
        double most = RingFlight.allowancePerTick(player);
        double length = flight.length();
        // Only the length is capped and the direction is kept. For example, an ask of length 3
        // with an allowance of 1.5 is halved.
        ask(player, length > most ? flight.scale(most / length) : flight);
    }

    /**
     * Records a riding run, scaled from the mount's top speed to the top flight gear,
     * to be flown like a cruise.
     */
    static void ride(ServerPlayer player, Vector3dc velocity) {
        if (!Edition.space() || !GLConfig.SERVER.cosmonautics().spaceFlight()) {
            return;
        }
        double top = RideMotion.topSpeed();
        Vec3 flight = new Vec3(velocity.x(), velocity.y(), velocity.z())
                .scale(top > 0 ? FlightLimits.gear(FlightLimits.topGear()) / top : 0);
        // This check runs after scaling, because a huge top gear over a tiny top speed can still
        // overflow to infinity.
        if (!Double.isFinite(flight.x) || !Double.isFinite(flight.y) || !Double.isFinite(flight.z)) {
            return;
        }
        ask(player, flight);
    }

    private static void ask(ServerPlayer player, Vec3 flight) {
        Asked was = PENDING_REQUESTS.get(player.getUUID());
        // A change means moving by more than 0.001 blocks per tick (the squared threshold is
        // 1e-6). Smaller jitter keeps the reported mark.
        boolean changed = was == null || was.flight().distanceToSqr(flight) > 1.0e-6;
        // The reported mark survives only an unchanged ask. When there was no ask before, changed
        // is true and was is never read.
        PENDING_REQUESTS.put(player.getUUID(), new Asked(flight, !changed && was.paid()));
    }

    /** Whether the wearer asks for a noticeable flight in deep space and flies their box. */
    static boolean cruising(ServerPlayer player) {
        Asked asked = PENDING_REQUESTS.get(player.getUUID());
        // A noticeable ask is longer than 0.01 blocks per tick (squared 1e-4).
        return asked != null && asked.flight().lengthSqr() > 1.0e-4
                && Cosmonautics.deepSpace(player.level()) && flown(player);
    }

    /** Whether the wearer is in a box that the ring may steer. */
    public static boolean flown(ServerPlayer player) {
        if (!Edition.space() || !GLConfig.SERVER.cosmonautics().spaceFlight() || !Cosmonautics.canSteer()) {
            return false;
        }
        Object box = Cosmonautics.box(player);
        return box != null && canRingSteer(player.serverLevel(), box);
    }

    /**
     * Whether the ring may steer the box: it has bounds, and every body inside them is
     * a construct or held by a ring.
     */
    static boolean canRingSteer(ServerLevel space, Object box) {
        AABB bounds = Cosmonautics.bounds(box);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(space);
        // Without bounds the box is never steerable. Without a container there are no bodies to
        // object, so any box with bounds is steerable.
        if (bounds == null || container == null) {
            return bounds != null;
        }
        for (ServerSubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved()) {
                continue;
            }
            Vector3dc at = body.logicalPose().position();
            // Only a body's position is tested, not its extent. One loose body that is neither a
            // construct nor ring-held blocks steering for everyone.
            if (bounds.contains(at.x(), at.y(), at.z()) && !SableConstructs.isConstruct(body)
                    && RingGrip.holder(body.getUniqueId()) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the wearer's ask changed since last reported while in deep space, marking
     * it reported.
     */
    static boolean changing(ServerPlayer player) {
        Asked asked = PENDING_REQUESTS.get(player.getUUID());
        if (asked == null || asked.paid() || !Cosmonautics.deepSpace(player.level())) {
            return false;
        }
        // Marks the ask as reported, so each change answers true once.
        PENDING_REQUESTS.put(player.getUUID(), new Asked(asked.flight(), true));
        return true;
    }

    /** Drops a player's ask and stranded count. */
    static void forget(ServerPlayer player) {
        PENDING_REQUESTS.remove(player.getUUID());
        STRANDED.remove(player.getUUID());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onServerTick(ServerTickEvent.Post event) {
        fly(event.getServer());
    }

    /**
     * Steers every box in deep space with flying or riding wearers: their asks are
     * averaged per box and sent as the box's velocity.
     */
    public static void fly(MinecraftServer server) {
        if (!Edition.space() || !Cosmonautics.canSteer()
                || !GLConfig.SERVER.cosmonautics().spaceFlight()) {
            return;
        }
        ServerLevel space = server.getLevel(Cosmonautics.DEEP_SPACE);
        if (space == null || space.players().isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        // Boxes are grouped by identity, not by equals.
        Map<Object, List<ServerPlayer>> boxes = new IdentityHashMap<>();
        // A snapshot, so players moved out of this level during the loop do not disturb the
        // iteration.
        for (ServerPlayer player : List.copyOf(space.players())) {
            RingState state = RingService.worn(player);
            if (state == null || !state.power().isOn() || !player.isAlive()) {
                STRANDED.remove(player.getUUID());
                continue;
            }
            Object box = Cosmonautics.box(player);
            if (box == null) {
                tickStranded(player, state);
                continue;
            }
            STRANDED.remove(player.getUUID());
            if ((state.flying() && RingFlight.canFly(player, state))
                    || RingRide.riding(player) != null) {
                boxes.computeIfAbsent(box, b -> new ArrayList<>()).add(player);
            }
        }
        for (var entry : boxes.entrySet()) {
            Object box = entry.getKey();
            if (!canRingSteer(space, box)) {
                for (ServerPlayer player : entry.getValue()) {
                    leaves(player, box);
                }
                continue;
            }
            // The average of every wearer's ask in this box.
            Vec3 sum = Vec3.ZERO;
            for (ServerPlayer player : entry.getValue()) {
                Asked asked = PENDING_REQUESTS.get(player.getUUID());
                if (asked != null) {
                    sum = sum.add(asked.flight());
                }
            }
            // Each list has at least one player, so this never divides by zero. Wearers with no
            // ask count as zero: asks of (2,0,0) and none average to (1,0,0).
            Vec3 flight = sum.scale(1.0 / entry.getValue().size());
            // A box never flown before has no entry, so it counts as changed.
            boolean changed = !flight.equals(FLOWN.get(box));
            FLOWN.put(box, flight);
            Cosmonautics.Course course = Cosmonautics.course(server, box);
            if (course == null) {
                continue;
            }
            Vec3 velocity = course(course, flight);
            // Send often while the flight changes or moves, rarely while idle.
            Long told = LAST_SENT.get(box);
            long every = changed || flight.lengthSqr() > 1.0e-12 ? SEND_INTERVAL : IDLE_SEND_INTERVAL;
            // This also sends when the stored tick is ahead of the current one, so a lowered tick
            // count cannot stall sending.
            boolean tell = told == null || now - told >= every || now < told;
            // Gravity is taken out first, then sideways motion is ensured on that result. Sideways
            // motion uses the universe tick, not the course tick.
            Vec3 set = ensureSidewaysMotion(
                    compensateGravity(velocity, turns(course, velocity), course.at(), course.mu(), course.tick()),
                    course.at(), course.universeTick());
            // The send time is recorded only when a send was due and steering accepted it.
            if (Cosmonautics.steer(course, set, tell) && tell) {
                LAST_SENT.put(box, now);
            }
        }
    }

    /**
     * Lets a flying, non-riding wearer leave a box the ring may not steer, once they are
     * near its edge and flying outward, bringing a held construct when it may cross.
     */
    private static void leaves(ServerPlayer player, Object box) {
        Asked asked = PENDING_REQUESTS.get(player.getUUID());
        AABB frame = Cosmonautics.bounds(box);
        if (asked == null || frame == null || RingRide.riding(player) != null) {
            return;
        }
        Vec3 out = player.position().subtract(frame.getCenter());
        // Leaving requires being within LEAVE_MARGIN of the edge and asking outward. A 64-block
        // tightest axis gives an edge of 24, so leaving can start at 22.
        if (out.length() < edge(frame) - LEAVE_MARGIN || asked.flight().dot(out) <= 0) {
            return;
        }
        ServerSubLevel held = RingGrip.held(player)
                .map(id -> SableConstructs.subLevel(player.serverLevel(), id)).orElse(null);
        boolean brought = held != null && Cosmonautics.canWarp()
                && (SableConstructs.info(held) == null || Crossings.carries());
        if (Cosmonautics.leave(player, asked.flight().scale(20.0), brought ? held : null, () -> {
            if (held != null && !brought) {
                RingGrip.release(player);
            }
        })) {
            // Only after a successful leave is the ask marked reported.
            PENDING_REQUESTS.put(player.getUUID(), new Asked(asked.flight(), true));
        }
    }

    /**
     * Returns a flying wearer to their home orbit once they have spent
     * {@link #STRANDED_TICKS} ticks in deep space without a box.
     */
    private static void tickStranded(ServerPlayer player, RingState state) {
        // Only a wearer who is flying is counted.
        if (!state.flying()) {
            STRANDED.remove(player.getUUID());
            return;
        }
        // Counts consecutive boxless flying ticks. On the 40th tick the counter clears and the
        // wearer is sent home.
        int ticks = STRANDED.merge(player.getUUID(), 1, Integer::sum);
        if (ticks < STRANDED_TICKS) {
            return;
        }
        STRANDED.remove(player.getUUID());
        if (Cosmonautics.returnToHomeOrbit(player)) {
            // The stored ask is zeroed and marked reported, so the old flight is not flown on
            // arrival.
            PENDING_REQUESTS.put(player.getUUID(), new Asked(Vec3.ZERO, true));
        }
    }

    /** The body the course is around, found by name. */
    @Nullable
    public static Cosmonautics.Body around(Cosmonautics.Course course) {
        for (Cosmonautics.Body body : course.bodies()) {
            if (body.name().equals(course.around())) {
                return body;
            }
        }
        return null;
    }

    /**
     * The velocity for a flight: the spin of the body the course is around, faded with
     * distance, plus the cruise, scaled up past the nearest body's sky line, capped,
     * pushed away from near bodies that are not worlds and kept from heading further
     * away from a very distant nearest body.
     */
    public static Vec3 course(Cosmonautics.Course course, Vec3 flight) {
        // The body with the nearest surface.
        Cosmonautics.Body nearest = null;
        for (Cosmonautics.Body body : course.bodies()) {
            if (nearest == null || body.surface() < nearest.surface()) {
                nearest = body;
            }
        }
        Cosmonautics.Body around = around(course);
        Vec3 pace = around != null ? course.spin().scale(spinFollowFactor(around.surface())) : Vec3.ZERO;
        // A world uses its own sky line; any other body uses SKY. For example, surface 24000 with
        // sky 20000 gives scale 3, so 1 block per tick becomes 60 per second.
        Vec3 cruise = flight.scale(20.0
                * (nearest != null ? cruiseScale(nearest.surface(), nearest.world() ? nearest.sky() : SKY) : 1));
        final double fast = cruise.length();
        // The cap is applied before the hold-off push, so the push can still take the cruise past
        // FASTEST.
        if (fast > FASTEST) {
            cruise = cruise.scale(FASTEST / fast);
        }
        if (nearest != null) {
            for (Cosmonautics.Body body : course.bodies()) {
                // Only near bodies that are not worlds hold the cruise off.
                if (body.world() || body.surface() >= SKY) {
                    continue;
                }
                // First, any part of the cruise heading into the body is removed.
                double in = cruise.dot(body.away());
                if (in < 0) {
                    cruise = cruise.subtract(body.away().scale(in));
                }
                // Then a push away is added: (SKY - surface) / 2 times away(). At surface 16000
                // that is 2000.
                cruise = cruise.add(body.away().scale((SKY - body.surface()) / 2));
            }
            // Too far out, the cruise may not head further away from the nearest body.
            if (nearest.surface() > MAX_BODY_DISTANCE) {
                double out = cruise.dot(nearest.away());
                if (out > 0) {
                    cruise = cruise.subtract(nearest.away().scale(out));
                }
            }
        }
        return pace.add(cruise);
    }

    /**
     * How much of a body's spin is followed at this {@code surface} distance: all of it
     * up to {@link #SPIN_FADE_START}, none past {@link #SPIN_FADE_END}, smoothly between.
     */
    public static double spinFollowFactor(double surface) {
        double t = Mth.clamp((surface - SPIN_FADE_START) / (SPIN_FADE_END - SPIN_FADE_START), 0, 1);
        // Smoothstep fade. At surface 275000, t is 0.5 and half the spin is followed.
        return 1 - t * t * (3 - 2 * t);
    }

    /**
     * How much faster the cruise runs past the sky line: one more multiple every
     * {@link #CRUISE_BOOST_DISTANCE} blocks, and plain speed below it.
     */
    public static double cruiseScale(double surface, double sky) {
        return 1 + Math.max(0, surface - sky) / CRUISE_BOOST_DISTANCE;
    }

    /** The turning the velocity picks up from the body's rotation, faded as its spin is. */
    public static Vec3 turns(Cosmonautics.Course course, Vec3 velocity) {
        Cosmonautics.Body around = around(course);
        // Faded with the same factor as the spin in course(), so both fade together.
        return around != null ? velocity.cross(course.turning()).scale(spinFollowFactor(around.surface())) : Vec3.ZERO;
    }

    /**
     * The velocity with half a step of the gravity pull (less the turning) taken out,
     * so the body's gravity does not drag the flight away.
     */
    public static Vec3 compensateGravity(Vec3 velocity, Vec3 turn, Vec3 at, double mu, double seconds) {
        double r = at.length();
        // A zero radius, non-positive mu or non-positive time leaves the velocity unchanged. This
        // also catches NaN inputs.
        if (!(r > 0.0 && mu > 0.0 && seconds > 0.0)) {
            return velocity;
        }
        // Gravity's acceleration towards the centre.
        Vec3 pull = at.scale(-mu / (r * r * r));
        // The pull is -mu·at/r³. Half a step of (pull - turn) over the given seconds is
        // subtracted.
        return velocity.subtract(pull.subtract(turn).scale(0.5 * seconds));
    }

    /**
     * The velocity with enough motion sideways to the centre: if less than the least of
     * one block or a twentieth of the speed runs sideways, that much is added in one of
     * four perpendicular directions picked by the tick.
     */
    public static Vec3 ensureSidewaysMotion(Vec3 velocity, Vec3 at, long tick) {
        double r = at.length();
        if (!(r > 0)) {
            return velocity;
        }
        Vec3 out = at.scale(1.0 / r);
        Vec3 across = velocity.subtract(out.scale(velocity.dot(out)));
        // For example, a speed of 100 needs at least 5 sideways; any speed up to 20 needs 1.
        double least = Math.max(MIN_SIDEWAYS_SPEED, MIN_SIDEWAYS_SHARE * velocity.length());
        if (across.length() >= least) {
            return velocity;
        }
        // Two directions perpendicular to the radial one and to each other.
        Vec3 first = out.cross(Math.abs(out.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        Vec3 second = out.cross(first);
        // floorMod keeps negative ticks in 0..3. The added direction cycles through four ways, one
        // per tick.
        Vec3 way = switch ((int) Math.floorMod(tick, 4L)) {
            case 0 -> first;
            case 1 -> second;
            case 2 -> first.reverse();
            default -> second.reverse();
        };
        // The least amount is added on top of the existing sideways part, not in place of it.
        return velocity.add(way.scale(least));
    }

    /** How far from the centre the usable edge lies: half the tightest axis less {@link #EDGE}, at least one. */
    public static double edge(AABB frame) {
        // For example, a 64×40×100 box gives 20 - 8 = 12. Any box narrower than 18 gives 1.
        return Math.max(1, Math.min(frame.getXsize(), Math.min(frame.getYsize(), frame.getZsize())) / 2 - EDGE);
    }

    /**
     * How far a move carries past the limit, the larger of {@code edge} and the current
     * distance from {@code centre}, pointed outward and no more than the move runs
     * outward; zero when it stays within.
     */
    public static Vec3 edgeOvershoot(Vec3 at, Vec3 move, Vec3 centre, double edge) {
        // The limit never falls below the current distance. A position already past the edge is
        // not pulled in; only moving further out counts.
        double limit = Math.max(edge, at.distanceTo(centre));
        Vec3 to = at.add(move).subtract(centre);
        double reach = to.length();
        if (reach <= limit) {
            return Vec3.ZERO;
        }
        Vec3 outward = to.scale(1.0 / reach);
        double along = move.dot(outward);
        // The overshoot is capped by how far the move runs outward. A move 3 outward that ends 5
        // past the limit overshoots 3.
        return along <= 0 ? Vec3.ZERO
                : outward.scale(Math.min(along, reach - limit));
    }

    /** The position pulled in towards the frame's centre to lie within its edge. */
    public static Vec3 within(Vec3 at, AABB frame) {
        Vec3 centre = frame.getCenter();
        Vec3 out = at.subtract(centre);
        double edge = edge(frame);
        double far = out.length();
        // Since the edge is at least 1, the centre itself returns here and never divides by zero.
        return far <= edge ? at : centre.add(out.scale(edge / far));
    }
}
