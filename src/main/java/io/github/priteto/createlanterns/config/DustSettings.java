package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The {@code dust} section: how a light's dust is taken and how much, and for how long, it
 * heightens that light.
 */
public final class DustSettings extends Settings {

    /**
     * The defaults sit inside the ranges below. 180 seconds is 3 minutes, within 1 to 3600, and
     * 2.0 is within 1 to 10.
     */
    public static final int SECONDS = 180;
    public static final double TIMES = 2.0d;
    private final ModConfigSpec.BooleanValue snortIt;
    private final ModConfigSpec.IntValue seconds;
    private final ModConfigSpec.DoubleValue times;

    /**
     * No installed flag here. This section is always written, so the fields are never null and the
     * accessors need no fallback.
     */
    DustSettings(final Spec s, final BooleanSupplier loaded) {
        super(loaded);
        s.push(
                "dust",
                "A light's dust. Cooking a bucket of its liquid light in a furnace or a smoker makes"
                        + " it (Willpower Dust, Fear Dust",
                "and so on). Taking it heightens that light for a while.");
        snortIt =
                s.flag(
                        "snortIt",
                        false,
                        "If true, the dust is snorted instead of eaten. It's held up to the face and"
                                + " sniffed, with no crunching.",
                        "It does the same either way.");
        // A floor of 1 means a dust always lasts at least a second.
        seconds =
                s.whole(
                        "seconds",
                        SECONDS,
                        1,
                        3600,
                        "How many seconds a dust's light stays heightened (180 is 3 minutes).");
        // A floor of 1 means the multiplier can never lower deed points.
        times =
                s.number(
                        "times",
                        TIMES,
                        1,
                        10,
                        "How many times as much its light's deed points count while it's heightened"
                                + " (2 is twice). Willpower",
                        "grows that much faster too, while a ring of that light is worn.");
        s.pop();
    }

    /**
     * Whether the dust is snorted instead of eaten.
     */
    public boolean snortIt() {
        return on(snortIt);
    }

    /**
     * How many seconds a dust's light stays heightened.
     */
    public int seconds() {
        return whole(seconds);
    }

    /**
     * How many times as much a dust's light's deeds count while it is heightened, and how many times faster willpower grows then.
     */
    public float times() {
        // Narrowed to float. Values from 1 to 10 fit without loss of range.
        return (float) num(times);
    }

}
