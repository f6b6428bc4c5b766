package io.github.priteto.createlanterns.weapon.laser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Lasers overpowered at beam meetings, and how long each has been held there.
 */
public final class Overpowering {

    /**
     * One laser that lost: the winner that stopped it, all winning sources, the meeting point and the
     * winner's aim.
     */
    public record Loss(long laser, long winner, long[] winners, Vec3 point, Vec3 aim) {}

    /** What the winner brings to the loser. */
    public record Winner(Vec3 aim, BeamLights.Shade shade, boolean breaks, @Nullable UUID melter) {}

    /** A loser held under the current meeting, and for how long. */
    private record Held(long since, long seen) {}

    /**
     * The map is keyed by the losing laser's id. Only lasers lost on the latest tick stay in it.
     */
    private final Map<Long, Held> held = new HashMap<>();

    /**
     * Every laser overpowered in the given meetings, each once, leaving out those on the winning side.
     */
    public static List<Loss> losses(List<BeamMeetings.Meeting> meetings, Map<Long, BeamMeeting.CombinedBeam> made,
                                    Map<Long, BeamMeeting.Beam> beams) {
        List<Loss> losses = new ArrayList<>();
        Set<Long> taken = new HashSet<>();
        for (BeamMeetings.Meeting meeting : meetings) {
            if (meeting.kind() != BeamMeetings.Kind.OVERPOWERED) {
                continue;
            }
            // stoppedBy names either a combined beam in made or a single beam in beams.
            BeamMeeting.CombinedBeam combined = made.get(meeting.stoppedBy());
            BeamMeeting.Beam winner = combined != null ? combined.beam() : beams.get(meeting.stoppedBy());
            // A meeting whose winner is in neither map yields no losses.
            if (winner == null) {
                continue;
            }
            long[] winners = combined != null ? combined.sources() : new long[]{meeting.stoppedBy()};
            for (long laser : meeting.sources()) {
                // A laser lost at several meetings is reported once, at the first.
                if (sameSide(laser, winners) || !taken.add(laser)) {
                    continue;
                }
                losses.add(new Loss(laser, meeting.stoppedBy(), winners, meeting.point(), winner.aim()));
            }
        }
        return losses;
    }

    /** Whether a loser is one of the winners, or a shoulder laser of the same bearer as one. */
    public static boolean sameSide(long laser, long[] winners) {
        for (long winner : winners) {
            if (winner == laser) {
                return true;
            }
            // Two shoulder lasers of one bearer count as the same side, even with different ids.
            if (BeamIds.shoulder(laser) && BeamIds.shoulder(winner)
                    && BeamIds.bearerOf(laser) == BeamIds.bearerOf(winner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advance the hold timers with this tick's losses, and return those held for at least
     * {@code needed} ticks. A loss not seen on the tick before starts over.
     */
    public List<Loss> tick(List<Loss> now, long time, int needed) {
        Map<Long, Held> kept = new HashMap<>();
        List<Loss> due = new ArrayList<>();
        for (Loss loss : now) {
            Held was = held.get(loss.laser());
            // A hold carries on only if it was seen on the previous tick or later; otherwise it
            // restarts at time. For example, seen at 99 and now 100 keeps since.
            Held is = was != null && was.seen() >= time - 1 ? new Held(was.since(), time)
                    : new Held(time, time);
            kept.put(loss.laser(), is);
            /* A negative setting counts as none. */
            if (time - is.since() >= Math.max(0, needed)) {
                due.add(loss);
            }
        }
        // The map is rebuilt from this tick only, so a laser missing for one tick loses its hold.
        held.clear();
        held.putAll(kept);
        return due;
    }

    /** The hold a loser has recorded at {@code time}, or {@code -1} where it was not being held. */
    public int held(long laser, long time) {
        Held found = held.get(laser);
        // Only a hold seen at exactly this time counts, and longer holds are capped at
        // Integer.MAX_VALUE.
        return found != null && found.seen() == time
                ? (int) Math.min(Integer.MAX_VALUE, time - found.since()) : -1;
    }

    /** Stop holding a laser. */
    public void forget(long laser) {
        held.remove(laser);
    }

    public void clear() {
        held.clear();
    }
}
