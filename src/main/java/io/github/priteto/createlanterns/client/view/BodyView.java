package io.github.priteto.createlanterns.client.view;

import io.github.priteto.createlanterns.client.anim.Landings;
import io.github.priteto.createlanterns.client.anim.Launches;
import io.github.priteto.createlanterns.client.flight.FlightCamera;
import io.github.priteto.createlanterns.client.grip.HeldLimbs;
import io.github.priteto.createlanterns.client.grip.HeldPoses;
import io.github.priteto.createlanterns.util.SpringSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/***
 * The body part of the first-person treatment: the dip and rise of a
 * landing, the crouch before it, the launch and the catch, the jolt of a
 * crash and the tilt of a held item.
 */
public final class BodyView
{
    /***
     * How late a landing or launch may be noticed and still be played.
     */
    private static final float MAX_REACT_DELAY = 3.0F;
    /***
     * Pace of a rise begun early, by moving or by a newer landing.
     */
    private static final float EARLY_PACE = 1.6F;
    /***
     * Ticks after a landing before moving may start the rise.
     */
    private static final float MIN_RISE_TICKS = 2.0F;
    /***
     * The deepest the eyes may go, however many landings add up.
     */
    private static final float MAX_DEPTH = 0.7F;
    /***
     * How much of the held item's tilt turns the view, and at most how far.
     */
    private static final float HELD_TILT_FACTOR = 0.1F;
    /**
     * Cap in degrees on the view turn from the held item's tilt. A 100° tilt scales to 10° and is
     * clamped to 8°.
     */
    private static final float MAX_HELD_TILT = 8.0F;
    /***
     * How long after our own impact a nearby impact still counts as ours.
     */
    private static final double OWN_IMPACT_TICKS = 60.0D;

    /***
     * Shake added to the view by a launch.
     */
    private static final float LAUNCH_SHAKE = 0.08F;
    /**
     * Length in ticks of the launch shake.
     */
    private static final float LAUNCH_SHAKE_TICKS = 8.0F;
    /***
     * Length of the shake added by a catch; its strength follows the fall.
     */
    private static final float CATCH_SHAKE_TICKS = 12.0F;

    /**
     * A landing being played on the view.
     */
    private static final class Followed
    {
        /**
         * Tick the landing began, which is the current time minus how long ago the animation
         * reports it. It may lie after a partial-tick time, so since() can be negative.
         */
        final double from;
        final boolean hero;
        final float weight;
        final float side;
        final int serial;
        final int hold;
        /***
         * When the rise began, in ticks since the landing, and its pace.
         * NaN until the rise is known.
         */
        float riseAt = Float.NaN;
        float pace = 1.0F;

        /**
         * The side is +1 for a right main arm and -1 for a left one, and mirrors the landing roll.
         */
        Followed(int serial, double from, boolean hero, float weight, int hold, float side)
        {
            this.serial = serial;
            this.from = from;
            this.hero = hero;
            this.weight = weight;
            this.hold = hold;
            this.side = side;
        }

        float since(double now)
        {
            return (float) (now - this.from);
        }

        /**
         * A NaN riseAt always takes the first rise offered. After that only an earlier start
         * replaces it, with that start's pace.
         */
        void rise(float at, float pace)
        {
            if (!Float.isNaN(this.riseAt) && this.riseAt <= at) return; // An earlier rise is kept.
            this.riseAt = at;
            this.pace = pace;
        }
    }

    /**
     * Oldest first, and never more than three, trimmed in landed().
     */
    private static final List<Followed> LANDINGS = new ArrayList<>();
    /***
     * Serials of the last landing and launch already followed.
     */
    private static int lastLanding = Integer.MIN_VALUE;
    /**
     * Starting at MIN_VALUE makes the first reported serial count as new.
     */
    private static int lastLaunch = Integer.MIN_VALUE;

    /***
     * Eased crouch ahead of a landing.
     */
    private static float brace;
    private static float previousBrace;
    private static boolean braceHero;

    private static double launchFrom = Double.NaN;
    private static boolean caught;
    private static float caughtFall;
    private static final float[] DROPS = new float[3];

    private static double crashFrom = Double.NaN;
    private static Vec3 crashDir = Vec3.ZERO;
    private static float crashHardness;
    private static float crashSide;
    private static boolean ceiling;
    private static double impactAt = Double.NaN;
    private static Vec3 impactPos = Vec3.ZERO;

    /***
     * Target roll and pitch of the view from the held item's tilt, in degrees.
     */
    private static final float[] HELD_TARGET = new float[2];

    private static final SpringSet HELD = new SpringSet(2);
    
    static
    {
        HELD.tune(0, 2, 40.0F, 0.9F);
    }

    private BodyView() {}

    /***
     * Advances the followed moments once a tick.
     */
    static void tick(LocalPlayer player, double now)
    {
        Minecraft mc = Minecraft.getInstance();
        // The tick reads the moments at the tick boundary. frame() reads them again with the
        // partial tick, and the serial checks keep each one from starting twice.
        follow(player, now, 0.0F);

        Options options = mc.options;
        // Keys held while a screen is open do not count as moving.
        boolean moving = mc.screen == null && (options.keyUp.isDown() || options.keyDown.isDown() || options.keyLeft.isDown()
                || options.keyRight.isDown() || options.keyJump.isDown());
        for (Iterator<Followed> it = LANDINGS.iterator(); it.hasNext();)
        {
            Followed landing = it.next();
            float since = landing.since(now);
            if (Float.isNaN(landing.riseAt))
            {
                // The first two ticks are protected, so the dip is seen even when already moving.
                if (moving && since > MIN_RISE_TICKS) // Moving cuts the landing short.
                {
                    landing.rise(since, EARLY_PACE);
                }
                else if (since >= landing.hold + 2) // Otherwise the rise begins once the hold is over.
                {
                    landing.rise(since, 1.0F);
                }
            }
            // A landing whose rise is still unknown is never dropped. It waits for a newer
            // landing, movement or the end of its hold.
            if (!Float.isNaN(landing.riseAt) && since > ViewMoments.landingDuration(landing.hero, landing.riseAt, landing.pace))
            {
                it.remove();
            }
        }

        // Brace ahead of a landing.
        Landings.Moment moment = Landings.moment(player, 0.0F);
        float ready = moment == null ? 0.0F : moment.brace();
        if (moment != null && ready > 0.0F)
        {
            // braceHero is only updated while bracing, so the easing-out brace keeps the kind it
            // had.
            braceHero = moment.braceHero();
        }
        previousBrace = brace;
        // Closes half the gap each tick. From 0 toward 1 that gives 0.5, 0.75, 0.875.
        brace += (ready - brace) * 0.5F;

        // A catch ends after 20 ticks, a launch after 24.
        if (!Double.isNaN(launchFrom) && now - launchFrom > (caught ? ViewMoments.CATCH_DURATION : ViewMoments.LAUNCH_DURATION))
        {
            launchFrom = Double.NaN;
        }
        if (!Double.isNaN(crashFrom) && now - crashFrom > ViewMoments.crashDuration(crashHardness))
        {
            crashFrom = Double.NaN;
        }

        // The last three per-tick drops, newest first. Rising counts as zero, and the largest
        // becomes the fall of a catch.
        DROPS[2] = DROPS[1];
        DROPS[1] = DROPS[0];
        DROPS[0] = (float) Math.max(0.0D, player.yo - player.getY());

        // Tilt the view with the held item, weighted by how much it is held.
        float held = HeldLimbs.weight(player, 1.0F);
        HELD_TARGET[0] = HELD_TARGET[1] = 0.0F;
        if (held > 0.0F)
        {
            // The held item's up axis, split into sideways and forward lean relative to the player's facing.
            Vector3f up = HeldPoses.turn(player, 1.0F).transform(new Vector3f(0.0F, 1.0F, 0.0F));
            // The facing is (-sin yaw, cos yaw) and the right side is (-cos yaw, -sin yaw), both
            // in x and z.
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            float right = -Mth.cos(yaw) * up.x - Mth.sin(yaw) * up.z;
            float ahead = -Mth.sin(yaw) * up.x + Mth.cos(yaw) * up.z;
            // An item leaning 45° to the side gives a 4.5° roll at full hold, scaled down as the
            // hold weakens.
            HELD_TARGET[0] = heldTilt((float) Math.toDegrees(Math.atan2(right, up.y))) * held;
            HELD_TARGET[1] = heldTilt((float) Math.toDegrees(Math.atan2(ahead, up.y))) * held;
        }
        HELD.tick(HELD_TARGET);
    }

    /***
     * Adds the body moments to one rendered frame.
     */
    static void frame(LocalPlayer player, double now, float pt, ViewRig.Frame frame)
    {
        // Called with the partial tick, so a landing or launch can start between ticks.
        follow(player, now, pt);

        float dip = 0.0F;
        for (Followed landing : LANDINGS)
        {
            float since = landing.since(now);
            if (since < 0.0F) continue; // Not started yet.
            dip += ViewMoments.landingDip(landing.hero, landing.weight, since, landing.riseAt, landing.pace);
            frame.pitch += ViewMoments.landingNod(landing.hero, landing.weight, since, landing.riseAt, landing.pace);
            frame.roll += ViewMoments.landingRoll(landing.hero, landing.weight, since, landing.riseAt, landing.pace) * landing.side;
            frame.widen -= ViewMoments.landingSquash(landing.hero, landing.weight, since);
        }
        // Landings add up. Two hero dips of 0.5 each would give 1.0, which is capped to 0.7.
        frame.eyeY -= Math.min(dip, MAX_DEPTH);

        // The brace eases per tick and is blended here across the partial tick.
        float ready = Mth.lerp(pt, previousBrace, brace);
        if (ready > 0.0F)
        {
            frame.pitch += ViewMoments.braceNod(braceHero, ready);
            frame.widen -= ViewMoments.braceSquash(braceHero, ready);
        }

        if (!Double.isNaN(launchFrom))
        {
            float since = (float) (now - launchFrom);
            if (caught)
            {
                frame.eyeY += ViewMoments.catchEye(caughtFall, since);
                frame.pitch += ViewMoments.catchNod(caughtFall, since);
            }
            else
            {
                frame.eyeY += ViewMoments.launchEye(since);
                frame.pitch += ViewMoments.launchNod(since);
                frame.widen += ViewMoments.launchWiden(since);
            }
        }

        if (!Double.isNaN(crashFrom))
        {
            float since = (float) (now - crashFrom);
            frame.eye(crashDir, ViewMoments.crashPush(crashHardness, since));
            // A ceiling hit nods the view the other way.
            frame.pitch += (ceiling ? -1.0F : 1.0F) * ViewMoments.crashNod(crashHardness, since);
            frame.roll += crashSide * ViewMoments.crashRoll(crashHardness, since);
            frame.widen -= ViewMoments.crashSquash(crashHardness, since);
        }

        frame.roll += HELD.sample(0, pt);
        frame.pitch += HELD.sample(1, pt);
    }

    private static void follow(LocalPlayer player, double now, float pt)
    {
        Landings.Moment landing = Landings.moment(player, pt);
        if (landing != null && landing.landing() && landing.serial() != lastLanding)
        {
            lastLanding = landing.serial();
            // A new landing starts the rise of every earlier one still waiting for it.
            double from = now - landing.since();
            for (Followed earlier : LANDINGS)
            {
                if (Float.isNaN(earlier.riseAt))
                {
                    // Clamped at zero so an earlier landing cannot rise before its own start.
                    earlier.rise((float) Math.max(0.0D, from - earlier.from), EARLY_PACE);
                }
            }
            // A landing noticed too late is marked seen but not played.
            if (landing.since() < MAX_REACT_DELAY)
            {
                landed(player, landing, from);
            }
        }

        // The rise reported by the animation, for the landing it belongs to.
        if (landing != null && landing.rising() >= 0)
        {
            for (Followed followed : LANDINGS)
            {
                if (followed.serial == landing.serial())
                {
                    // A rise reported before the hold ends is played at the early pace.
                    followed.rise(landing.rising(), landing.rising() < followed.hold ? EARLY_PACE : 1.0F);
                }
            }
        }

        Launches.Moment launch = Launches.moment(player, pt);
        if (launch != null && launch.serial() != lastLaunch)
        {
            lastLaunch = launch.serial();
            if (launch.since() < MAX_REACT_DELAY)
            {
                launched(launch, now - launch.since());
            }
        }
    }

    /***
     * Starts following a landing and shakes the view for it.
     */
    private static void landed(LocalPlayer player, Landings.Moment moment, double from)
    {
        // A soft landing at speed 0.725 sits halfway between 0.35 and 1.1, giving weight 0.5.
        float weight = ViewMoments.landingWeight(moment.hero(), moment.strength(), moment.speed(), 0.35F, 1.1F);
        float side = player.getMainArm() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        LANDINGS.add(new Followed(moment.serial(), from, moment.hero(), weight, moment.hold(), side));
        while (LANDINGS.size() > 3)
        {
            LANDINGS.removeFirst();
        }
        // The shake starts one tick after the landing, and never before the rig's current time.
        ViewRig.shake(ViewMoments.landingShake(moment.hero(), weight), ViewMoments.landingShakeTicks(moment.hero(), weight), Math.max(from + 1.0D, ViewRig.now()));
        if (moment.hero())
        {
            noteImpact(player.position(), from);
        }
    }

    private static void launched(Launches.Moment moment, double from)
    {
        launchFrom = from;
        caught = moment.caught();
        if (caught)
        {
            // Uses the largest drop of the last three ticks, since the fall may have slowed just
            // before the catch.
            caughtFall = Math.max(DROPS[0], Math.max(DROPS[1], DROPS[2]));
            ViewRig.shake(ViewMoments.catchShake(caughtFall), CATCH_SHAKE_TICKS, Math.max(from, ViewRig.now()));
            FlightCamera.caught(from);
        }
        else
        {
            // The launch shake starts two ticks after the launch.
            ViewRig.shake(LAUNCH_SHAKE, LAUNCH_SHAKE_TICKS, Math.max(from + 2.0D, ViewRig.now()));
        }
    }

    /***
     * Plays a crash against a surface in the given direction.
     * A crash down onto the ground while standing on it only records the impact.
     */
    public static void crashed(LocalPlayer player, double speed, Vec3 direction)
    {
        // Crashes are timed in whole ticks, with no partial tick.
        double now = player.tickCount;
        noteImpact(player.position(), now);
        FlightCamera.crashed(now);

        // Only a downward crash while standing stops here, after the impact and the flight camera
        // have been told.
        if (direction.y < -0.6D && player.onGround()) return;

        crashFrom = now;
        crashDir = direction;
        crashHardness = ViewMoments.crashHardness(speed);
        ceiling = direction.y > 0.6D;

        // Roll toward the side that was hit; a head-on hit picks a side from the tick and the entity id.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        double across = -Mth.cos(yaw) * direction.x - Mth.sin(yaw) * direction.z;
        // The expression is (tickCount + id) & 1, because & binds looser than +.
        crashSide = Math.abs(across) > 0.4D ? (float) Math.signum(across)
                : (player.tickCount + player.getId() & 1) == 0 ? 1.0F : -1.0F;
        ViewRig.shake(ViewMoments.crashShake(crashHardness), ViewMoments.crashShakeTicks(crashHardness), now);
    }

    /***
     * Whether an impact at the given place is our own recent one.
     */
    public static boolean isOwnImpact(Vec3 at, double within)
    {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || Double.isNaN(impactAt)) return false;
        double since = player.tickCount - impactAt;
        // An impact stamped up to one tick ahead of the current tick still counts.
        return since >= -1.0D && since <= OWN_IMPACT_TICKS && impactPos.distanceTo(at) <= within;
    }

    private static void noteImpact(Vec3 where, double at)
    {
        impactAt = at;
        impactPos = where;
    }

    static float heldTilt(float degrees)
    {
        return Mth.clamp(HELD_TILT_FACTOR * degrees, -MAX_HELD_TILT, MAX_HELD_TILT);
    }

    /**
     * Crash, launch and impact state go dormant through their NaN times rather than being reset.
     */
    static void clear()
    {
        LANDINGS.clear();
        lastLaunch = lastLanding = Integer.MIN_VALUE;
        previousBrace = brace = 0.0F;
        impactAt = launchFrom = crashFrom = Double.NaN;
        Arrays.fill(DROPS, 0.0F);
        // Snaps the held-item spring back to no tilt.
        HELD.snapAll(new float[2]);
    }
}
