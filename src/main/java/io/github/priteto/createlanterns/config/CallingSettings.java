package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.calling.Deed;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/** The calling settings: the deed points it takes, and what a handed-on ring costs. */
public final class CallingSettings extends Settings {
    /** The multiplier applied to how much deeds are worth. See {@code deedWorth}. */
    public static final double DEFAULT_DEED_WORTH = 0.5;

    /** How many times more deed points the black light needs than every other light, by default. */
    public static final double DEFAULT_BLACK_MULTIPLIER = 4;

    /** Deaths in the deep dark required before the black light takes someone at all, by default. */
    public static final int DEFAULT_BLACK_DARK_DEATHS = 1;

    /**
     * A hardcore death's chance of waking a black ring. It doesn't need any deed
     * points, and the death is undone: you come back at half health with the ring on.
     */
    public static final double DEFAULT_HARDCORE_RISE_CHANCE = 0.5;

    /**
     * What another ring of the same light costs in deeds, as a multiple of the
     * ring just before it: 4× for the second means 16× for the third.
     */
    public static final double DEFAULT_ANOTHER_RING_TIMES = 4;

    /**
     * Each time a light's ring is turned away, its ringAt bar goes up by this fraction. At 0.5
     * each refusal adds half again, and at 0 the bar never moves. The range is 0 to 100.
     */
    private final ModConfigSpec.DoubleValue refusalRaise;
    private final ModConfigSpec.DoubleValue anotherRingTimes;
    /**
     * This counts blocks from the player's spawn point, from 0 to 2048. At 0 no storage counts,
     * but rings worn, carried, in the ender chest or flying home still do.
     */
    private final ModConfigSpec.IntValue keptNearSpawn;
    private final ModConfigSpec.IntValue ringLostDays;
    private final ModConfigSpec.IntValue offerSeconds;
    private final ModConfigSpec.IntValue mostRings;
    /**
     * This is registered only when Edition.ships(). It is null otherwise, and wreckRingWaitTicks
     * then falls back to three days.
     */
    private final @Nullable ModConfigSpec.IntValue wreckRingWaitDays; // ships only
    /**
     * Whether a player's deed points decay over time. If true they decay (3% each
     * in-game day the player is online) so the spectrum reflects who you are now,
     * not what you once did. If false, only new deeds change the points.
     */
    private final ModConfigSpec.BooleanValue emotionDecay;

    private final ModConfigSpec.DoubleValue deedWorth;
    private final ModConfigSpec.ConfigValue<List<? extends String>> deedWorths;

    // Gated settings exist only where their light does: an absent one is null,
    // and its getter falls back to the default.

    /** Whether the white light needs the seven: true, the default; false and it advances like every other light. */
    private final @Nullable ModConfigSpec.BooleanValue whiteNeedsTheSeven;

    private final @Nullable ModConfigSpec.DoubleValue blackMultiplier;
    private final @Nullable ModConfigSpec.IntValue blackDarkDeaths;

    private final @Nullable ModConfigSpec.DoubleValue hardcoreRiseChance;

    /** Whether a blue ring can take off a red ring that won't come off on its own. */
    private final @Nullable ModConfigSpec.BooleanValue blueFreesRed;

    /**
     * Every value here sits under the "calling" section. The push here and the pop at the end must
     * stay paired, or the sections built after this one would nest inside it. The lights predicate
     * says which lights this world has. A setting gated on a missing light is never registered
     * with spec, so its field stays null.
     */
    CallingSettings(final Spec spec, final BooleanSupplier frozen, final Predicate<String> lights) {
        super(frozen);
        spec.push("calling");

        this.refusalRaise = spec.number("refusalRaise", 0.5, 0.0, 100.0,
                "How much a light's bar (ringAt) goes up each time its ring gets turned away. 0.5 adds half again for",
                "each refusal. 0 never raises it.");
        this.anotherRingTimes = spec.number("anotherRingTimes", DEFAULT_ANOTHER_RING_TIMES, 1.0, 100.0,
                "How many times more deed points a player needs for each ring of a light they have already had. 4 means a",
                "second ring of the same light needs four times as much at every step (whisperAt, dreamAt, worthyAt and ringAt),",
                "and a third needs sixteen times as much. 1 makes every ring cost the same.");
        this.keptNearSpawn = spec.whole("keptNearSpawn", 500, 0, 2048,
                "A light's ring doesn't come for someone who already has one of it. That counts a ring on either hand, in their pack",
                "or ender chest, or flying home to them. It also counts one stored within this many blocks of their spawn point, in a",
                "chest, barrel, display case, item frame or any other storage. In storage a ring counts only if it's bound to them,",
                "or it's in a display case they keep. Storage too far off to be loaded counts as still holding what it held. 0 means",
                "no storage counts.");
        this.ringLostDays = spec.whole("ringLostDays", 3, 0, 1000,
                "In-game days after someone last had a ring of a light (as keptNearSpawn counts it) before another ring of it can",
                "come for them. 0 lets another come as soon as theirs is gone.");
        this.offerSeconds = spec.whole("offerSeconds", 60, 5, 3600,
                "How many seconds a ring that came for someone (or was passed to them) waits for an answer before it leaves.");
        this.mostRings = spec.whole("mostRings", 0, 0, 1_000_000,
                "The most power rings the world makes, of every light together. 0 means no limit. Rings that come",
                "for someone, wait in a wreck or are forged in a Great Foundry all count. Once it's reached no more come or can be forged.",
                "A ring that goes into the white one stops counting. Rings from commands or the creative menu don't count.",
                "Each light can have its own limit too (lights.<light>.mostRings).");
        // The key is "wreckRingWaitsDays", not the field's name. Saved config entries are stored
        // under that key, so changing the string leaves existing values unread.
        this.wreckRingWaitDays = !Edition.ships() ? null : spec.whole("wreckRingWaitsDays", 3, 1, 1000,
                "In-game days the ring in a crashed ship's wreck waits for someone worthy before it leaves.");

        this.emotionDecay = spec.flag("emotionDecay", true,
                "If true, each player's deed points slowly decay over time. Deed points are how much of each light's emotion the",
                "spectrum has seen in what they do (/createlanterns spectrum shows them). Every light's points drop 3% each in-game day",
                "the player is online, so what they do now counts for more than what they did ages ago. Time spent offline doesn't",
                "count. If false, only deeds change them.",
                "Either way, doing the same deed over and over still counts for less while it's fresh (the spectrum gets sick of",
                "it, and that's separate from decay). A light's gain still costs its opposite a quarter as much, and a bearer's",
                "willpower (which only grows) never decays.");

        this.deedWorth = spec.number("deedWorth", DEFAULT_DEED_WORTH, 0.0, 10.0,
                "How much each deed is worth compared to what the mod first gave it. 0.5 is half, so every light needs twice",
                "the deeds it used to before it stirs (and the bars from whisperAt to ringAt are higher too). 1 counts",
                "deeds the way they were counted before they were lowered.");
        // Each entry is checked with isValidWorth. read() parses the entries again the same way
        // and drops any that fail.
        this.deedWorths = spec.ids("deedWorths", List.of(), "ransack_a_village=6", CallingSettings::isValidWorth,
                "Deeds worth what you set here instead of the mod's value, as deed=points (plunder=0 makes a dungeon",
                "chest count for nothing). deedWorth still scales them. Every deed, its id and its worth are listed in the mod's",
                "docs/ARCHITECTURE.md (the calling's deeds). Set each deed added with them to 0, and deedWorth to 1, and deeds",
                "count the way they used to.");

        // Each gate exists only where its light does.
        this.whiteNeedsTheSeven = !lights.test("white") ? null : spec.flag("whiteNeedsTheSeven", true,
                "If true, the white light only picks someone carrying a ring of each of the seven lights, red to violet (of those",
                "this world has), in their inventory or on either hand. That goes for its ring coming for them, an unbound white ring",
                "taking them, and one passed on to them. If false, it just needs deeds, like every other light.");
        // The key is "blackTimes", not the field's name. Saved values are stored under that
        // string.
        this.blackMultiplier = !lights.test("black") ? null : spec.number("blackTimes", DEFAULT_BLACK_MULTIPLIER, 1.0, 100.0,
                "How many times more deed points the black light needs than every other light, at each step of its story",
                "(whisperAt, dreamAt, worthyAt and ringAt). Death comes for very few. 1 makes it the same as every other light.");
        this.blackDarkDeaths = !lights.test("black") ? null : spec.whole("blackDarkDeaths", DEFAULT_BLACK_DARK_DEATHS, 0, 1000,
                "How many times a player has to have died in the deep dark before the black light will take them at all. That goes",
                "for its ring coming for them, an unbound black ring taking them, and one passed on to them. 0 needs none.");
        // This is a probability from 0 to 1.
        this.hardcoreRiseChance = !lights.test("black") ? null : spec.number("hardcoreRiseChance", DEFAULT_HARDCORE_RISE_CHANCE, 0.0, 1.0,
                "The chance that a black ring comes for a player as they die in a hardcore world, if they don't have one already.",
                "It comes whatever their deeds. Their death is undone and they come back at half health with the black ring on.",
                "In hardcore the dead only watch, so the black ring doesn't come as they respawn. 0 turns this off. 1 is every time.");
        // The blue light is the one that can take off the unriddable ring; turn
        // it off and only an operator can free a red ring that won't come off.
        this.blueFreesRed = !lights.test("red") || !lights.test("blue") ? null : spec.flag("blueFreesRed", true,
                "If true, a red ring that never comes off (redRingStays) can be taken off while its bearer's also wearing a blue ring.",
                "Only the blue light can restore a Red Lantern's heart. If false, only an operator can free it.");

        // This closes the "calling" section opened at the top of the constructor.
        spec.pop();
    }

    /** A worth is a deed this world knows, an {@code =}, and a number not below zero. */
    static boolean isValidWorth(final @Nullable Object entry) {
        // Config entries arrive as Object. Anything that isn't a String, including null, fails the
        // instanceof check and is invalid.
        return entry instanceof final String text && parse(text) != null;
    }

    /** {@code @Nullable}: a bad entry should say nothing instead of lying for a fallback. */
    private static Map.@Nullable Entry<String, Float> parse(final String text) {
        // The text splits at the first '='. "plunder=2=3" leaves "2=3" as the number, which then
        // fails to parse.
        final int at = text.indexOf('=');
        if (at <= 0) return null; // no "=", or nothing before it: never a deed called ""

        // The id is trimmed and lowercased, so " Plunder = 2" is keyed as "plunder". worth() looks
        // overrides up by deed.id(), so an override only applies when that id equals this
        // lowercase form.
        final String id = text.substring(0, at).trim().toLowerCase(java.util.Locale.ROOT);
        try {
            Deed.valueOf(id.toUpperCase(java.util.Locale.ROOT)); // a typo would otherwise be a worth that counts for nothing
        } catch (final IllegalArgumentException unknown) {
            return null;
        }

        final float points;
        try {
            // Float.parseFloat also accepts forms such as "2f" and "1e1", so those count as valid
            // numbers here.
            points = Float.parseFloat(text.substring(at + 1).trim());
        } catch (final NumberFormatException notANumber) {
            return null;
        }
        if (!Float.isFinite(points) || points < 0) return null; // negative, NaN or infinite
        return Map.entry(id, points);
    }

    public float refusalRaise() { return (float) num(refusalRaise); }

    public float anotherRingTimes() { return (float) num(anotherRingTimes); }

    public int keptNearSpawn() { return whole(keptNearSpawn); }

    /** A light's ring has to be gone this long before another one can come. */
    public long ringLostTicks() { return 24_000L * whole(ringLostDays); }

    /** How long a ring that came for someone (or was passed to them) waits for an answer. */
    public int offerTicks() { return whole(offerSeconds) * 20; }

    /**
     * Here 0 means no limit, not zero rings. Callers must read it that way.
     */
    public int mostRings() { return whole(mostRings); }

    /** Ships only; without the setting, three in-game days. */
    public long wreckRingWaitTicks() { return 24_000L * (wreckRingWaitDays == null ? 3 : whole(wreckRingWaitDays)); }

    /** Whether deeds decay over time. See {@code emotionDecay}. */
    public boolean emotionDecay() { return on(emotionDecay); }

    /** How much each deed counts, as a multiple of the mod's worth for it. */
    public float deedWorth() { return (float) num(deedWorth); }

    /** A deed's worth: what the operators overrode it to, else the mod's, times {@code deedWorth}. */
    public float worth(final Deed deed) {
        // An override replaces the mod's points, but deedWorth still scales it.
        // ransack_a_village=6 at the default 0.5 counts 3, and a deed set to 0 counts nothing
        // whatever deedWorth is. The list is fetched on every call, but it is only parsed again
        // when it's a different list object.
        return worthOverrides(list(deedWorths)).getOrDefault(deed.id(), deed.points) * deedWorth();
    }

    /** The overrides, held with the list they were read from, so a reload's new list replaces them. */
    private volatile Worths worthOverrides = new Worths(List.of(), Map.of());

    /**
     * raw is kept only so it can be compared by identity against the list the config returns.
     */
    private record Worths(List<?> raw, Map<String, Float> byDeed) {}

    private Map<String, Float> worthOverrides(final List<? extends String> raw) {
        // The volatile field is read once, so the list compared and the map returned come from the
        // same pair.
        final Worths read = worthOverrides;
        // This uses == rather than equals. A reload that hands back a new list object is parsed
        // again even if its text is unchanged, and the same object never is.
        if (read.raw() == raw) return read.byDeed();

        worthOverrides = new Worths(raw, read(raw));
        return worthOverrides.byDeed();
    }

    /** A malformed worth is no worth at all: the deed counts for the mod's. */
    static Map<String, Float> read(final List<? extends String> raw) {
        final Map<String, Float> byDeed = new HashMap<>();
        for (final String entry : raw) {
            final Map.Entry<String, Float> one = parse(entry);
            // A deed listed twice keeps its last entry: "plunder=1" followed by "plunder=2" gives
            // 2.
            if (one != null) byDeed.put(one.getKey(), one.getValue());
        }

        // The result is an immutable copy. An empty list gives an empty map, so every deed keeps
        // the mod's worth.
        return Map.copyOf(byDeed);
    }

    /** Whether the white light needs the seven. See {@code whiteNeedsTheSeven}. */
    public boolean whiteNeedsTheSeven() { return whiteNeedsTheSeven == null || on(whiteNeedsTheSeven); }

    /** The black light's price in deeds, as a multiple of every other light's. See {@code blackMultiplier}. */
    public float blackMultiplier() { return blackMultiplier == null ? (float) DEFAULT_BLACK_MULTIPLIER : (float) num(blackMultiplier); }

    /** Deaths in the dark before the black light will show. See {@code blackDarkDeaths}. */
    public int blackDarkDeaths() { return blackDarkDeaths == null ? DEFAULT_BLACK_DARK_DEATHS : whole(blackDarkDeaths); }

    /** The chance a hardcore death wakes a black ring; see {@code hardcoreRiseChance}. */
    public double hardcoreRiseChance() { return hardcoreRiseChance == null ? DEFAULT_HARDCORE_RISE_CHANCE : num(hardcoreRiseChance); }

    /** Whether a blue ring takes off a red ring that won't come off. See {@code blueFreesRed}. */
    public boolean blueFreesRed() { return blueFreesRed == null || on(blueFreesRed); }
}
