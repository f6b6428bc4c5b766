/*
 * Declares three config sections, pvp, griefing and dimensions, and answers the checks built on
 * them. The pvp entries are plain switches read through on. mayChangeBlocks combines the two
 * griefing switches with the level's mobGriefing game rule. The three dimension checks each pass a
 * configured id list and its own IdList to names, which reports whether the dimension is listed,
 * and then negate the result. The constructor closes each section before opening the next, so the
 * three sit side by side rather than nested.
 */
package io.github.priteto.createlanterns.config;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The {@code pvp}, {@code griefing} and {@code dimensions} sections. */
public final class WorldSettings extends Settings {

    /** Where the pvp switches apply. */
    private static final String PVP_SCOPE = "where the server lets players hurt each other at all (its pvp setting, and teams)";

    /**
     * Each pvp switch defaults to true, so other players can be affected until a server turns one
     * off.
     */
    private final ModConfigSpec.BooleanValue pvpPowers;
    private final ModConfigSpec.BooleanValue pvpGrip;
    private final ModConfigSpec.BooleanValue pvpConstructs;
    private final ModConfigSpec.BooleanValue pvpFlight;

    /**
     * worldChanges is the master switch for block changes. followMobGriefing, which defaults to
     * false, can only narrow it further.
     */
    private final ModConfigSpec.BooleanValue worldChanges;
    private final ModConfigSpec.BooleanValue followMobGriefing;

    /**
     * The raw id lists from the config. Each defaults to empty, which leaves every dimension
     * allowed.
     */
    private final ModConfigSpec.ConfigValue<List<? extends String>> noRings;
    private final ModConfigSpec.ConfigValue<List<? extends String>> noFlight;
    private final ModConfigSpec.ConfigValue<List<? extends String>> noConstructs;

    /**
     * One IdList per dimension list, each passed to names together with its matching config value.
     * They are built with null and never replaced.
     */
    private final IdList<Level> ringsOff = new IdList<>(null);
    private final IdList<Level> flightOff = new IdList<>(null);
    private final IdList<Level> constructsOff = new IdList<>(null);

    WorldSettings(Spec spec, BooleanSupplier loaded) {
        super(loaded);

        spec.push("pvp", "What a ring can do to other players. Each switch only applies where the server lets players hurt"
                + " each other at all (its pvp setting, and teams).");

        pvpPowers = spec.flag("powers", true,
                "If true, the lights' powers can hurt and hinder other players: a plasma bolt, drain, fear",
                "shaking their hard light. If false, powers don't affect players.");
        pvpGrip = spec.flag("grip", true,
                "If true, a ring can grab another player, and what it holds or throws can hurt them. If false,",
                "it can't do either (and drops any player it's holding now).");
        pvpConstructs = spec.flag("constructs", true,
                "If true, a bearer's constructs can hurt other players by running into them and burning them in",
                "their fires. If false, someone else's hard light never hurts a player.");
        pvpFlight = spec.flag("flight", true,
                "If true, a crash's blast hurts other players nearby, and a hero landing throws them back. If",
                "false, neither one affects other players.");

        // Each section is popped before the next push, which keeps pvp, griefing and dimensions at
        // the same level.
        spec.pop();
        spec.push("griefing", "What the mod can do to the world's blocks.");

        worldChanges = spec.flag("worldChanges", true,
                "If true, the mod changes the world's blocks where its story needs to. That's crash craters and",
                "(in an edition with them) the wrecks of ships that come down. If false, it doesn't change anything. No crater gets dug and no",
                "ship comes down.");
        followMobGriefing = spec.flag("followMobGriefing", false,
                "If true, the mod only changes the world's blocks (craters, wrecks, a laser's",
                "melting) while the game rule mobGriefing is on. If false, it ignores the rule, same as it always has.");

        spec.pop();
        spec.push("dimensions", "Dimensions where rings, flight and constructs don't work. Each entry's an id",
                "(minecraft:the_nether), or every dimension of a mod (twilightforest:*).");

        // All three lists are defined the same way, with an empty default and the same validator,
        // IdList.validator(false).
        noRings = spec.ids("noRings", List.of(),
                "minecraft:the_end", IdList.validator(false),
                "Dimensions where rings can't light up. A lit one goes dark there (so nothing else about it works there either).");
        noFlight = spec.ids("noFlight", List.of(),
                "minecraft:the_end", IdList.validator(false),
                "Dimensions where rings can't fly. Anyone flying there drops.");
        noConstructs = spec.ids("noConstructs", List.of(),
                "minecraft:the_end", IdList.validator(false),
                "Dimensions where constructs can't be designed, copied or summoned. Any that are out there disappear.");

        spec.pop();
    }

    public boolean pvpPowers() { return on(pvpPowers); }
    public boolean pvpGrip() { return on(pvpGrip); }
    public boolean pvpConstructs() { return on(pvpConstructs); }
    public boolean pvpFlight() { return on(pvpFlight); }

    /**
     * Whether the mod may change this level's blocks. {@code worldChanges} is the plain on/off, and
     * {@code followMobGriefing} makes it stand down while {@code mobGriefing} is off.
     */
    public boolean mayChangeBlocks(ServerLevel level) {
        // Short-circuits: with worldChanges off the game rule is never read, and with
        // followMobGriefing off the rule is ignored. Example: worldChanges on, followMobGriefing
        // on and mobGriefing off gives true && (false || false) = false.
        return on(worldChanges)
                && (!on(followMobGriefing) || level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING));
    }

    /** Whether rings light up in this dimension. */
    public boolean ringsWork(ResourceKey<Level> dimension) {
        // names is true when the dimension is listed, so the result is inverted: a listed
        // dimension turns rings off there.
        return !names(noRings, ringsOff, dimension);
    }

    /** Whether rings can fly in this dimension. */
    public boolean flightWorks(ResourceKey<Level> dimension) {
        return !names(noFlight, flightOff, dimension);
    }

    /** Whether constructs can be made in this dimension. */
    public boolean constructsWork(ResourceKey<Level> dimension) {
        // Same inversion as ringsWork, against the noConstructs list.
        return !names(noConstructs, constructsOff, dimension);
    }

    /** Whether the configured list names this dimension; tag entries never match. */
    private boolean names(ModConfigSpec.ConfigValue<List<? extends String>> value,
                          IdList<Level> read, ResourceKey<Level> dimension) {
        // An empty list returns false at once without calling matches, so with the defaults every
        // dimension passes. Otherwise matches gets the dimension's location, for example
        // minecraft:the_nether, and a predicate that rejects every tag.
        List<? extends String> list = list(value);
        return !list.isEmpty() && read.matches(list, dimension.location(), tag -> false);
    }
}
