package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.ring.FlightLimits;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The {@code flight} section: who may fly, how fast, at what cost, and what a crash does.
 */
public final class FlightSettings extends Settings {

    /**
     * The top speed, in blocks per second, by default and at most.
     */
    public static final int TOP_SPEED = (int) Math.round(1000.0);
    /**
     * The slowest a gear may be set to, in blocks per second.
     */
    public static final int MIN_GEAR_SPEED = 5;
    /**
     * The speed of sound, in blocks per second, by default.
     */
    public static final int SOUND_BARRIER = 350;
    /**
     * The slowest crash that breaks blocks, in blocks per second, by default.
     */
    public static final int CRATER_SPEED = 75;
    /**
     * Appended to the text of the settings said to reach players already in the world. The others
     * leave it off.
     */
    private static final String JOIN =
            "On a server, players already in the world get a change to this straight away.";
    /**
     * The section is always written, so none of these is ever null and the accessors read them
     * directly.
     */
    private final ModConfigSpec.BooleanValue enabled;
    private final ModConfigSpec.IntValue topSpeed;
    private final ModConfigSpec.ConfigValue<List<? extends Number>> gears;
    private final ModConfigSpec.IntValue gearStep;
    private final ModConfigSpec.DoubleValue acceleration;
    private final ModConfigSpec.DoubleValue energyPerSecond;
    private final ModConfigSpec.DoubleValue energyPerBlock;
    private final ModConfigSpec.BooleanValue barrelRolls;
    private final ModConfigSpec.BooleanValue sonicBoom;
    private final ModConfigSpec.IntValue sonicBoomSpeed;
    private final ModConfigSpec.DoubleValue sonicBoomStrength;
    private final ModConfigSpec.BooleanValue crashExplosions;
    private final ModConfigSpec.DoubleValue explosionSize;
    private final ModConfigSpec.DoubleValue crashDamage;
    private final ModConfigSpec.DoubleValue craterSize;
    private final ModConfigSpec.IntValue craterSpeed;
    private final ModConfigSpec.BooleanValue heroLandings;

    FlightSettings(final Spec s, final BooleanSupplier loaded) {
        super(loaded);
        // Opened without a section comment, unlike the optional sections. The pop at the end must
        // match it.
        s.push("flight");
        enabled =
                s.flag(
                        "enabled",
                        true,
                        "If true, a lit ring lets its bearer fly (double jump to take off). If"
                                + " false, nobody flies, and",
                        "anyone who's flying now drops.");
        // Bounded by MIN_GEAR_SPEED and TOP_SPEED (5 to 1000), with the default at the top of the
        // range.
        topSpeed =
                s.whole(
                        "topSpeed",
                        TOP_SPEED,
                        MIN_GEAR_SPEED,
                        TOP_SPEED,
                        "The fastest the ring flies anyone, in blocks a second (1000 max). No gear"
                                + " goes faster, and if gearStep",
                        "carries the gears up to it, it's the last gear. "
                                + JOIN);
        // Each listed speed must be within 5 to 1000, and the default list comes from
        // FlightLimits.GEAR_SPEEDS. The bounds are spliced into the text so it stays in step with
        // them.
        gears =
                s.intList(
                        "gears",
                        FlightLimits.GEAR_SPEEDS,
                        MIN_GEAR_SPEED,
                        TOP_SPEED,
                        400,
                        "The speed of a flier's first gears, in blocks a second (each from "
                                + MIN_GEAR_SPEED + " to " + TOP_SPEED + "), slowest first."
                                + " Every flight",
                        "starts in first gear. Double tap forward to shift up one, tap back to"
                                + " shift down one. Past the last one listed",
                        "they keep going up by gearStep until topSpeed. A gear listed faster than"
                                + " topSpeed flies at topSpeed. "
                                + JOIN);
        // With a step of 100 and a last listed gear of 300, the extra gears are 400, 500 and so on
        // up to 1000, seven more. 0 adds none.
        gearStep =
                s.whole(
                        "gearStep",
                        100,
                        0,
                        TOP_SPEED,
                        "How much faster each gear past the listed gears is than the one before,"
                                + " in blocks a second, up to topSpeed",
                        "(by default: 25, 50, 75, 100, 150, 200, 300, then up by a hundred to"
                                + " 1000). 0 means no gears past the listed ones.",
                        "You never get more than 64 gears. " + JOIN);
        // Ranges from 0.1 to 10 times the default.
        acceleration =
                s.number("acceleration", 1.0, 0.1, 10, "How fast flying forward builds speed, compared to the default (1). "
                        + JOIN);
        // 0 is allowed and makes hovering free.
        energyPerSecond =
                s.number(
                        "energyPerSecond",
                        1.2,
                        0,
                        1_000,
                        "Energy each second of flight costs, even hovering. A stronger bearer pays"
                                + " less.");
        // At the default, flying 100 blocks a second adds 0.04 × 100 = 4 energy a second on top of
        // energyPerSecond's 1.2.
        energyPerBlock =
                s.number("energyPerBlock", 0.04, 0, 100, "Energy each block flown costs, on top of energyPerSecond, so faster flight costs more. A stronger bearer pays",
                        "less. Speed past the fastest gear of that flight isn't counted. Where"
                                + " nothing weighs anything (Create",
                        "Cosmonautics' space) only energyPerSecond is paid, and only while you"
                                + " change how you move.");
        barrelRolls =
                s.flag("barrelRolls", true, "If true, a flier can barrel-roll to either side. "
                        + JOIN);
        // No JOIN here. Its text instead says each player's game draws the boom with the copy sent
        // when they joined.
        sonicBoom =
                s.flag(
                        "sonicBoom",
                        true,
                        "If true, a flier breaking the speed of sound gets wrapped in vapour, sends"
                                + " out shock waves and booms.",
                        "(Each player's game draws it with the copy of this config the server sent"
                                + " when they joined.)");
        // Ranges from 50 to 1000. The default 350 sits below the 1000 top speed, so fliers can
        // pass it.
        sonicBoomSpeed =
                s.whole(
                        "sonicBoomSpeed",
                        SOUND_BARRIER,
                        50,
                        TOP_SPEED,
                        "The speed of sound, in blocks a second. Fly faster than this and you boom.",
                        JOIN);
        sonicBoomStrength =
                s.number(
                        "sonicBoomStrength",
                        1.0,
                        0.1,
                        4.0,
                        "How strong a sonic boom is, compared to the default (1). That's how loud it"
                                + " is",
                        "and how far away you hear it, how hard and how far away it shakes"
                                + " people's view, and how wide its shock",
                        "rings and vapour cone are. " + JOIN);
        // CRATER_SPEED is spliced into the text so it follows the constant. The 20 in the same
        // text is a literal.
        crashExplosions =
                s.flag(
                        "crashExplosions",
                        true,
                        "If true, a bearer crashing at 20 blocks a second or faster explodes where"
                                + " they",
                        "hit. A steep crash into the ground below "
                                + CRATER_SPEED
                                + " is a hero landing instead. You get a flash and a boom,"
                                + " everything nearby hurt and thrown back (see explosionSize),"
                                + " and a crater dug (see craters).",
                        "If false, a crash at any speed is only shielded, with a dull knock. The"
                                + " bearer takes whatever their ring can't pay for.");
        // Its floor is 0.1, so a blast can shrink but never vanish. Only craterSize may go to 0.
        explosionSize =
                s.number(
                        "explosionSize",
                        1.0,
                        0.1,
                        3.0,
                        "How big a crash's blast is, compared to the default (1 throws and hurts"
                                + " living things within",
                        "its crater's reach plus a quarter and two more blocks, 122 blocks at 1000"
                                + " blocks a second). It sets how far",
                        "it throws and hurts, how big the flash and fireball are, and how far away"
                                + " it's seen and heard. The crater comes",
                        "from craterSize. A Great Foundry started wrong has its own"
                                + " (foundry.failureExplosionSize).");
        // Ranges from 0 to 100, and 0 is allowed.
        crashDamage =
                s.number(
                        "crashDamage",
                        1.0,
                        0,
                        100,
                        "How hard a crash at speed hits, compared to the default (1). It sets what"
                                + " the bearer takes past",
                        "their ring's shield (and what the shield costs the ring), and what the"
                                + " blast does to everything nearby.");
        craterSize =
                s.number(
                        "craterSize",
                        1.0,
                        0,
                        3.0,
                        "How wide a crash's crater is, compared to the default (1 is a small dent"
                                + " at 20 blocks a second, the",
                        "width of a village at 1000). 0 doesn't dig one.");
        // Its floor of 20 matches the literal 20 in crashExplosions' text, but nothing ties them
        // together, so changing one leaves the other as it is.
        craterSpeed =
                s.whole(
                        "craterSpeed",
                        CRATER_SPEED,
                        20,
                        TOP_SPEED,
                        "The slowest crash that breaks blocks, in blocks a second. A slower crash"
                                + " still hits and throws",
                        "what's near it, but leaves every block, painting and item frame as it was.");
        heroLandings =
                s.flag(
                        "heroLandings",
                        true,
                        "If true, a bearer coming down hard does a hero landing, down on one knee"
                                + " with the ground shaking under",
                        "them (see landingShockwave). If false, every landing's a softer one, and"
                                + " the ring still takes the fall. "
                                + JOIN);
        // Closes the section from push. Every key above sits under flight.
        s.pop();
    }

    // ---- flight ----

    /**
     * Whether anyone may fly at all.
     */
    public boolean enabled() {
        return on(enabled);
    }

    /**
     * The top speed of a flight, in blocks per tick.
     */
    public double topSpeed() {
        // Stored in blocks a second but returned per tick, at 20 ticks a second: 1000 becomes
        // 50.0.
        return whole(topSpeed) / 20.0;
    }

    /**
     * The listed gears, in blocks per second, slowest first.
     */
    public List<? extends Number> gears() {
        // Returned as read, in blocks a second. Unlike the speeds, it isn't converted to per tick.
        return intList(gears);
    }

    /**
     * How much faster each gear past the listed gears is than the one before, in blocks per second (0 is no gears past the listed).
     */
    public int gearStep() {
        return whole(gearStep);
    }

    /**
     * How fast flying forward builds speed, compared to the default (1).
     */
    public double acceleration() {
        return num(acceleration);
    }

    /**
     * The energy each second of flight costs the ring, even hovering. A stronger bearer pays less.
     */
    public float energyPerSecond() {
        // Narrowed to float, like energyPerBlock and crashDamage. The other scales stay double.
        return (float) num(energyPerSecond);
    }

    /**
     * The energy each block flown costs the ring, on top of {@code flight.energyPerSecond}, so speed costs more than hovering. A stronger bearer pays less.
     */
    public float energyPerBlock() {
        return (float) num(energyPerBlock);
    }

    /**
     * Whether a flier may barrel-roll to either side.
     */
    public boolean barrelRolls() {
        return on(barrelRolls);
    }

    /**
     * Whether a flier breaking the speed of sound booms.
     */
    public boolean sonicBoom() {
        return on(sonicBoom);
    }

    /**
     * The speed of sound, in blocks per tick.
     */
    public double sonicBoomSpeed() {
        // 350 blocks a second becomes 17.5 a tick.
        return whole(sonicBoomSpeed) / 20.0;
    }

    /**
     * How strong a sonic boom is, compared to the default (1): how loud it booms and how far off you hear it, how hard and how far off it shakes the view, and how wide its rings and cone reach.
     */
    public double sonicBoomStrength() {
        return num(sonicBoomStrength);
    }

    /**
     * Whether a crash at 20 blocks per second or faster is an explosion instead of a knock.
     */
    public boolean crashExplosions() {
        return on(crashExplosions);
    }

    /**
     * The size of a crash's blast, compared to the default (1).
     */
    public double explosionSize() {
        return num(explosionSize);
    }

    /**
     * How hard a crash hits, compared to the default (1) — what the bearer takes past their ring's shield and what the blast does to everything nearby.
     */
    public float crashDamage() {
        return (float) num(crashDamage);
    }

    /**
     * How wide a crash's crater is, compared to the default (1).
     */
    public double craterSize() {
        return num(craterSize);
    }

    /**
     * The slowest crash that breaks blocks, in blocks per tick.
     */
    public double craterSpeed() {
        // 75 blocks a second becomes 3.75 a tick.
        return whole(craterSpeed) / 20.0;
    }

    /**
     * Whether a bearer coming down hard does a hero landing.
     */
    public boolean heroLandings() {
        return on(heroLandings);
    }

}
