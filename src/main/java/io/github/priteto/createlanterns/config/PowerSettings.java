package io.github.priteto.createlanterns.config;

import static java.util.Map.entry;

import io.github.priteto.createlanterns.ring.Abilities;
import io.github.priteto.createlanterns.ring.Ability;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.ShoulderLasers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * The settings for <b>the lights' own powers</b>, and for each <em>light</em> on its own: what it
 * does while lit.
 * <p>
 * Each ability lives under its light
 * ({@code lights.<emotion>.<power>} - enabled, cost, cooldown, wind-up, strength), each section named
 * for the power itself, and each light has its own {@code passive} switch beside them.
 */
public final class PowerSettings extends Settings {

    /**
     * What each light is for, spelt out into every section so someone editing the file sees what they
     * are tuning without having to know the names: blue is hope, white is life.
     */
    private static final Map<String, String> EMOTION = Map.ofEntries(
            entry("red", "rage"),
            entry("orange", "avarice"),
            entry("yellow", "fear"),
            entry("green", "will"),
            entry("blue", "hope"),
            entry("indigo", "compassion"),
            entry("violet", "love"),
            entry("ultraviolet", "shame"),
            entry("gold", "joy"),
            entry("black", "death"),
            entry("white", "life"),
            entry("xbox", "play"),
            entry("playstation", "greatness"),
            entry("steam", "hype"),
            entry("whatsapp", "connection"),
            entry("miku", "song"));

    /** What a power is called and what its numbers do, said in plain words so the file explains itself. */
    private record Said(String name, String strength) {}

    /**
     * What each power does, in words, keyed by the ability's key. Each ability section's file comment is
     * drawn from this.
     */
    private static final Map<String, Said> POWER_DESCRIPTIONS = Map.ofEntries(
            entry("red.plasma", new Said("Blood Plasma",
                    "how hard a bolt hits, and how fast it burns whatever it hit after that (1 is 6 damage, then 1.5 a second).")),
            entry("red.eruption", new Said("Eruption",
                    "how hard it scalds anything nearby, and how fast it burns it after that (1 is 7 damage, then 1.5 a second).")),
            entry("red.rampage", new Said("Raging Charge",
                    "how hard it hits what it tears through, and how fast it eats at it after that (1 is 7 damage, then 1.5 a second).")),
            entry("red.napalm", new Said("Plasma Burst",
                    "how hard it scalds what is near where it lands, and how fast it eats at it after that (1 is 6 damage, then 2 a second).")),
            entry("orange.covet", new Said("Covet",
                    "how far it reaches for loose things (1 is 24 blocks).")),
            entry("orange.plunder", new Said("Plunder",
                    "how much of the target's worth comes away with what it grabs, and how much the tearing hurts (1 is all of it, and 4 damage).")),
            entry("orange.hoard", new Said("Hoard",
                    "how long the mobs it brings back fight for their bearer (1 is 30 seconds).")),
            entry("orange.grasp", new Said("Grasp",
                    "how far it reaches (1 is 24 blocks).")),
            entry("yellow.terror", new Said("Terror",
                    "how far it reaches (1 is 12 blocks).")),
            entry("yellow.cage", new Said("Cage",
                    "how long it holds whatever it caged (1 is 6 seconds).")),
            entry("yellow.spikes", new Said("Dread Spikes",
                    "how hard each spike hits (1 is 7 damage).")),
            entry("yellow.torment", new Said("Searing Fear",
                    "how long its target burns and runs in terror (1 is 6 seconds).")),
            entry("green.resolve", new Said("Resolve",
                    "how much damage will's shield takes before it shatters (1 is 8).")),
            entry("green.fist", new Said("Force Blast",
                    "how hard it hits whatever it meets (1 is 12 damage).")),
            entry("green.aegis", new Said("Aegis",
                    "how much damage each shield takes before it shatters (1 is 8).")),
            entry("green.hammer", new Said("Ground Slam",
                    "how hard it hits (1 is 10 damage).")),
            entry("blue.hope", new Said("Hope",
                    "how much it heals (1 is 6 health straight away, then 0.75 a second).")),
            entry("blue.sanctuary", new Said("Sanctuary",
                    "how long it lasts (1 is 12 seconds).")),
            entry("blue.ward", new Said("Ward",
                    "how long it lasts (1 is 10 seconds).")),
            entry("blue.cleanse", new Said("Cleanse",
                    "how far it reaches (1 is 12 blocks).")),
            entry("indigo.blink", new Said("Blink",
                    "how far it takes you (1 is 32 blocks).")),
            entry("indigo.exchange", new Said("Exchange",
                    "how far it reaches (1 is 32 blocks).")),
            entry("indigo.rescue", new Said("Rescue",
                    "how far it reaches (1 is 32 blocks).")),
            entry("indigo.solace", new Said("Solace",
                    "how much it mends (1 is 10).")),
            entry("violet.crystal", new Said("Crystal",
                    "how long it holds its target (1 is 8 seconds).")),
            entry("violet.enthrall", new Said("Enthrall",
                    "how long whatever it enthralls fights for its bearer (1 is 20 seconds).")),
            entry("violet.devotion", new Said("Devotion",
                    "how long it lasts (1 is 15 seconds).")),
            entry("violet.embrace", new Said("Embrace",
                    "how long the mending lasts (1 is 10 seconds).")),
            entry("ultraviolet.vanish", new Said("Vanish",
                    "how long its bearer stays unseen, and how long whatever was hunting them loses track (1 is 15 seconds, and 10).")),
            entry("ultraviolet.expose", new Said("Expose",
                    "how much harder every hit lands on what it exposes (1 is half again as hard).")),
            entry("ultraviolet.shroud", new Said("Shroud",
                    "how long everyone stays unseen (1 is 10 seconds).")),
            entry("ultraviolet.guilt", new Said("Infighting",
                    "how far round where you look it reaches (1 is 6 blocks).")),
            entry("gold.rapture", new Said("Rapture",
                    "how long it lasts (1 is 30 seconds).")),
            entry("gold.starburst", new Said("Starburst",
                    "how hard each star hits (1 is 6 damage).")),
            entry("gold.jubilee", new Said("Dazzle",
                    "how long the hostile stay dazzled (1 is 6 seconds).")),
            entry("gold.skyrocket", new Said("Skyrocket",
                    "how high it launches you (1 is about 25 blocks).")),
            entry("black.drain", new Said("Drain",
                    "how much life it takes and hands to its bearer (1 is 9, and 3 from the dead).")),
            entry("black.rise", new Said("Rise",
                    "how long the risen dead fight for their bearer (1 is 30 seconds).")),
            entry("black.reap", new Said("Reap",
                    "how hard it hits, and how close to death a target has to be to die outright (1 is 10 damage, and three tenths of its health).")),
            entry("black.harvest", new Said("Harvest",
                    "how much it takes from each foe (1 is 4).")),
            entry("black.night", new Said("The Blackest Night",
                    "how much the night hurts the living caught in it (1 is 2 damage a second).")),
            entry("white.life", new Said("Life",
                    "how much it heals the living and burns the dead (1 is 14, and 16).")),
            entry("white.purge", new Said("Purge",
                    "how hard its lance burns hostile mobs and the dead, and how much it heals (1 is 8 damage, 16 to the dead, and 4).")),
            entry("white.bloom", new Said("Bloom",
                    "how far life springs up around its bearer (1 is 8 blocks).")),
            entry("white.radiance", new Said("Radiance",
                    "how long the undead sear (1 is 6 seconds).")),
            entry("white.day", new Said("The Brightest Day",
                    "how much it heals, and how hard it burns the dead (1 is 2 a second, and 12 straight away).")),
            entry("xbox.achievement", new Said("Achievement",
                    "how long its reward lasts (1 is as long as the achievement says, 10 to 180 seconds).")),
            entry("xbox.quick_resume", new Said("Quick Resume",
                    "how far back it takes its bearer (1 is 5 seconds, from 1 to 10).")),
            entry("xbox.party_up", new Said("Party Up",
                    "how far it reaches (1 is 32 blocks).")),
            entry("xbox.red_ring_of_death", new Said("Red Ring of Death",
                    "how far it reaches (1 is 32 blocks, from 8 to 96).")),
            entry("playstation.rest_mode", new Said("Rest Mode",
                    "how far it reaches and how long hostile mobs sleep (1 is 12 blocks, and 10 seconds).")),
            entry("playstation.haptics", new Said("Haptic Feedback",
                    "how far the rumble reaches and how hard it hits (1 is 8 blocks, and 10 damage).")),
            entry("playstation.trophy", new Said("Trophy",
                    "how much damage the shield takes before it shatters (1 is 12).")),
            entry("playstation.face_buttons", new Said("Face Buttons",
                    "how far it reaches (1 is 32 blocks, from 8 to 96).")),
            entry("steam.steam_cloud", new Said("Steam Cloud",
                    "how long the cloud lasts and how hard it scalds (1 is 10 seconds, and 3 damage a second).")),
            entry("steam.refund", new Said("Refund",
                    "how far back it refunds (1 is 10 seconds, from 2 to 30).")),
            entry("steam.early_access", new Said("Early Access",
                    "nothing: it readies every other power whatever its strength.")),
            entry("steam.summer_sale", new Said("Summer Sale",
                    "how far it reaches (1 is 32 blocks, from 8 to 96).")),
            entry("whatsapp.blue_ticks", new Said("Blue Ticks",
                    "how far it reaches and how long what it reads stays seen (1 is 24 blocks, and 15 seconds).")),
            entry("whatsapp.voice_call", new Said("Voice Call",
                    "how far the call reaches (1 is 20 blocks).")),
            entry("whatsapp.status", new Said("Status Update",
                    "how long it lasts (1 is 20 seconds).")),
            entry("whatsapp.delete_for_everyone", new Said("Delete for Everyone",
                    "how far it reaches (1 is 32 blocks, from 8 to 96).")),
            entry("miku.leek_spin", new Said("Leek Spin",
                    "how far the leeks reach and how hard they hit (1 is 5 blocks, and 8 damage).")),
            entry("miku.thank_you", new Said("Thank You",
                    "how much it heals and how long it keeps healing (1 is 8 health, and 10 seconds).")),
            entry("miku.miku_beam", new Said("Miku Miku Beam",
                    "how hard it hits (1 is 10 damage).")),
            entry("miku.world_is_mine", new Said("World is Mine",
                    "how far it reaches (1 is 32 blocks, from 8 to 96).")));

    /** The description for a shoulder laser ability that has none of its own. */
    private static final Said SHOULDER_LASER = new Said("Shoulder Laser",
            "how hard its beam hits and how fast it melts (1 is 4 damage every half second).");

    /** What to call each ability by its slot; slots past the last share the last name. */
    private static final List<String> ORDINAL = List.of("first", "second", "third", "fourth", "fifth", "sixth");

    /**
     * What each light's construct costs while it's lit, where it isn't the even price. Will is the
     * versatile light, so it builds a quarter cheaper.
     */
    private static final Map<String, Double> DEFAULT_CONSTRUCT_COST = Map.of("green", 0.75D);

    /**
     * How many deed points each light needs before its ring comes, compared to calling.ringAt, where it
     * isn't the even one. Life is the rarest light of all, so it needs half as much again.
     */
    private static final Map<String, Double> DEFAULT_CALL_BAR = Map.of("white", 1.5D);

    /**
     * The global switch for every light's own powers; isPowerEnabled requires it before any
     * ability's own switch counts.
     */
    private final ModConfigSpec.BooleanValue powers;
    /**
     * The global switch for passive effects; passive(band) requires it in addition to each light's
     * own passive switch.
     */
    private final ModConfigSpec.BooleanValue passives;
    /**
     * The global switch for ultimates; an ultimate needs this, powers and its own enabled switch
     * all on.
     */
    private final ModConfigSpec.BooleanValue ultimates;

    /** The shoulder lasers' own settings. */
    private final ShoulderLaserSettings shoulderLaser;

    /** Everything about each light on its own, in the order the lights were given. */
    private final Map<String, Light> lights = new LinkedHashMap<>();

    /**
     * Everything a single light gives, gathered in one section of the settings file: what it is, what
     * each of its powers does, and what it does while lit.
     */
    private static final class Light {

        final ModConfigSpec.BooleanValue enabled;
        final ModConfigSpec.DoubleValue capacity;
        final ModConfigSpec.DoubleValue constructCost;
        final ModConfigSpec.DoubleValue callBar;
        final ModConfigSpec.IntValue mostRings;
        final ModConfigSpec.BooleanValue passive;

        /** This light's abilities, by id. */
        final Map<String, Act> abilities = new LinkedHashMap<>();

        /**
         * Every entry built between this push and the pop at the end lands in the band's section,
         * including each ability's section, so the abilities must be built before the pop.
         */
        Light(Spec spec, String band) {
            // A band missing from EMOTION is described by its own name, so a new light still gets
            // a readable heading.
            spec.pushShared(band, "light", "The " + band + " light: "
                    + EMOTION.getOrDefault(band, band) + ".");

            enabled = spec.flag("enabled", true,
                    "If true, this light exists in the world. If false, its ring never comes to anyone and won't go on a hand",
                    "(one that's already on comes off), its Lanterns don't charge anything, and neither its ring nor its Lantern can be made.");

            capacity = spec.number("capacity", 1.0D, 0.1D, 100.0D,
                    "How much charge a ring of this light holds, compared to ring.capacity (1 is the same).");
            // Green defaults to 0.75 and every other light to 1.0; constructCost(band) reads the
            // same table so a light without settings gets the same value.
            constructCost = spec.number("constructCost",
                    DEFAULT_CONSTRUCT_COST.getOrDefault(band, 1.0D), 0.0D, 10.0D,
                    "What constructs cost while a ring of this light is lit, compared to their normal cost (constructs.formCost and",
                    "upkeepCost). It's one of the things the light does while lit. Will's the most versatile light and makes them a quarter cheaper.");
            // White defaults to 1.5 and every other light to 1.0; callBar(band) falls back to the
            // same table.
            callBar = spec.number("callBar",
                    DEFAULT_CALL_BAR.getOrDefault(band, 1.0D), 0.1D, 100.0D,
                    "How many deed points of this light's emotion a player needs",
                    "before its ring comes looking, compared to calling.ringAt (1 is the same). Life's the rarest light and needs half as much again.");
            // 0 means this light sets no limit of its own, which is also what mostRings(band)
            // returns for a light without settings.
            mostRings = spec.whole("mostRings", 0, 0, 1_000_000,
                    "The most rings of this light the world makes. 0 means no limit (see calling.mostRings).");

            passive = spec.flag("passive", true,
                    "If true, this light's passive effect works the whole time it's lit (see powers.passives).");

            // Abilities.of decides the order of the sections and of this map; entries are keyed by
            // id, which is the key act() looks them up by later.
            for (Ability ability : Abilities.of(band)) {
                abilities.put(ability.id(), new Act(spec, band, ability));
            }
            // Closes the band section opened at the top of this constructor; the push and pop must
            // stay paired or later entries nest under the wrong light.
            spec.pop();
        }
    }

    /** One ability's settings, in the section it's named for. */
    private static final class Act {

        final ModConfigSpec.BooleanValue enabled;
        final ModConfigSpec.DoubleValue cost;
        final ModConfigSpec.IntValue cooldown;
        final ModConfigSpec.IntValue windUp;
        final ModConfigSpec.DoubleValue strength;

        Act(Spec spec, String band, Ability ability) {
            // Falls back first to the shared shoulder laser text, then to the ability's id as its
            // name with empty strength text.
            Said words = POWER_DESCRIPTIONS.getOrDefault(ability.key(),
                    ShoulderLasers.is(ability) ? SHOULDER_LASER : new Said(ability.id(), ""));
            // The slot indexes ORDINAL directly, so slot 0 reads "first"; any slot of 6 or more is
            // clamped to index 5 and reads "sixth".
            String said = "Its " + ORDINAL.get(Math.min(ability.slot(), ORDINAL.size() - 1))
                    + " power on the power key, " + words.name()
                    + (ability.ultimate() ? ". It's the light's ultimate." : ".");
            // The first ability keeps a plain section with an extra note about its name; every
            // later one goes through the shared form, labelled "ultimate" or "ability".
            if (ability.first()) {
                spec.push(ability.section(), said,
                        "(It keeps the name from back when the light only had one power.)");
            } else {
                spec.pushShared(ability.section(), ability.ultimate() ? "ultimate" : "ability", said);
            }

            enabled = spec.flag("enabled", true,
                    ability.ultimate()
                            ? "If true, the ultimate works on its key (while powers.ultimates is on)."
                            : "If true, the power works on its key.");
            // Cost, cooldown and wind-up default to ability.base(), the same values powerOf
            // returns when the ability has no settings, so a default file behaves as if no
            // settings existed.
            cost = spec.number("cost", ability.base().cost(), 0.0D, 100_000.0D,
                    "Energy it costs. A stronger bearer pays less.");
            // The range tops out at 72,000 ticks, which is an hour at 20 ticks a second.
            cooldown = spec.whole("cooldown", ability.base().cooldown(), 0, 72_000,
                    "How many ticks before it can be used again (20 a second).");
            windUp = spec.whole("windUp", ability.base().windUp(), 0, 200,
                    "How many ticks its light builds up in the bearer's hand before it's let go. On a",
                    "server, players already in the world see a change to this straight away.");

            // Strength alone is given its full path, lights.<band>.<section>.strength, built from
            // the band and the ability's section.
            strength = spec.key("lights." + band + "." + ability.section() + ".strength")
                    .number("strength", 1.0D, 0.0D, 100.0D,
                    "How strong it is, compared to the default (1). " + words.name() + ": " + words.strength());
            // Closes this ability's section, whichever of the two pushes opened it.
            spec.pop();
        }
    }

    /**
     * Lights come in the order of bands, and only bands that pass offered get settings; the rest
     * have no Light, and every accessor falls back to a default for them.
     */
    PowerSettings(Spec spec, BooleanSupplier loaded, List<String> bands, Predicate<String> offered) {
        super(loaded);

        // Closed before "lights" opens so the global switches and the shoulder lasers stay under
        // "powers".
        spec.push("powers", "The lights' own powers, and what each light does while lit.");

        powers = spec.flag("enabled", true,
                "If true, each light's own powers work on the power key (see each light's section). If false, none of them do.");
        passives = spec.flag("passives", true,
                "If true, each light's passive effect works the whole time it's lit. The closer to death a red bearer is, the",
                "harder they hit. A blue one heals slowly. A green one's constructs cost less. And so on. If false, none of them do.");
        ultimates = spec.flag("ultimates", true,
                "If true, the lights' ultimates (the last and strongest of a light's powers) work on the power key,",
                "each one as its own settings say. If false, none of them do, and none show up on the power menu.");
        // Built while "powers" is still open, so its entries nest under it.
        shoulderLaser = new ShoulderLaserSettings(spec, loaded);

        spec.pop();
        spec.push("lights", "Each light of the spectrum on its own.");
        // A band that is listed twice keeps only the last Light in the map.
        for (String band : bands) {
            if (offered.test(band)) {
                lights.put(band, new Light(spec, band));
            }
        }
        spec.pop();
    }

    /** The lights with settings of their own, in order. */
    public List<String> lights() {
        // An unmodifiable copy, so callers can't add or remove lights through it.
        return List.copyOf(lights.keySet());
    }

    /** {@code lights.<emotion>.enabled}. True for a light without settings of its own. */
    public boolean enabled(String band) {
        Light light = lights.get(band);
        // A light without settings counts as enabled.
        return light == null || on(light.enabled);
    }

    /** {@code lights.<emotion>.capacity}. */
    public float capacity(String band) {
        Light light = lights.get(band);
        // A light without settings holds the same charge as ring.capacity, a factor of 1.
        return light == null ? 1.0F : (float) num(light.capacity);
    }

    /** {@code lights.<emotion>.constructCost}. */
    public float constructCost(String band) {
        Light light = lights.get(band);
        // Uses the same default table as the spec, so a green light without settings still builds
        // a quarter cheaper.
        return light == null ? DEFAULT_CONSTRUCT_COST.getOrDefault(band, 1.0D).floatValue()
                : (float) num(light.constructCost);
    }

    /** {@code lights.<emotion>.mostRings}. Zero means no limit of its own. */
    public int mostRings(String band) {
        Light light = lights.get(band);
        // 0 here means the light has no limit of its own.
        return light == null ? 0 : whole(light.mostRings);
    }

    /** {@code lights.<emotion>.callBar}. */
    public float callBar(String band) {
        Light light = lights.get(band);
        // Uses the same default table as the spec, so a white light without settings still needs
        // 1.5 times calling.ringAt.
        return light == null ? DEFAULT_CALL_BAR.getOrDefault(band, 1.0D).floatValue()
                : (float) num(light.callBar);
    }

    /** {@code powers.passives} gates the whole layer; each light keeps its own switch within it. */
    public boolean passive(String band) {
        Light light = lights.get(band);
        // The global switch always wins; a light without settings follows it alone.
        return on(passives) && (light == null || on(light.passive));
    }

    /** {@code powers.ultimates}. */
    public boolean ultimates() {
        return on(ultimates);
    }

    /** The shoulder lasers' settings. */
    public ShoulderLaserSettings shoulderLaser() {
        return shoulderLaser;
    }

    /** The settings of one ability, or {@code null} when its light has none. */
    private @Nullable Act act(Ability ability) {
        Light light = lights.get(ability.light());
        // Null both when the light has no settings and when its settings hold no entry for this
        // ability id.
        return light != null ? light.abilities.get(ability.id()) : null;
    }

    /**
     * Whether an ability works: powers are on, the ability itself is on, and for an ultimate,
     * ultimates are on too.
     */
    public boolean isPowerEnabled(Ability ability) {
        Act act = act(ability);
        // An ability without settings is gated only by the global switches.
        return on(powers)
                && (act == null || on(act.enabled))
                && (!ability.ultimate() || on(ultimates));
    }

    /** An ability's cost, cooldown and wind-up, or its defaults when it has no settings. */
    public LightPowers.Power powerOf(Ability ability) {
        Act act = act(ability);
        // Builds a fresh Power from the live settings each call, so later edits to the file are
        // picked up.
        return act == null ? ability.base()
                : new LightPowers.Power((float) num(act.cost), whole(act.cooldown), whole(act.windUp));
    }

    /** An ability's wind-up, in ticks. */
    public int windUp(Ability ability) {
        Act act = act(ability);
        // Same fallback as powerOf, read without building a Power.
        return act == null ? ability.base().windUp() : whole(act.windUp);
    }

    /** An ability's strength. */
    public float strength(Ability ability) {
        Act act = act(ability);
        // A light without settings runs the ability at the default strength, 1.
        return act == null ? 1.0F : (float) num(act.strength);
    }

    /**
     * Whether a light's first power works. A light without any ability answers with
     * {@code powers.enabled} alone.
     */
    public boolean power(String band) {
        // A light without any ability still honours powers.enabled, so turning powers off reports
        // false for it too.
        Ability first = Abilities.first(band);
        return first != null ? isPowerEnabled(first) : on(powers);
    }

    /** The cost, cooldown and wind-up of a light's first power, or {@code null} for a light with none. */
    public @Nullable LightPowers.Power powerOf(String band) {
        Ability first = Abilities.first(band);
        return first != null ? powerOf(first) : null;
    }

    /** The wind-up of a light's first power. {@code 0} for a light with none. */
    public int windUp(String band) {
        Ability first = Abilities.first(band);
        return first != null ? windUp(first) : 0;
    }

    /** The strength of a light's first power. {@code 1} for a light with none. */
    public float strength(String band) {
        Ability first = Abilities.first(band);
        return first != null ? strength(first) : 1.0F;
    }

}
