package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.registry.GLFluids;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Which foundry scenes each item can show, and the per-band lookups those scenes use.
 */
public final class FoundryScenes {
    private FoundryScenes() {
    }

    /**
     * A scene. Scenes with {@code eachLight} are shown once per band.
     */
    public enum Scene {
        GREAT_FOUNDRY(true), LANTERN(true), FOUNDRY(false), RING_BAND(false);

        /**
         * For example, GREAT_FOUNDRY gives "great_foundry".
         */
        public final String key = name().toLowerCase(Locale.ROOT);
        public final boolean eachLight;
        Scene(boolean eachLight) {
            this.eachLight = eachLight;
        }

    }

    /**
     * One appearance of a scene, with the band it shows if any.
     */
    public record Shown(Scene scene, @Nullable Spectrum light) {
        /**
         * The scene key, keyed by the band for per-light scenes.
         */
        public String id() {
            // Only per-light scenes are keyed by band. A FOUNDRY entry that carries a band still
            // gets the plain "foundry" id.
            return scene.eachLight && light != null ? light.key(scene.key) : scene.key;
        }

        /** Whose light a handler should read, or {@code null} when none applies. */
        public @Nullable Spectrum light() {
            return light;
        }
    }

    /**
     * Every catalogued item, and the scenes shown for it, in order.
     */
    public static Map<Item, List<Shown>> all() {
        // Insertion order is kept: each offered band in registry order, then the band-independent
        // parts, then the frame.
        Map<Item, List<Shown>> out = new LinkedHashMap<>();
        for (DeferredHolder<Spectrum, Spectrum> holder : GLRegistries.BANDS) {
            Spectrum light = holder.get();
            // Bands this edition does not offer, and creative-only bands, get no entries.
            if (!Edition.offers(light) || GLRegistries.creativeOnly(light)) {
                continue;
            }
            // The ring and the lantern each list their own scene first. RING_BAND carries no band,
            // so it shares one id across all items.
            out.put(ring(light), List.of(
                new Shown(Scene.GREAT_FOUNDRY, light),
                new Shown(Scene.LANTERN, light),
                new Shown(Scene.RING_BAND, null),
                new Shown(Scene.FOUNDRY, light)));
            out.put(lantern(light), List.of(
                new Shown(Scene.LANTERN, light),
                new Shown(Scene.FOUNDRY, light),
                new Shown(Scene.RING_BAND, null),
                new Shown(Scene.GREAT_FOUNDRY, light)));
        }
        // band-independent parts show the example band
        Spectrum reference = example();
        for (DeferredHolder<Item, ? extends Item> mat : List.of(GLItems.RING_BLANK, GLItems.INCOMPLETE_RING_BAND, GLItems.RING_BAND)) {
            out.put(mat.get(), List.of(
                new Shown(Scene.RING_BAND, null),
                new Shown(Scene.GREAT_FOUNDRY, reference),
                new Shown(Scene.FOUNDRY, reference)));
        }
        out.put(GLItems.LANTERN_FRAME.get(), List.of(
            new Shown(Scene.LANTERN, reference),
            new Shown(Scene.FOUNDRY, reference),
            new Shown(Scene.RING_BAND, null),
            new Shown(Scene.GREAT_FOUNDRY, reference)));
        return out;
    }

    /** The scenes for an item — empty for anything unknown. */
    public static List<Shown> of(Item item) {
        // The full map is rebuilt on every call.
        return all().getOrDefault(item, List.of());
    }

    /**
     * The band shown where no particular band applies: green, or the first band the
     * edition offers when it does not offer green.
     */
    public static Spectrum example() {
        if (Edition.offers(GLRegistries.GREEN.get())) {
            return GLRegistries.GREEN.get();
        }
        // Otherwise the first offered band in registry order is used. If none is offered, green is
        // returned anyway.
        return GLRegistries.BANDS.stream().map(DeferredHolder::get)
            .filter(Edition::offers).findFirst().orElse(GLRegistries.GREEN.get());
    }

    /** The ring of a band. */
    public static Item ring(Spectrum light) {
        return Calling.ring(light);
    }

    /** The lantern (battery) of a band. */
    public static Item lantern(Spectrum light) {
        return Calling.battery(light);
    }

    /** The band's liquid light. */
    public static GLFluids.Liquid liquid(Spectrum light) {
        return GLFluids.liquidLight(light);
    }

    /**
     * The key block of each band, keyed by {@link Spectrum#name()}.
     */
    private static final Map<String, Item> KEY_BLOCKS = Map.ofEntries(
        Map.entry("red", Items.REDSTONE_BLOCK),
        Map.entry("orange", Items.COPPER_BLOCK),
        Map.entry("yellow", Items.GLOWSTONE),
        Map.entry("green", Items.EMERALD_BLOCK),
        Map.entry("blue", Items.LAPIS_BLOCK),
        Map.entry("indigo", Items.CRYING_OBSIDIAN),
        Map.entry("violet", Items.AMETHYST_BLOCK),
        Map.entry("ultraviolet", Items.PURPUR_BLOCK),
        Map.entry("gold", Items.GOLD_BLOCK),
        Map.entry("black", Items.SCULK_CATALYST),
        Map.entry("white", Items.SEA_LANTERN)
    );

    /** A band's key block, or air when it has none. */
    public static Item keyBlock(Spectrum light) {
        // Lookup is by the name string. Any band missing from KEY_BLOCKS yields air, whose
        // description then ends up in names().
        return KEY_BLOCKS.getOrDefault(light.name(), Items.AIR);
    }

    /**
     * The band's names, in order: ring, battery, liquid light, colour name, key block.
     */
    public static List<Component> names(Spectrum light) {
        // Callers depend on this order: ring, battery, liquid light, colour name, key block.
        return List.of(
            ring(light).getDescription(),
            lantern(light).getDescription(),
            liquid(light).type().get().getDescription(),
            light.colour(),
            keyBlock(light).getDescription());
    }
}
