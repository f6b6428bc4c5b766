package io.github.priteto.createlanterns.client.title;

import io.github.priteto.createlanterns.client.anim.BodyFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure functions of time. The flyer loops an orbit every LAP seconds, and the light schedule
 * repeats every HALF (12 s) run.
 */
public final class FlyerPlan {
    public static final double LAP = 24.0;
    public static final double HALF = LAP / 2.0;
    public static final double WARP = 0.25;
    public static final double FAR = 0.5;
    // Reach that corresponds to a frame scale of 1.
    public static final double REACH = 1.2;
    // Near-pass reach as a share of the room's height ...
    public static final double NEAR_ROOM = 0.30;
    // ... or of its width, whichever is smaller.
    public static final double NEAR_WIDTH = 0.085;
    public static final double MARGIN = 4.0;
    // Smallest room height and width that still fit the flyer.
    public static final double MIN_ROOM = 60.0;
    public static final double MIN_WIDTH = 240.0;
    // Vertical swing as a share of the horizontal one.
    public static final double VERTICAL_CAP = 0.5;
    public static final double LIFT = -0.6;
    public static final double DRIFT = 0.2;
    public static final double DRIFT_SECONDS = 64.80000000000001;
    public static final double BOB = 0.1;
    public static final double BOB_SECONDS = 2.9;
    // Depth swing as a share of the horizontal one.
    public static final double DEPTH = 0.5;
    // Bank per unit of turn rate, capped at BANK_MOST.
    public static final double BANK = 0.5;
    public static final double BANK_MOST = 1.05;
    public static final double HOVER = 0.35;
    // Distance from the body to the tail point, in body scale units.
    public static final double TAIL = 1.15;
    public static final double LENS = 4.0;
    public static final double TURN = 6.0;
    public static final double SWAP_SECONDS = 2.4;
    public static final double SWAP_AT = 4.8;
    public static final double WORN_AT = 7.199999999999999;
    public static final double STAND_UP = 1.2;
    public static final double HOLD = 0.3;
    public static final double RING_SHARE = 0.25;
    public static final double TRAIL_FROM = 0.6;
    public static final double HEAD_FROM = 0.3;
    public static final double HEAD_TO = 0.6;
    public static final double AURA = 0.3;
    public static final double AURA_SIGMA = 1.7;
    public static final double AURA_LEAST = 1.2;
    public static final double AURA_MOST = 14.0;
    public static final double AURA_NOISE = 0.6;
    public static final double AURA_FADE = 4.0;
    public static final double TRAIL = 0.9;
    public static final double TRAIL_STEP = 0.02;
    public static final String FIRST = "green";
    /**
     * Half-width of the central differences: 1/480 s.
     */
    static final double STEP = 0.0020833333333333333;

    public enum Phase { BARE, FORMING, WORN, SWAPPING }

    // nearScale() is the near-pass reach as a multiple of REACH.
    public record Room(double width, double height, double top, double bottom, double nearReach) {

        public boolean fits() {
            return bottom - top >= MIN_ROOM && width >= MIN_WIDTH;
        }

        public double nearScale() {
            return nearReach / REACH;
        }
    }

    // x/y/z and scale place the flyer; yaw faces along the ground-plane velocity and pitch follows the climb.
    // soar is 1 in normal flight and dips to 0 around the light change; lean tilts the body with it.
    public record Frame(double x, double y, double z, double scale,
                        double reach, double yaw, double pitch, double bank, double turnRate,
                        double soar, double lean,
                        double vx, double vy, double vz) {
    }

    // since is the time spent in the current phase; progress runs from 0 to 1 while FORMING or SWAPPING.
    public record Moment(Phase phase, int light, int old, int ring, int next,
                         double since, double progress) {
    }

    private FlyerPlan() {
    }

    public static Room room(double width, double height, boolean splash) {
        return roomBelow(width, height, splash ? 102.0 : 80.0);
    }

    public static Room room(double width, double height, double guiScale, double bar, boolean ours, boolean splash) {
        double top = splash ? SkyLayout.splashFoot(width, height, guiScale, bar, ours)
                : SkyLayout.logoBand(width, height, guiScale, bar, ours);
        return roomBelow(width, height, top);
    }

    // The room runs from the given top down to just above the bottom controls.
    public static Room roomBelow(double width, double height, double top) {
        // For example, a 427 x 240 screen with top 80 gives bottom 218 and nearReach = min(0.30 *
        // 138, 0.085 * 427) = min(41.4, 36.3) = 36.3.
        double bottom = height - 22.0;
        return new Room(width, height, top, bottom,
                Math.min(NEAR_ROOM * (bottom - top), NEAR_WIDTH * width));
    }

    public static Frame at(Room room, double seconds, int lights) {
        double near = near(seconds);
        double reach = reach(room, near);
        double x = x(room, seconds);
        double y = y(room, seconds, true);
        double z = z(room, seconds);
        double span = 2.0 * STEP;
        double vx = (x(room, seconds + STEP) - x(room, seconds - STEP)) / span;
        // The bob is left out of the vertical velocity, so pitch and lean ignore the bob.
        double vy = (y(room, seconds + STEP, false) - y(room, seconds - STEP, false)) / span;
        double vz = (z(room, seconds + STEP) - z(room, seconds - STEP)) / span;
        // yaw comes from the x/z velocity sample alone. The model front is local -Z: level +Z motion
        // is yaw 180 and -X motion yaw -90.
        double yaw = Math.toDegrees(Math.atan2(vx, -vz));
        // pitch is in radians, while yaw is in degrees.
        double pitch = Math.atan2(vy, Math.hypot(vx, vz));
        // Turn rate is the wrapped change in ground-plane heading per second.
        double turn = wrapDegrees(yaw(room, seconds + STEP) - yaw(room, seconds - STEP));
        double turnRate = Math.toRadians(turn) / span;
        // bank leans into the turn, capped at BANK_MOST.
        double bank = Math.clamp(BANK * turnRate, -BANK_MOST, BANK_MOST);
        double soar = soar(seconds, lights);
        // The tilt is clamped to 0.15..2.9 rad and fades with soar.
        double lean = soar * Math.clamp(Math.PI / 2.0 + pitch, 0.15, 2.9);
        return new Frame(x, y, z, reach / REACH, reach, yaw, pitch, bank, turnRate,
                soar, lean, vx, vy, vz);
    }

    private static final double SOAR_BLEND = 1.2;

    /**
     * soar is 1 throughout when there are no lights, and after run 0 when there is only one light,
     * since no swap happens then. Otherwise it eases down over 3.6..4.8 s into the run, stays 0,
     * and eases back up over 7.5..8.7 s.
     */
    public static double soar(double seconds, int lights) {
        double clockSeconds = Math.max(0.0, seconds);
        long run = (long) Math.floor(clockSeconds / HALF);
        if (lights <= 0 || (run > 0 && lights == 1)) return 1.0;
        double into = clockSeconds - run * HALF;
        double hidden = SWAP_AT - STAND_UP;
        return 1.0 - smooth((into - hidden) / SOAR_BLEND)
                + smooth((into - (WORN_AT + HOLD)) / SOAR_BLEND);
    }

    /**
     * out must hold at least three values. The tail point sits TAIL body units along local -Y,
     * turned by the body's bank, pitch and lean, then by yaw, and scaled by the frame scale.
     */
    public static void tail(Room room, double seconds, int lights, double[] out) {
        Frame frame = at(room, seconds, lights);
        float part = (float) frame.soar();
        Quaternionf orientation = BodyFrame.turn(0f,
                (float) (part * frame.bank()), (float) (part * frame.pitch()),
                (float) frame.lean(), new Quaternionf());
        Vector3f vector = orientation.transform(new Vector3f(0f, (float) -TAIL, 0f));
        // The body's yaw turns a direction v by R_y(180 - yaw).
        double radians = Math.toRadians(180.0 - frame.yaw());
        double cos = Math.cos(radians), sin = Math.sin(radians);
        double rx = cos * vector.x + sin * vector.z;
        double ry = vector.y;
        double rz = -sin * vector.x + cos * vector.z;
        out[0] = frame.x() - frame.scale() * rx;
        out[1] = frame.y() - frame.scale() * ry;
        out[2] = frame.z() - frame.scale() * rz;
    }

    /**
     * Run 0 goes BARE until 4.8 s, then FORMING until 7.2 s, then WORN. With one light it stays
     * WORN from then on. Later runs keep the previous light until SWAP_AT, then swap. For example,
     * with 3 lights, run 2 has old 1, now 2 and after 0.
     */
    public static Moment moment(double seconds, int lights) {
        double clockSeconds = Math.max(0.0, seconds);
        if (lights <= 0) {
            return new Moment(Phase.BARE, -1, -1, -1, -1, clockSeconds, 0.0);
        }
        long run = (long) Math.floor(clockSeconds / HALF);
        double into = clockSeconds - run * HALF;
        if (run == 0 || lights == 1) {
            if (run == 0 && into < SWAP_AT) {
                return new Moment(Phase.BARE, -1, -1, 0, 0, into, 0.0);
            }
            if (run == 0 && into < WORN_AT) {
                return new Moment(Phase.FORMING, 0, -1, 0,
                        light(1, lights), into - SWAP_AT, (into - SWAP_AT) / SWAP_SECONDS);
            }
            return new Moment(Phase.WORN, 0, -1, 0,
                    light(1, lights), clockSeconds - WORN_AT, 1.0);
        }
        int old = light(run - 1, lights), now = light(run, lights), after = light(run + 1, lights);
        if (into < SWAP_AT) {
            // since continues from the previous run's WORN_AT, so it does not reset at the run
            // boundary.
            return new Moment(Phase.WORN, old, -1, old, now, into + HALF - WORN_AT, 1.0);
        }
        if (into < WORN_AT) {
            return new Moment(Phase.SWAPPING, now, old, now, after, into - SWAP_AT, (into - SWAP_AT) / SWAP_SECONDS);
        }
        return new Moment(Phase.WORN, now, -1, now, after, into - WORN_AT, 1.0);
    }

    // The ring turns over during the first part of the swap.
    public static double ringBlend(Moment moment) {
        return moment.old() < 0 ? 1.0 : smooth(moment.progress() / RING_SHARE);
    }

    // The trail turns over during the last part of the swap.
    public static double trailBlend(Moment moment) {
        return moment.old() < 0 ? 1.0 : smooth((moment.progress() - TRAIL_FROM) / (1.0 - TRAIL_FROM));
    }

    public static double auraBlend(Moment moment) {
        // Eases over the whole swap; it is 1 whenever there is no old light.
        return moment.old() < 0 ? 1.0 : smooth(moment.progress());
    }

    // The head sweeps in over the middle of the forming or swapping window.
    public static double headSweep(Moment moment) {
        return switch (moment.phase()) {
            case BARE -> 0.0;
            case WORN -> 1.0;
            case FORMING, SWAPPING ->
                    Math.clamp((moment.progress() - HEAD_FROM) / (HEAD_TO - HEAD_FROM), 0.0, 1.0);
        };
    }

    // The ring shown before the swap: the old light if there is one.
    public static int ringBefore(Moment moment) {
        return moment.old() >= 0 ? moment.old() : moment.ring();
    }

    // Blur width for the half-resolution aura passes, clamped.
    public static double auraSigma(double scale, double guiScale) {
        // Halved because the blur runs at half resolution. For example, scale 1 and guiScale 2
        // give about 0.18, which clamps up to 1.2.
        return Math.clamp(AURA * scale * guiScale / 2.0 / AURA_SIGMA,
                AURA_LEAST, AURA_MOST);
    }

    public static double auraReach(double scale, double guiScale) {
        // Covers 2.5 sigma rounded up plus one texel, doubled back to full-resolution pixels and
        // converted to GUI units. For example, sigma 1.2 at guiScale 2 gives (3 + 1) * 2 / 2 = 4.
        return (Math.ceil(auraSigma(scale, guiScale) * 2.5) + 1.0) * 2.0 / guiScale;
    }

    public static double auraNoise(double scale) { return 0.18 * scale; }

    // The lights in listed order starting from FIRST, keeping only those with art.
    public static List<String> order(List<String> lights, Predicate<String> hasArt) {
        // If FIRST is absent, indexOf gives -1 and the order starts at 0. An empty list never
        // reaches the modulo.
        int start = Math.max(0, lights.indexOf(FIRST));
        List<String> ordered = new ArrayList<>();
        for (int offset = 0; offset < lights.size(); offset++) {
            String light = lights.get((start + offset) % lights.size());
            if (hasArt.test(light)) ordered.add(light);
        }
        return List.copyOf(ordered);
    }

    /**
     * At theta 3π/4, near is 1, the closest point; farPass uses π/4, where near is -1.
     */
    public static double nearPass() { return when(3.0 * Math.PI / 4.0); }

    public static double farPass() { return when(Math.PI / 4.0); }

    public static double pixel(double gui, double scale) { return Starfield.snap(gui, scale) / scale; }

    /**
     * Smoothstep: 0 at or below 0, 1 at or above 1.
     */
    static double smooth(double x) {
        double clamped = Math.clamp(x, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private static int light(long pass, int size) {
        return (int) Math.floorMod(pass, (long) size);
    }

    // Bisects the first half lap for the time at which theta reaches the target.
    private static double when(double target) {
        double min = 0.0, max = LAP / 2.0;
        for (int i = 0; i < 60; i++) {
            double mid = (min + max) / 2.0;
            if (theta(mid) < target) min = mid;
            else max = mid;
        }
        return (min + max) / 2.0;
    }

    /**
     * The warp leaves the quarter points in place but moves 1.5x faster near the centre line and
     * 0.5x near the sides.
     */
    private static double theta(double seconds) {
        double turns = seconds / LAP;
        double phase = 2.0 * Math.PI * (turns - Math.floor(turns));
        return phase + WARP * Math.sin(2.0 * phase);
    }

    private static double near(double seconds) {
        double theta = theta(seconds);
        return -Math.sin(2.0 * theta);
    }

    /**
     * Ranges from FAR times nearReach at the far pass to the full nearReach at the near pass; for
     * example, nearReach 40 gives 20..40.
     */
    private static double reach(Room room, double near) {
        return room.nearReach() * (FAR + (1.0 - FAR) * (near + 1.0) / 2.0);
    }

    /**
     * The swing shrinks by MARGIN and the current reach so the flyer's extent stays inside the
     * room.
     */
    private static double x(Room room, double seconds) {
        double theta = theta(seconds);
        double near = near(seconds);
        double reach = reach(room, near);
        return room.width() / 2.0
                + (room.width() / 2.0 - MARGIN - reach) * Math.sin(theta);
    }

    private static double y(Room room, double seconds, boolean breathe) {
        double near = near(seconds);
        double reach = reach(room, near);
        double half = room.width() / 2.0 - MARGIN - reach;
        // The vertical swing is limited both by half the room height and by VERTICAL_CAP times the
        // horizontal swing.
        double vertical = Math.min((room.bottom() - room.top()) / 2.0 - MARGIN - reach, VERTICAL_CAP * half);
        // LIFT is negative and y grows downward, so near passes ride higher on screen.
        double lift = LIFT * near
                + DRIFT * Math.sin(2.0 * Math.PI * seconds / DRIFT_SECONDS)
                + (breathe ? BOB * Math.sin(2.0 * Math.PI * seconds / BOB_SECONDS) : 0.0);
        return (room.top() + room.bottom()) / 2.0 + vertical * lift;
    }

    private static double z(Room room, double seconds) {
        double near = near(seconds);
        // Uses the mean reach, so the depth swing does not change with the flyer's current size.
        double halfDepth = (room.width() / 2.0 - MARGIN - room.nearReach() * (1.0 + FAR) / 2.0) * DEPTH;
        return halfDepth * near;
    }

    private static double yaw(Room room, double seconds) {
        double vx = x(room, seconds + STEP) - x(room, seconds - STEP);
        double vz = z(room, seconds + STEP) - z(room, seconds - STEP);
        return Math.toDegrees(Math.atan2(vx, -vz));
    }

    /**
     * Result lies in [-180, 180); for example, 350 gives -10 and -190 gives 170.
     */
    static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }
}
