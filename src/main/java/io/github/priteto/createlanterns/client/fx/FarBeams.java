package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.client.render.LaserRifleRenderer;
import io.github.priteto.createlanterns.network.FarBeamsPayload;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Beams the server reports, kept while they are heard and for {@link #KEPT_TICKS} after, and faded once reported
 * gone.
 */
public final class FarBeams {
    /**
     * A reported beam, the tick it was last heard, and whether its fade swells.
     */
    public record Far(FarBeamsPayload.Beam beam, long heardAt, boolean swells) {
        /** Ticks since the beam was last heard. */
        public float since(float partialTick) {
            return Math.max(0, WeaponClient.clock() - heardAt + partialTick);
        }

        /** The beam as a last shot to fade, or null if it was not firing or has no aim. */
        @Nullable LaserBeam.Last last(long now) {
            Vec3 aim = beam.aim();
            if (!beam.firing() || aim.lengthSqr() < 1.0E-6) return null;
            // A non-finite reach becomes 0, and a negative one is raised to 0.
            double reach = Float.isFinite(beam.reach()) ? Math.max(0, beam.reach()) : 0;
            return new LaserBeam.Last(beam.rifle(), beam.muzzle(), aim.normalize(), reach, beam.lands(),
                    beam.endless(), beam.power(), beam.age() + Math.max(0, now - heardAt));
        }
    }

    public static final int KEPT_TICKS = 100;

    private static final Map<Long, Far> HEARD = new HashMap<>();

    private static final Map<Long, WeaponClient.Fade> FADING = new HashMap<>();

    /** The world the heard beams belong to. */
    private static @Nullable Level heardIn;

    private FarBeams() {
    }

    public static void heard(FarBeamsPayload payload) {
        Level level = Minecraft.getInstance().level;
        // A new world drops both the heard beams and their fades.
        if (level != heardIn) {
            HEARD.clear();
            FADING.clear();
            heardIn = level;
        }
        long now = WeaponClient.clock();
        for (FarBeamsPayload.Beam beam : payload.beams()) {
            boolean cut = level != null && Double.isFinite(CombinedBeams.cut(level, beam.rifle()));
            // Swelling is worked out from the previous report before it is replaced.
            HEARD.put(beam.rifle(), new Far(beam, now, swells(HEARD.get(beam.rifle()), beam, cut)));
            // Heard again, so any fade of it stops.
            FADING.remove(beam.rifle());
        }
        for (Long l : payload.gone()) {
            long rifle = l;
            // Removed even when there is nothing to fade.
            Far far = HEARD.remove(rifle);
            LaserBeam.Last last = far == null || level == null ? null : far.last(now);
            if (last == null) continue;
            // A beam cut by a knot fades into that knot.
            LaserRifleRenderer.Join join = Double.isFinite(CombinedBeams.cut(level, rifle))
                    ? LaserRifleRenderer.joinInto(CombinedBeams.knotOf(rifle), last.aim(), last.halfWidth(),
                            last.power(), 0)
                    : LaserRifleRenderer.Join.NONE;
            FADING.put(rifle, WeaponClient.fade(last, level, null, true, far.swells(), join,
                    LaserRifleRenderer.colours(rifle)));
        }
    }

    /**
     * Whether the beam swells: always when not firing; otherwise a fresh beam swells unless cut, a continuing one
     * keeps what it had, and a cut one only once it is four ticks old.
     */
    private static boolean swells(@Nullable Far was, FarBeamsPayload.Beam beam, boolean cut) {
        if (!beam.firing()) return true;
        boolean fresh = was == null || !was.beam().firing();
        // A fresh beam that is cut never swells. A continuing cut beam swells only if it already
        // did and is at least 4 ticks old, so at age 3 it gives false.
        return (fresh ? !cut : was.swells()) && (!cut || !(beam.age() < 4));
    }

    /** The beams heard in this world; asking about another world clears them and returns none. */
    public static List<Far> beams(Level level) {
        // Unlike fades(), asking about another world clears everything and takes that world.
        if (level != heardIn) {
            HEARD.clear();
            FADING.clear();
            heardIn = level;
            return List.of();
        }
        long now = WeaponClient.clock();
        // A clock earlier than when a beam was heard drops it too.
        HEARD.values().removeIf(far -> now - far.heardAt() > KEPT_TICKS || now < far.heardAt());
        return new ArrayList<>(HEARD.values());
    }

    /** Fades begun in this world that are not over. */
    public static List<WeaponClient.Fade> fades(Level level) {
        if (level != heardIn) return List.of();
        // Fades begun in another world are dropped as well as finished ones.
        FADING.values().removeIf(fade -> fade.level() != level || fade.over());
        return new ArrayList<>(FADING.values());
    }

    public static int count() {
        return HEARD.size();
    }

    public static boolean has(long rifle) {
        return HEARD.containsKey(rifle);
    }

    public static boolean fading(long rifle) {
        return FADING.containsKey(rifle);
    }

    /** The power of a heard firing beam, or 0. */
    public static float power(long rifle) {
        Far far = HEARD.get(rifle);
        return far == null || !far.beam().firing() ? 0 : far.beam().power();
    }

    /** Whether the heard beam is endless. */
    public static boolean endless(long rifle) {
        Far far = HEARD.get(rifle);
        return far != null && far.beam().endless();
    }

    public static void clear() {
        HEARD.clear();
        FADING.clear();
        heardIn = null;
    }
}
