package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.Edition;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * The Great Foundry, the Crucible, and the ring attuning they together
 * do: how fast they heat, how hot and how full the focus has to be for a
 * Masterwork, how much charge each tier holds, how fast their mixers and
 * bellows have to spin and how hard those stress the network, and how a
 * forge started wrong or overheated blows up or burns out. Each bellows'
 * share scales with how fast it spins: up to {@link #bellowsFullRpm} it
 * blows part of its heat and draught, past that it blows no more draught
 * but keeps adding heat. When this edition has no foundries, nothing is
 * defined and every setting reads its default.
 */
public final class FoundrySettings extends Settings {

    /** The fastest any mixer or bellows speed setting can be, in RPM. */
    public static final int MAX_RPM = 256;

    /** How many times its normal stress impact a Crucible's mixer puts on its network. */
    @Nullable
    private final ModConfigSpec.DoubleValue crucibleStress;

    /** The Great Foundry's version of {@link #crucibleStress}. */
    @Nullable
    private final ModConfigSpec.DoubleValue greatStress;

    /**
     * Whether a forge started wrong or overheated blows up rather than just burning out. Null
     * reads as true, matching the spec's default.
     */
    @Nullable
    private final ModConfigSpec.BooleanValue failureExplodes;

    /** The crash speed a forge started wrong blows up like, 0 for flight.topSpeed. */
    @Nullable
    private final ModConfigSpec.IntValue failureBlastSpeed;

    /**
     * How long a failing forge counts down before it blows up or burns out, from 1 to 600 seconds.
     * The lower bound of 1 means there is always some warning.
     */
    @Nullable
    private final ModConfigSpec.IntValue failureFuseSeconds;

    /** The heat a foundry overheats at, 0 for never. */
    @Nullable
    private final ModConfigSpec.IntValue overheatHeat;

    /** How big a forge's blast is, against a crash's at the same speed. */
    @Nullable
    private final ModConfigSpec.DoubleValue failureExplosionSize;

    /** How hard it hits whatever is near, against a crash's at the same speed. */
    @Nullable
    private final ModConfigSpec.DoubleValue failureDamage;

    /** How wide its crater is, against a crash's at the same speed. */
    @Nullable
    private final ModConfigSpec.DoubleValue failureCraterSize;

    /** How fast heat follows its burner and bellows, for every foundry. */
    @Nullable
    private final ModConfigSpec.DoubleValue heatSpeed;

    /** The heat the Great Foundry attunes a Masterwork ring at. */
    @Nullable
    private final ModConfigSpec.IntValue masterworkHeat;

    /** How full the focus lantern has to be to crown a Masterwork. */
    @Nullable
    private final ModConfigSpec.DoubleValue masterworkFocus;

    /** How far above the needed heat a ring has to be attuned not to come out Flawed. */
    @Nullable
    private final ModConfigSpec.IntValue flawedMargin;

    /** How much charge a Flawed ring holds, against a Fine one. */
    @Nullable
    private final ModConfigSpec.DoubleValue flawedCapacity;

    /** How much charge a Masterwork ring holds, against a Fine one. */
    @Nullable
    private final ModConfigSpec.DoubleValue masterworkCapacity;

    /** The lowest mixer speed at which a Crucible melts or distils anything. */
    @Nullable
    private final ModConfigSpec.IntValue crucibleMixerRpm;

    /** The lowest mixer speed at which a Great Foundry melts, distils, or attunes a ring. */
    @Nullable
    private final ModConfigSpec.IntValue greatMixerRpm;

    /** The lowest speed at which a bellows counts as blowing in a foundry at all. */
    @Nullable
    private final ModConfigSpec.IntValue bellowsMinRpm;

    /** The speed a bellows has to hit to blow its full heat and draught into a foundry. */
    @Nullable
    private final ModConfigSpec.IntValue bellowsFullRpm;

    /**
     * When this edition has no foundries, every field is left null and nothing is pushed into the
     * spec, so no foundry section appears in the config. Every getter then falls back to a
     * hard-coded value, and each of those must match the default given to the spec below, or a
     * build without foundries would read differently from an untouched config.
     */
    FoundrySettings(Spec spec, BooleanSupplier loaded) {
        super(loaded);
        // All the fields are final, so each one has to be assigned on this early path as well as
        // on the full one.
        if (!Edition.foundry()) {
            greatStress = null;
            crucibleStress = null;
            masterworkCapacity = null;
            flawedCapacity = null;
            masterworkFocus = null;
            heatSpeed = null;
            failureCraterSize = null;
            failureDamage = null;
            failureExplosionSize = null;
            failureBlastSpeed = null;
            overheatHeat = null;
            bellowsFullRpm = null;
            bellowsMinRpm = null;
            greatMixerRpm = null;
            crucibleMixerRpm = null;
            flawedMargin = null;
            masterworkHeat = null;
            failureFuseSeconds = null;
            failureExplodes = null;
            return;
        }

        // Everything up to the matching pop lands under the foundry section. Moving a setting
        // outside that pair changes its path in the config file.
        spec.push("foundry");
        heatSpeed = spec.number("heatSpeed", 1.0, 0.1, 20.0,
                "How fast a foundry heats up and cools down with its burner and bellows. At 1 (the default) a",
                "cold Great Foundry, superheated with all four bellows blowing, hits attuning heat (1500 °C) in about 42 seconds.",
                "2 is twice as fast.");
        // The default of 1700 is the hottest a superheated Great Foundry with all four bellows
        // reaches, so a Masterwork at defaults needs everything at its best. Nothing here keeps it
        // below overheatHeat.
        masterworkHeat = spec.whole("masterworkHeat", 1700, 0, 10000,
                "The heat (°C) a Great Foundry needs to forge a Masterwork ring, with all four bellows blowing and its",
                "focus Lantern charged as much as masterworkFocus says. 1700 is the hottest a superheated Great Foundry with all four bellows gets.");
        masterworkFocus = spec.number("masterworkFocus", 0.9, 0, 1,
                "How full (0 to 1) a Great Foundry's focus Lantern has to be while it attunes a ring for the ring to be",
                "a Masterwork.");
        flawedMargin = spec.whole("flawedMargin", 100, 0, 10000,
                "A ring attuned less than this many °C above the heat it needs comes out Flawed. So does",
                "one attuned while any of the four bellows are stopped.");
        flawedCapacity = spec.number("flawedCapacity", 0.85, 0.1, 1,
                "How much charge a Flawed ring holds compared to a Fine one (like any other ring). 0.85 is 85%.");
        masterworkCapacity = spec.number("masterworkCapacity", 1.2, 1, 10,
                "How much charge a Masterwork ring holds compared to a Fine one. 1.2 is 120%.");
        crucibleMixerRpm = spec.whole("crucibleMixerRpm", 64, 0, MAX_RPM,
                "The slowest (RPM, either direction) a Crucible's mechanical mixer can spin and still let the Crucible melt or",
                "distil anything.");
        greatMixerRpm = spec.whole("greatMixerRpm", 128, 0, MAX_RPM,
                "The slowest (RPM, either direction) a Great Foundry's mechanical mixer can spin for it to work at all",
                "(melting, distilling or forging a ring).");
        bellowsMinRpm = spec.whole("bellowsMinRpm", 64, 0, MAX_RPM,
                "The slowest (RPM, either direction) a Great Foundry's bellows (its encased fans) can spin and still count as",
                "blowing in.");
        // The lower bound is 1, not 0, because a bellows' share is its speed over this value. At
        // the default of 128, a bellows at 64 RPM gives 0.5 and one at 256 RPM gives 2 times the
        // heat.
        bellowsFullRpm = spec.whole("bellowsFullRpm", 128, 1, MAX_RPM,
                "How fast (RPM) a bellows has to spin to blow its full heat (75 °C) and draught into a Great",
                "Foundry. A slower one blows a share, its speed over this (64 RPM gives half). A faster one blows no more draught but",
                "keeps adding heat (256 RPM gives twice as much), which can overheat it.");
        // The worked numbers in both stress comments put a mixer's normal impact at 4 su per RPM.
        // Here 2 × 4 × 64 = 512, and for the Great Foundry 8 × 4 × 128 = 4096.
        crucibleStress = spec.number("crucibleStress", 2.0, 1, 64,
                "How many times its normal stress impact a Crucible's mechanical mixer puts on its network while the",
                "Crucible's whole (2 is 512 su for a mixer at 64 RPM).");
        greatStress = spec.number("greatStress", 8.0, 1, 64,
                "How many times its normal stress impact a Great Foundry's mechanical mixer puts on its network while",
                "the Great Foundry's whole (8 is 4096 su at 128 RPM, so you'll want steam engines for a forge).");
        failureExplodes = spec.flag("failureExplodes", true,
                "If true, a forge started wrong or overheated blows up once its fuse runs out (failureFuseSeconds), unless",
                "it's stopped. While it counts down it hisses and whistles a warning. It's stopped by putting right what's wrong, stopping its",
                "mixer, taking out the ring, the band or the liquid light, or letting it cool under overheatHeat. Started wrong means a ring, a",
                "Ring Band and liquid light in a basin over a Blaze Burner with its mixer turning, while something isn't right for forging that",
                "ring. It blows up like a bearer crashing at top speed. The blast's own settings are below, and it only breaks blocks where",
                "flight.craters and the griefing settings let it. If false, it just burns out. Either way, the ring, the band and the liquid",
                "light in it are gone.");
        failureFuseSeconds = spec.whole("failureFuseSeconds", 10, 1, 600,
                "How many seconds a forge started wrong or overheated hisses and whistles before it blows up (or burns",
                "out, with failureExplodes false). Put right what's wrong before then and nothing happens.");
        // The default of 2100 sits above the 2000 °C that four bellows at 256 RPM on a Blaze Cake
        // reach, so default builds can't overheat. 0 turns overheating off instead of making every
        // foundry overheat.
        overheatHeat = spec.whole("overheatHeat", 2100, 0, 10000,
                "The heat (°C) a foundry overheats at. Like a forge started wrong, it blows up once its fuse runs out unless it cools first.",
                "Bellows past bellowsFullRpm keep heating a Great Foundry, so all four at 256 RPM on a Blaze Cake get it to 2000 °C. Within 150 °C",
                "of this it hisses and throws sparks. 0 means it never overheats.");
        // The top bound is the crash top speed, so a forge's blast is never bigger than the
        // biggest crash. A value of 0 is returned as it stands, and whoever reads it has to
        // replace it with flight.topSpeed.
        failureBlastSpeed = spec.whole("failureBlastSpeed", 0, 0, FlightSettings.TOP_SPEED,
                "How big a forge started wrong blows up, as the speed (blocks a second) of the crash it blows up like.",
                "0 (the default) means flight.topSpeed. Set it lower for a smaller blast and crater from the foundry without changing crashes.");
        failureExplosionSize = spec.number("failureExplosionSize", 1.0, 0.1, 3.0,
                "How big a forge's blast is, compared to a crash's at the same speed (1). It sets how far away living",
                "things are hurt and thrown back, how wide the flash and fireball are and how loud it is. The crater is failureCraterSize. Crashes",
                "have their own setting (flight.explosionSize).");
        failureDamage = spec.number("failureDamage", 1.0, 0, 100.0,
                "How hard a forge's blast hits everything near it, compared to a crash at the same speed (1). 0 hurts",
                "nothing. Crashes have their own setting (flight.crashDamage).");
        failureCraterSize = spec.number("failureCraterSize", 1.0, 0, 3.0,
                "How wide a forge's crater is, compared to a crash's at the same speed (1 is 96 blocks out from the",
                "basin at top speed). 0 doesn't dig one. Crashes have their own setting (flight.craterSize).");

        spec.pop();
    }

    /** The scale for how fast heat moves: what the burners warm and the bellows blow by. */
    public float heatSpeed() {
        // The fallbacks in these getters only apply when this edition has no foundries. They must
        // stay equal to the defaults given to the spec in the constructor.
        return heatSpeed == null ? 1 : (float) num(heatSpeed);
    }

    public int masterworkHeat() {
        return masterworkHeat == null ? 1700 : whole(masterworkHeat);
    }

    public float masterworkFocus() {
        return masterworkFocus == null ? 0.9f : (float) num(masterworkFocus);
    }

    public int flawedMargin() {
        return flawedMargin == null ? 100 : whole(flawedMargin);
    }

    public float flawedCapacity() {
        return flawedCapacity == null ? 0.85f : (float) num(flawedCapacity);
    }

    public float masterworkCapacity() {
        return masterworkCapacity == null ? 1.2f : (float) num(masterworkCapacity);
    }

    public int crucibleMixerRpm() {
        return crucibleMixerRpm == null ? 64 : whole(crucibleMixerRpm);
    }

    public int greatMixerRpm() {
        return greatMixerRpm == null ? 128 : whole(greatMixerRpm);
    }

    public int bellowsMinRpm() {
        return bellowsMinRpm == null ? 64 : whole(bellowsMinRpm);
    }

    public int bellowsFullRpm() {
        return bellowsFullRpm == null ? 128 : whole(bellowsFullRpm);
    }

    public float crucibleStress() {
        return crucibleStress == null ? 2.0f : (float) num(crucibleStress);
    }

    public float greatStress() {
        return greatStress == null ? 8.0f : (float) num(greatStress);
    }

    /**
     * Whether a forge started wrong or overheated blows up instead of just
     * burning out. Reads true when this edition has no foundries.
     */
    public boolean failureExplodes() {
        // Null counts as true, the same as the spec's default.
        return failureExplodes == null || on(failureExplodes);
    }

    public int overheatHeat() {
        return overheatHeat == null ? 2100 : whole(overheatHeat);
    }

    /** The crash speed a forge started wrong blows up like, 0 for flight.topSpeed. */
    public int failureBlastSpeed() {
        // A result of 0 means flight.topSpeed, not a blast at speed 0.
        return failureBlastSpeed == null ? 0 : whole(failureBlastSpeed);
    }

    public int failureFuseSeconds() {
        return failureFuseSeconds == null ? 10 : whole(failureFuseSeconds);
    }

    public float failureExplosionSize() {
        return failureExplosionSize == null ? 1f : (float) num(failureExplosionSize);
    }

    public float failureDamage() {
        return failureDamage == null ? 1f : (float) num(failureDamage);
    }

    public float failureCraterSize() {
        return failureCraterSize == null ? 1f : (float) num(failureCraterSize);
    }
}
