package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code cosmonautics} section: what a lit ring does for its bearer in space, and where ships
 * come down from it. Only written when Create Cosmonautics is installed, and the flight and landing
 * options only when space can be reached.
 */
public final class CosmonauticsSettings extends Settings {

    /**
     * The energy a ring burns each second to keep a bearer breathing, by default.
     */
    public static final double LIFE_SUPPORT_PER_SECOND = 0.2;
    /**
     * The radius, in blocks, a ship lands within of the spawn point of someone aboard whose
     * spawn is on the world it has come down onto, by default.
     */
    public static final int LAND_NEAR_SPAWN = 1_000;
    /**
     * The radius, in blocks, a ship with no one aboard spawning there lands within of 0, 0, by default.
     */
    public static final int LAND_NEAR_ORIGIN = 3_000;
    /**
     * The largest landing radius that may be configured.
     */
    public static final int FURTHEST_LANDING = 30_000_000;
    /**
     * Whether space can be reached; {@link #spaceFlight()} falls back to this when its flag isn't written.
     */
    private final boolean space;

    /**
     * All five are null when Create Cosmonautics isn't installed, and the last three also when
     * space can't be reached. Each accessor then returns a fixed fallback instead of reading the
     * config.
     */
    @Nullable private final ModConfigSpec.BooleanValue lifeSupport;
    @Nullable private final ModConfigSpec.DoubleValue lifeSupportPerSecond;
    @Nullable private final ModConfigSpec.BooleanValue spaceFlight;
    @Nullable private final ModConfigSpec.IntValue landNearSpawn;
    @Nullable private final ModConfigSpec.IntValue landNearOrigin;

    /**
     * Every path must assign all five final fields, which is why the early return sets each one to
     * null before leaving.
     */
    CosmonauticsSettings(
            final Spec s,
            final BooleanSupplier loaded,
            final boolean installed,
            final boolean space) {
        super(loaded);
        this.space = space;
        // Returning before push means no section is opened, so there is no pop to match and
        // nothing is written.
        if (!installed) {
            lifeSupport = null;
            lifeSupportPerSecond = null;
            spaceFlight = null;
            landNearSpawn = null;
            landNearOrigin = null;
            return;
        }
        // Every key defined between here and pop lands under cosmonautics. The two text lines are
        // the section's own comment.
        s.push(
                "cosmonautics",
                "With Create Cosmonautics installed. What a lit ring does for its bearer in space,"
                        + " and where ships come down from it.",
                "A world without Create Cosmonautics won't have this section.");
        lifeSupport =
                s.flag(
                        "lifeSupport",
                        true,
                        "If true, a lit ring keeps its bearer breathing wherever Create Cosmonautics"
                            + " says there's no air",
                        "(high above the overworld, on the Moon, in deep space), like its space"
                            + " helmet does (underwater, ring.waterBreathing",
                        "decides). If false, a bearer needs a helmet and a backtank up there like"
                            + " anyone else.");
        // Allowed from 0 to 1000. 0 makes breathing in space cost nothing.
        lifeSupportPerSecond =
                s.number(
                        "lifeSupportPerSecond",
                        LIFE_SUPPORT_PER_SECOND,
                        0,
                        1_000,
                        "Energy the ring burns each second keeping its bearer breathing there. A"
                                + " stronger bearer pays less.");
        // Left null when space is false, so the key is never written and spaceFlight() answers
        // with space instead.
        spaceFlight =
                !space
                        ? null
                        : s.flag(
                                "spaceFlight",
                                true,
                                "If true, the ring flies its bearer out of the world the way Create"
                                    + " Cosmonautics takes a rocket. Past",
                                "the height where rockets go into deep space (20000 above the"
                                    + " overworld, the Moon and every Lantern world), they go"
                                    + " into a",
                                "space of their own. The ring flies that through Create"
                                    + " Cosmonautics' universe as they fly (faster the further they"
                                    + " are",
                                "from anything), and they come down on whatever world they fly at,"
                                    + " like a ship does. If false, they keep flying up the",
                                "world's own sky however high they go and never leave it. In deep"
                                    + " space (if they got there on a ship) they only fly around"
                                    + " the",
                                "space they're in.");
        // Both landing radii are bounded 0 to FURTHEST_LANDING (30000000) and sit behind the same
        // space gate as spaceFlight.
        landNearSpawn =
                !space
                        ? null
                        : s.whole(
                                "landNearSpawn",
                                LAND_NEAR_SPAWN,
                                0,
                                FURTHEST_LANDING,
                                "A ship coming down out of space onto a world that isn't a Lantern"
                                    + " world lands within this many blocks of the spawn point",
                                "of someone aboard whose spawn is on that world (their bed or"
                                    + " respawn anchor, or the world spawn if they have neither)."
                                    + " One",
                                "that comes down within half that of the spawn anyway lands where"
                                    + " it fell. Further out, it is brought in on the side it",
                                "fell toward. It always lands inside the world border. Without"
                                    + " this, Create Cosmonautics can bring it down hundreds of",
                                "thousands of blocks out. Lantern worlds keep their own rule,"
                                    + " within 300000 blocks of 0, 0.");
        landNearOrigin =
                !space
                        ? null
                        : s.whole(
                                "landNearOrigin",
                                LAND_NEAR_ORIGIN,
                                0,
                                FURTHEST_LANDING,
                                "If no one aboard has their spawn on that world, the ship lands"
                                        + " within this many blocks of 0, 0 instead.");
        // Closes the section opened by push. It must run on every path that pushed.
        s.pop();
    }

    // ---- atmosphere ----

    /**
     * Whether the ring keeps its bearer breathing wherever there is no air. On when the section isn't written.
     */
    public boolean lifeSupport() {
        // A missing flag reads as on, so a world without the section still has life support.
        return lifeSupport == null || on(lifeSupport);
    }

    /**
     * The energy the ring spends each second keeping its bearer breathing.
     */
    public float lifeSupportPerSecond() {
        // Both the double default and the configured value are narrowed to float here, so 0.2
        // becomes the nearest float, not exactly 0.2.
        return (float) (lifeSupportPerSecond == null ? LIFE_SUPPORT_PER_SECOND : num(lifeSupportPerSecond));
    }

    // ---- flight ----

    /**
     * Whether the ring flies its bearer out of the world into Create Cosmonautics' space.
     * Without its flag, this is whether space can be reached at all.
     */
    public boolean spaceFlight() {
        // Unlike the other flags, a missing one doesn't default to on. It follows space, which the
        // constructor stores even when the mod isn't installed.
        return spaceFlight == null ? space : on(spaceFlight);
    }

    /**
     * The radius, in blocks, a ship lands within of the spawn point of someone aboard whose spawn is on the world it has come down onto.
     */
    public int landNearSpawn() {
        // Falls back to 1000 when the key isn't written.
        return landNearSpawn == null ? LAND_NEAR_SPAWN : whole(landNearSpawn);
    }

    /**
     * The radius, in blocks, a ship lands within of 0, 0 when no one aboard has their spawn on the world it has come down onto.
     */
    public int landNearOrigin() {
        // Falls back to 3000 when the key isn't written.
        return landNearOrigin == null ? LAND_NEAR_ORIGIN : whole(landNearOrigin);
    }

}
