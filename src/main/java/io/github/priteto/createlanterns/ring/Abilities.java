/*
 * Holds a fixed table of every wheel power and indexes it two ways when the class loads. The
 * static block walks the table once, grouping entries by light in first-seen order and by their
 * light.id key. It throws if any entry breaks the ordering or naming rules, which makes the first
 * use of the class fail with an initializer error. The per-light lists are then frozen, and the
 * lookup methods only read these maps.
 */
package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Every power a wheel can show, grouped by light. Within a light, slots must run from 0 without
 * gaps and an ultimate, if any, must come last.
 */
public final class Abilities {

    /**
     * Entries of one light need not be adjacent, but their slots must rise by one from 0, and
     * nothing of that light may follow its ultimate. The order in which lights first appear here
     * becomes the key order of BY_LIGHT.
     */
    private static final List<Ability> ALL = List.of(
            ability("red", "plasma", 0, 12, 20, 3, "minecraft:fire_charge"),
            ability("red", "eruption", 1, 30, 300, 5, "minecraft:fire_coral"),
            ability("red", "rampage", 2, 30, 300, 4, "minecraft:blaze_rod"),
            ability("red", "napalm", 3, 30, 300, 4, "minecraft:magma_cream"),
            shoulderLaser("red", 4),
            ability("orange", "covet", 0, 15, 160, 6, "minecraft:raw_gold"),
            ability("orange", "plunder", 1, 30, 400, 4, "minecraft:golden_chestplate"),
            ability("orange", "hoard", 2, 45, 1200, 6, "minecraft:chest"),
            ability("orange", "grasp", 3, 25, 200, 3, "create:extendo_grip"),
            shoulderLaser("orange", 4),
            ability("yellow", "terror", 0, 50, 600, 7, "minecraft:goat_horn"),
            ability("yellow", "cage", 1, 35, 400, 5, "create:brass_bars"),
            ability("yellow", "spikes", 2, 35, 300, 5, "minecraft:pointed_dripstone"),
            ability("yellow", "torment", 3, 30, 300, 4, "minecraft:blaze_powder"),
            shoulderLaser("yellow", 4),
            ability("green", "resolve", 0, 40, 1200, 6, "minecraft:turtle_helmet"),
            ability("green", "fist", 1, 25, 100, 4, "minecraft:wind_charge"),
            ability("green", "aegis", 2, 45, 900, 6, "minecraft:shield"),
            ability("green", "hammer", 3, 35, 300, 5, "minecraft:mace"),
            shoulderLaser("green", 4),
            ability("blue", "hope", 0, 45, 600, 6, "minecraft:heart_of_the_sea"),
            ability("blue", "sanctuary", 1, 40, 900, 6, "minecraft:beacon"),
            ability("blue", "ward", 2, 35, 600, 5, "minecraft:conduit"),
            ability("blue", "cleanse", 3, 30, 400, 4, "minecraft:milk_bucket"),
            shoulderLaser("blue", 4),
            ability("indigo", "blink", 0, 20, 80, 2, "minecraft:ender_pearl"),
            ability("indigo", "exchange", 1, 25, 200, 3, "minecraft:ender_eye"),
            ability("indigo", "rescue", 2, 30, 400, 4, "minecraft:recovery_compass"),
            ability("indigo", "solace", 3, 25, 300, 3, "minecraft:golden_apple"),
            shoulderLaser("indigo", 4),
            ability("violet", "crystal", 0, 30, 300, 4, "minecraft:amethyst_shard"),
            ability("violet", "enthrall", 1, 40, 900, 5, "minecraft:lead"),
            ability("violet", "devotion", 2, 40, 900, 5, "minecraft:rose_bush"),
            ability("violet", "embrace", 3, 35, 600, 5, "minecraft:pink_petals"),
            shoulderLaser("violet", 4),
            ability("ultraviolet", "vanish", 0, 30, 600, 4, "minecraft:phantom_membrane"),
            ability("ultraviolet", "expose", 1, 30, 400, 4, "minecraft:spyglass"),
            ability("ultraviolet", "shroud", 2, 40, 900, 5, "minecraft:ink_sac"),
            ability("ultraviolet", "guilt", 3, 35, 600, 5, "minecraft:fermented_spider_eye"),
            shoulderLaser("ultraviolet", 4),
            ability("gold", "rapture", 0, 40, 900, 6, "minecraft:rabbit_foot"),
            ability("gold", "starburst", 1, 30, 240, 5, "minecraft:firework_star"),
            ability("gold", "jubilee", 2, 40, 600, 5, "minecraft:nether_star"),
            ability("gold", "skyrocket", 3, 20, 200, 3, "minecraft:firework_rocket"),
            shoulderLaser("gold", 4),
            ability("black", "drain", 0, 20, 60, 4, "minecraft:wither_rose"),
            ability("black", "rise", 1, 50, 1200, 6, "minecraft:zombie_head"),
            ability("black", "reap", 2, 45, 600, 5, "minecraft:netherite_hoe"),
            ability("black", "harvest", 3, 40, 600, 5, "minecraft:soul_lantern"),
            shoulderLaser("black", 4),
            ultimate("black", "night", 5, 400, 6000, 40, "minecraft:wither_skeleton_skull"),
            ability("white", "life", 0, 60, 900, 8, "minecraft:glistering_melon_slice"),
            ability("white", "purge", 1, 30, 160, 4, "minecraft:end_rod"),
            ability("white", "bloom", 2, 40, 1200, 6, "create:tree_fertilizer"),
            ability("white", "radiance", 3, 40, 600, 5, "create:refined_radiance"),
            shoulderLaser("white", 4),
            ultimate("white", "day", 5, 400, 6000, 40, "minecraft:sunflower"),
            ability("xbox", "achievement", 0, 30, 600, 4, "minecraft:experience_bottle"),
            ability("xbox", "quick_resume", 1, 25, 300, 2, "minecraft:clock"),
            ability("xbox", "party_up", 2, 30, 600, 4, "minecraft:player_head"),
            shoulderLaser("xbox", 3),
            ultimate("xbox", "red_ring_of_death", 4, 400, 6000, 40, "minecraft:redstone_torch"),
            ability("playstation", "rest_mode", 0, 30, 600, 4, "minecraft:orange_bed"),
            ability("playstation", "haptics", 1, 25, 200, 3, "create:linked_controller"),
            ability("playstation", "trophy", 2, 30, 600, 4, "minecraft:totem_of_undying"),
            shoulderLaser("playstation", 3),
            ultimate("playstation", "face_buttons", 4, 400, 6000, 40, "minecraft:stone_button"),
            ability("steam", "steam_cloud", 0, 30, 600, 4, "aeronautics:steam_vent"),
            ability("steam", "refund", 1, 25, 400, 2, "minecraft:emerald"),
            ability("steam", "early_access", 2, 60, 1800, 4, "minecraft:scaffolding"),
            shoulderLaser("steam", 3),
            ultimate("steam", "summer_sale", 4, 400, 6000, 40, "minecraft:name_tag"),
            ability("whatsapp", "blue_ticks", 0, 30, 400, 3, "minecraft:glow_ink_sac"),
            ability("whatsapp", "voice_call", 1, 25, 400, 3, "minecraft:bell"),
            ability("whatsapp", "status", 2, 30, 600, 4, "minecraft:feather"),
            shoulderLaser("whatsapp", 3),
            ultimate("whatsapp", "delete_for_everyone", 4, 400, 6000, 40, "minecraft:barrier"),
            ability("miku", "leek_spin", 0, 25, 200, 3, "minecraft:sugar_cane"),
            ability("miku", "thank_you", 1, 30, 600, 4, "minecraft:cake"),
            ability("miku", "miku_beam", 2, 30, 300, 4, "minecraft:prismarine_crystals"),
            shoulderLaser("miku", 3),
            ultimate("miku", "world_is_mine", 4, 400, 6000, 40, "minecraft:golden_helmet")
    );

    /**
     * Maps a light name to its powers in slot order, with keys kept in the order lights first
     * appear in ALL.
     */
    private static final Map<String, List<Ability>> BY_LIGHT = new LinkedHashMap<>();
    /**
     * Keyed by the same light.id string that Ability.key() builds.
     */
    private static final Map<String, Ability> BY_KEY = new LinkedHashMap<>();

    static {
        for (Ability a : ALL) {
            var list = BY_LIGHT.computeIfAbsent(a.light(), l -> new ArrayList<>());
            // The slot must equal the number of entries the light already has. For example, red's
            // shoulder laser at 4 follows four entries at slots 0 to 3, while the xbox one sits at
            // 3 after three entries. The second test stops anything from coming after an ultimate:
            // another black entry after night would find night last and throw even with slot 6.
            if (a.slot() != list.size() || (!list.isEmpty() && list.getLast().ultimate()))
                throw new IllegalStateException(a.key() + " is out of order for its light");
            // use is refused because Ability.useKey appends .use to nameKey. A non-first power
            // with the id use would therefore get the same name key as the first power's use key,
            // e.g. power.createlanterns.red.use. lit is refused as well. put returns the earlier
            // entry for a repeated key, which triggers the throw. shoulder_laser repeats as an id,
            // but its keys differ by light, so it passes.
            if (a.id().equals("use") || a.id().equals("lit") || BY_KEY.put(a.key(), a) != null)
                throw new IllegalStateException(a.key() + " uses a name that is already taken");
            // An entry is appended only after both checks pass, so list.size() stays equal to the
            // count of accepted entries for the next slot test.
            list.add(a);
        }
        // Runs after the loop because the loop still appends to the mutable lists. It swaps each
        // one for an unmodifiable copy, so callers of of() cannot change a wheel.
        BY_LIGHT.replaceAll((light, list) -> List.copyOf(list));
    }

    private Abilities() {}

    /**
     * Builds an ordinary power that is not an ultimate, passing plasma, cooldown and windUp
     * unchanged into the base Power in that order.
     */
    private static Ability ability(String light, String id, int slot, float plasma, int cooldown,
                                    int windUp, String icon) {
        return new Ability(light, id, slot, false, new LightPowers.Power(plasma, cooldown, windUp), icon);
    }

    private static Ability shoulderLaser(String light, int slot) {
        // Every light's shoulder laser has the same id, cost, cooldown, wind-up and icon; only the
        // light and slot differ. Its slot must still fit that light's rising order.
        return ability(light, "shoulder_laser", slot, 20f, 40, 4, "createlanterns:laser_rifle");
    }

    private static Ability ultimate(String light, String id, int slot, float plasma, int cooldown,
                                     int windUp, String icon) {
        // Same as ability but flagged as an ultimate, which the static block then requires to be
        // the last entry of its light.
        return new Ability(light, id, slot, true, new LightPowers.Power(plasma, cooldown, windUp), icon);
    }

    public static List<Ability> all() {
        // ALL comes from List.of, so the returned list cannot be modified.
        return ALL;
    }

    /** A light's powers in wheel order, empty for an unknown light. */
    public static List<Ability> of(String light) {
        return BY_LIGHT.getOrDefault(light, List.of());
    }

    public static List<Ability> of(Spectrum spectrum) {
        // Matches only when spectrum.name() returns exactly a light string used in ALL, such as
        // red. Any other string yields an empty list.
        return of(spectrum.name());
    }

    @Nullable
    public static Ability get(String key) {
        // Returns null for a key that is not in the table.
        return BY_KEY.get(key);
    }

    @Nullable
    public static Ability find(String light, String id) {
        // Builds the same light.id form as Ability.key(), so find("red", "plasma") and
        // get("red.plasma") return the same entry.
        return BY_KEY.get(light + "." + id);
    }

    @Nullable
    public static Ability first(String light) {
        var list = of(light);
        // Returns null only for an unknown light. When a list exists, its first entry is the slot
        // 0 power, as the static block checks.
        return list.isEmpty() ? null : list.getFirst();
    }

    /** The ids of the given abilities, in order. */
    public static List<String> ids(List<Ability> list) {
        // Keeps the given order, and the stream's toList returns an unmodifiable list.
        return list.stream().map(Ability::id).toList();
    }
}
