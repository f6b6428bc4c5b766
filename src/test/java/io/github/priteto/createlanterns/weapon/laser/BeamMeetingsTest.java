/*
 * Feeds hand-made rifle beams to BeamMeetings.resolve and checks the verdict for each beam: clash,
 * overpower, combine, stop, or no meeting at all. A tracer that sees only open air and an empty
 * memory leave the result to the beams' paths and power alone.
 */
package io.github.priteto.createlanterns.weapon.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.weapon.laser.BeamMeetings.Kind;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class BeamMeetingsTest {

    /** Open air: beams run their full length and nothing stands between any two points. */
    private static final BeamMeetings.Tracer OPEN = new BeamMeetings.Tracer() {
        @Override
        public LaserReach.Hit trace(Vec3 from, Vec3 aim) {
            return new LaserReach.Hit(64, null, from.add(aim.scale(64)), true);
        }

        @Override
        public boolean clear(Vec3 from, Vec3 to) {
            return true;
        }
    };

    private static final BeamMeetings.Limits LIMITS = new BeamMeetings.Limits(0.5, 2, 4);

    private static BeamMeeting.Beam beam(long id, Vec3 from, Vec3 aim, float power) {
        // The aim is normalized here so tests can pass any length; only id, start, aim and power
        // change between beams.
        return BeamMeeting.Beam.rifle(id, from, aim.normalize(), 10, power, 4, 1, 2);
    }

    private static BeamMeetings.Result resolve(BeamMeeting.Beam... beams) {
        return BeamMeetings.resolve(List.of(beams), OPEN, LIMITS, BeamMeetings.Memory.EMPTY);
    }

    @Test
    void equalBeamsHeadOnClashAndAStrongerOneOverpowersAndRunsOn() {
        BeamMeetings.Result equal = resolve(beam(1, Vec3.ZERO, new Vec3(1, 0, 0), 1), beam(2, new Vec3(10, 0, 0), new Vec3(-1, 0, 0), 1));
        assertEquals(new BeamMeetings.Status(Kind.CLASH, 1), equal.status(1));
        assertEquals(Kind.CLASH, equal.status(2).kind());
        // Equal beams 10 apart meet halfway, so beam 1 is cut to about 5.
        assertEquals(5, equal.cut(1).length(), 0.5);

        BeamMeetings.Result stronger = resolve(beam(1, Vec3.ZERO, new Vec3(1, 0, 0), 1), beam(2, new Vec3(10, 0, 0), new Vec3(-1, 0, 0), 2));
        assertEquals(Kind.OVERPOWERED, stronger.status(1).kind());
        assertNotNull(stronger.cut(1));
        // Power 2 against 1: beam 1 is cut while beam 2 runs on uncut, and the meeting records
        // beam 2 as the one that stopped it.
        assertNull(stronger.cut(2));
        assertEquals(2, stronger.meetings().getFirst().stoppedBy());
    }

    @Test
    void crossingBeamsCombineUnlessTheyPullApartThenTheStrongerStopsTheOther() {
        // Beam 2 runs along +z from (5, 0, -5) and crosses beam 1 at right angles at (5, 0, 0),
        // giving a combined meeting with an outgoing beam.
        BeamMeetings.Result square = resolve(beam(1, Vec3.ZERO, new Vec3(1, 0, 0), 1), beam(2, new Vec3(5, 0, -5), new Vec3(0, 0, 1), 1));
        assertEquals(new BeamMeetings.Status(Kind.COMBINED, 1), square.status(1));
        assertNotNull(square.meetings().getFirst().out());

        // At 135 degrees they push apart more than together: no fusing, the stronger runs on.
        BeamMeetings.Result wide = resolve(beam(1, Vec3.ZERO, new Vec3(1, 0, 0), 1), beam(2, new Vec3(10, 0, -5), new Vec3(-1, 0, 1), 2));
        assertEquals(Kind.STOPPED, wide.status(1).kind());
        assertNull(wide.cut(2));
    }

    @Test
    void beamsRunningTheSameWayOrFromOneSourceNeverMeet() {
        // Parallel beams 0.1 apart, two beams sharing id 1 even head on, and a lone beam each give
        // no meetings.
        assertTrue(resolve(beam(1, Vec3.ZERO, new Vec3(1, 0, 0), 1), beam(2, new Vec3(0, 0.1, 0), new Vec3(1, 0, 0), 1)).meetings().isEmpty());
        assertTrue(resolve(beam(1, Vec3.ZERO, new Vec3(1, 0, 0), 1), beam(1, new Vec3(10, 0, 0), new Vec3(-1, 0, 0), 1)).meetings().isEmpty());
        assertTrue(resolve(beam(1, Vec3.ZERO, new Vec3(1, 0, 0), 1)).meetings().isEmpty());
    }
}
