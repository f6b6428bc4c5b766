package io.github.priteto.createlanterns.config;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The grip an attuned ring projects: its reach, what it can lift, how fast
 * it hurls it, what all that costs, and how hard a thing it moves hits.
 *
 * <p>This also holds whether a ring can grab anything at all (see
 * {@link #enabled()}), and a list of entity types it never can (see
 * {@link #blocks}), on top of the tag {@code createlanterns:ring_cannot_hold}.
 *
 * <p>Each of the three {@link Kind}s gets three switches of its own: grab
 * it at all, hurl it once grabbed, or pin it in mid-air. Separate from
 * those: whether a ring can pin a held thing at all (see
 * {@link #pinning()}), and whether it can catch projectiles (see
 * {@link #catchProjectiles()}).
 */
public final class GripSettings extends Settings {

    /** The sorts of living thing a ring's switches are set for. */
    public enum Kind {
        /** Everything the game counts as hostile, by type. */
        HOSTILE_MOBS("hostileMobs", "hostile mobs",
                "What a ring can do with hostile mobs. That's monsters, slimes, ghasts and every other mob the game counts as",
                "an enemy, by type, whatever mood it's in (an enderman's hostile, a wolf's passive). Each one only applies where the switches",
                "above allow it at all."),

        /** Animals, villagers and everything else that isn't hostile. */
        PASSIVE_MOBS("passiveMobs", "passive mobs",
                "What a ring can do with passive mobs. That's animals, villagers, golems, fish and every other mob that",
                "isn't hostile. Each one only applies where the switches above allow it at all."),

        /** Other players, where pvp allows it (see {@code pvp.grip}). */
        PLAYERS("players", "other players",
                "What a ring can do with other players. Only ever where the server lets players hurt each other and",
                "pvp.grip lets a ring grab them. Each one only applies where the switches above allow it at all.");

        /** The section's name in the config. */
        private final String key;

        /** What the switches' comments call this kind. */
        private final String noun;

        /** The section's comment. */
        private final String[] about;

        /**
         * The section comment is stored as separate lines and handed to the spec as it stands when
         * the section is pushed.
         */
        Kind(String key, String noun, String... about) {
            this.key = key;
            this.noun = noun;
            this.about = about;
        }

        /**
         * This is the section's name in the config. Renaming it moves that kind's three switches
         * to a new path, and values set under the old name stop being read.
         */
        public String key() {
            return key;
        }
    }

    /** One kind's switches, from its section of the config. */
    private record Rules(ModConfigSpec.BooleanValue hold, ModConfigSpec.BooleanValue hurl,
            ModConfigSpec.BooleanValue pin) {}

    /**
     * Tags in the blocked list are read as entity-type tags. The parsed list is cached here and
     * reused until the config hands back a different list.
     */
    private final IdList<EntityType<?>> blocked = new IdList<>(Registries.ENTITY_TYPE);

    private final ModConfigSpec.BooleanValue enabled;

    private final ModConfigSpec.DoubleValue reach;
    private final ModConfigSpec.DoubleValue strength;
    private final ModConfigSpec.DoubleValue liftNewBearer;
    private final ModConfigSpec.DoubleValue liftMaster;
    private final ModConfigSpec.DoubleValue hurlSpeed;
    private final ModConfigSpec.DoubleValue cost;
    private final ModConfigSpec.DoubleValue impactDamage;
    private final ModConfigSpec.BooleanValue pinning;
    private final ModConfigSpec.BooleanValue catchProjectiles;
    private final ModConfigSpec.ConfigValue<List<? extends String>> blockedEntities;

    private final Map<Kind, Rules> rulesByKind = new EnumMap<>(Kind.class);

    /**
     * Unlike the foundry settings, nothing here depends on the edition. Every field is always
     * defined, so the getters read them with no fallback.
     */
    GripSettings(Spec spec, BooleanSupplier loaded) {
        super(loaded);
        spec.push("grip", "The ring's grip. Grabbing things with its light, then holding, hurling and pinning them.");
        enabled = spec.flag("enabled", true,
                "If true, a ring can grab things with its light: contraptions, constructs, living things and",
                "loose stuff. If false, it can't hold anything (so it can't fly a construct its bearer rides), and drops whatever it's holding now.");
        reach = spec.number("reach", 1.0, 0.1, 10.0,
                "How far away the ring can grab something, compared to the default (1 is 24 blocks for a",
                "new bearer, 64 for a master). On a server, players already in the world get a change to this straight away.");
        strength = spec.number("strength", 1.0, 0.1, 100.0,
                "How much the ring lifts easily, compared to the default (1 is liftUntried for a new",
                "bearer, liftMaster for a master). Anything heavier lags and sags, and the ring can't grab anything over two and a",
                "half times this at all. A construct its bearer's riding can weigh twice this.");
        // This is stored under the key liftUntried, which is the name the strength comment uses.
        liftNewBearer = spec.number("liftUntried", 10.0, 0.1, 1e7,
                "The mass the ring lifts easily for a new bearer (emotional strength 0), before",
                "strength. A stone block weighs 2 and a planks block weighs a half.");
        // The comment's growth rule gives a worked number. From 10 to 10000 is 1000 times over 100
        // points, about 7.2% per point. Since 2^10 is about 1000, that roughly doubles every ten
        // points.
        liftMaster = spec.number("liftMaster", 10000.0, 0.1, 1e7,
                "The mass it lifts easily for a master (100), before strength. In between it grows by the same",
                "share for each point of the bearer's emotional strength. By default that's a thousand times overall, roughly double",
                "every ten points.");
        hurlSpeed = spec.number("hurlSpeed", 1.0, 0.1, 10.0,
                "How fast the ring hurls what it lifts easily, compared to the default (1 is 16 blocks a",
                "second for a new bearer, 36 for a master). Heavier things fly slower.");
        cost = spec.number("cost", 1.0, 0.0, 100.0,
                "What grabbing, holding, hurling and pinning things cost in energy, compared to the default (1).");
        impactDamage = spec.number("impactDamage", 1.0, 0.0, 100.0,
                "How hard things the ring moves hit whatever they slam into, compared to the default (1).");
        pinning = spec.flag("pinning", true,
                "If true, the ring can pin what it's holding in place in mid-air. If false, it can't pin anything (and",
                "drops whatever it's pinning now).");
        catchProjectiles = spec.flag("catchProjectiles", true,
                "If true, the ring can catch arrows, fireballs and other projectiles in the air. If",
                "false, it can't catch any (and drops any it's holding or pinning now).");
        // The validator is given true, so tag entries are accepted. Malformed entries fail
        // validation here, and reading also skips them.
        blockedEntities = spec.ids("blockedEntities", List.of(), "minecraft:warden", IdList.validator(true),
                "Entity types no ring can grab (a ring drops one it's holding or pinning now), on top of the tag",
                "createlanterns:ring_cannot_hold (the ender dragon and the wither). Each entry's an id (minecraft:warden), a tag",
                "(#minecraft:raiders), or every one from a mod (alexsmobs:*).");

        // Each kind gets its own section holding the same three keys (hold, hurl and pin), so they
        // don't clash. The enum's order sets the sections' order in the file. Because every Kind
        // is put into the map, the lookups below never get null.
        for (Kind kind : Kind.values()) {
            spec.push(kind.key, kind.about);
            rulesByKind.put(kind, new Rules(
                    spec.flag("hold", true,
                            "If true, a ring can grab " + kind.noun + ", and whatever's carrying one (a boat, a cart). If false,",
                            "it can't, and sets down any it's holding or pinning now where they are."),
                    spec.flag("hurl", true,
                            "If true, a ring can hurl " + kind.noun + " it's holding, and they keep flying when it lets go. If false,",
                            "it can't. One it's holding stays held, and when it lets go it gets set down where it is."),
                    spec.flag("pin", true,
                            "If true, a ring can pin " + kind.noun + " in mid-air (if pinning's on at all). If false, it can't,",
                            "and drops any it's pinning now.")));
            spec.pop();
        }
        spec.pop();
    }

    /** Whether a ring may grab a thing of this kind at all. */
    public boolean mayHold(Kind kind) {
        // The map's get never returns null here, because the constructor added an entry for every
        // Kind.
        return on(rulesByKind.get(kind).hold());
    }

    /** Whether a ring may hurl (rather than just carry) a thing of this kind it grabbed. */
    public boolean mayHurl(Kind kind) {
        return on(rulesByKind.get(kind).hurl());
    }

    /** Whether a ring may pin a thing of this kind in place in mid-air. */
    public boolean mayPin(Kind kind) {
        return on(rulesByKind.get(kind).pin());
    }

    public boolean enabled() {
        return on(enabled);
    }

    public float reach() {
        return (float) num(reach);
    }

    public float strength() {
        return (float) num(strength);
    }

    public float liftNewBearer() {
        return (float) num(liftNewBearer);
    }

    public float liftMaster() {
        return (float) num(liftMaster);
    }

    public float hurlSpeed() {
        return (float) num(hurlSpeed);
    }

    public float cost() {
        return (float) num(cost);
    }

    public float impactDamage() {
        return (float) num(impactDamage);
    }

    public boolean pinning() {
        return on(pinning);
    }

    public boolean catchProjectiles() {
        return on(catchProjectiles);
    }

    /**
     * Whether the blockedEntities list names this type, by its id, its mod
     * or a tag it's in. An empty list blocks nothing.
     */
    public boolean blocks(EntityType<?> type) {
        // The raw list is read again on every call. The IdList only parses it again when it is a
        // different list, so checking on every grab stays cheap.
        List<? extends String> blocked = list(blockedEntities);
        // The local blocked is the raw config list, and this.blocked is the parser. The empty
        // check only skips raw lists with nothing in them; a list whose entries are all malformed
        // still goes on to matches, which finds nothing in it.
        return !blocked.isEmpty()
                && this.blocked.matches(blocked, BuiltInRegistries.ENTITY_TYPE.getKey(type), type::is);
    }
}
