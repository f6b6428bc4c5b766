/*
 * Defines the seven homeworlds as fixed constants and chooses which of them appear and in what
 * order. Each world carries a list of ground bands built by the sea and land helpers. Each list's
 * edges rise and end at 1.01. kept filters ALL by whether space is available and by the chosen
 * lights. ring then puts that result into RING_ORDER. The no-argument kept reads both inputs from
 * Edition.
 */
package io.github.priteto.createlanterns.client.title;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Homeworlds' worlds as the ring is drawn. A world is light-gated: it falls
 * out of the ring unless its light is among those the player has chosen for
 * their edition. Oa is green; every world's ground is vanilla-style sprites
 * laid over generated relief.
 */
public final class Homeworlds {

    /** Oa's radius. */
    public static final int OA_RADIUS = 900_000;

    /** An untinted sprite's tint. */
    public static final int WHITE = 0xFFFFFF;

    /** Vanilla's still water, for the seas. */
    public static final ResourceLocation WATER =
            ResourceLocation.withDefaultNamespace("block/water_still");

    /**
     * The class only holds static constants and helpers, so it is never instantiated.
     */
    private Homeworlds() {
    }

    /**
     * Oa's plains sprite is resolved through CreateLanterns.id, in the mod's own namespace; every
     * other ground sprite here goes through block() into the vanilla namespace.
     */
    public static final Homeworld OA = new Homeworld("oa", "green", OA_RADIUS, 0x3DFF74, 0x22C255, false,
            25f, 12f, 240f, 11,
            List.of(
                    sea("emerald sea", 0.36, 0x3DFF74, 0x188070),
                    land("verdant plains", 0.58, CreateLanterns.id("block/oa_grass_block_top"), WHITE, 0x4AAC60),
                    land("mossy vales", 0.72, block("moss_block"), WHITE, 0x2E8446),
                    land("guardian highlands", 0.86, block("andesite"), WHITE, 0xB0BEAC),
                    land("spire fields", 1.01, block("calcite"), WHITE, 0xD6DECE)));

    /**
     * Vanilla's grass_block_top texture is greyscale, so the grass bands on Korugar, Odym, Zamaron
     * and Okaara pass a coloured tint rather than WHITE.
     */
    public static final Homeworld KORUGAR = new Homeworld("korugar", "yellow", 700_000, 0xFFD52E, 0xFFD52E, false,
            22f, -15f, 70f, 23,
            List.of(
                    sea("murk", 0.30, 0xFFD52E, 0x28341E),
                    land("dread plains", 0.62, block("grass_block_top"), 0x8E8B3A, 0x807634),
                    land("fear bogs", 0.80, block("mud"), WHITE, 0x525C28),
                    land("blackstone crags", 1.01, block("blackstone"), WHITE, 0x34302C)));

    public static final Homeworld YSMAULT = new Homeworld("ysmault", "red", 600_000, 0xFF3A2E, 0xFF3A2E, false,
            28f, 20f, 55f, 31,
            List.of(
                    sea("rage sea", 0.32, 0xFF3A2E, 0xC81418),
                    land("rage wastes", 0.60, block("red_sand"), WHITE, 0x96221A),
                    land("crimson scar", 0.78, block("crimson_nylium"), WHITE, 0xB0161E),
                    land("bleeding peaks", 1.01, block("netherrack"), WHITE, 0x6E2824)));

    public static final Homeworld ODYM = new Homeworld("odym", "blue", 700_000, 0x3D9BFF, 0x3D9BFF, false,
            20f, -8f, 90f, 41,
            List.of(
                    sea("lakes of light", 0.34, 0x3D9BFF, 0x2460DC),
                    land("hope meadows", 0.60, block("grass_block_top"), 0x4AA3DA, 0x56A0DC),
                    land("azure woods", 0.80, block("grass_block_top"), 0x3A8ED2, 0x2C68BA),
                    land("serene heights", 1.01, block("snow"), WHITE, 0xAAC8E6)));

    public static final Homeworld ZAMARON = new Homeworld("zamaron", "violet", 650_000, 0xDA4DFF, 0xDA4DFF, false,
            24f, 14f, 80f, 53,
            List.of(
                    sea("amethyst sea", 0.32, 0xDA4DFF, 0x8246B4),
                    land("violet meadows", 0.55, block("grass_block_top"), 0xC47CE0, 0xC47CE0),
                    land("sapphire groves", 0.70, block("pink_concrete_powder"), WHITE, 0xEC96C8),
                    land("crystal fields", 0.85, block("amethyst_block"), WHITE, 0x965AD2),
                    land("pearl cliffs", 1.01, block("calcite"), WHITE, 0xECE6F0)));

    public static final Homeworld OKAARA = new Homeworld("okaara", "orange", 600_000, 0xFF8A1E, 0xFF8A1E, false,
            26f, -18f, 65f, 67,
            List.of(
                    sea("copper shallows", 0.28, 0xFF8A1E, 0xE6781E),
                    land("amber dunes", 0.55, block("red_sand"), WHITE, 0xDC823C),
                    land("gilded steppe", 0.75, block("grass_block_top"), 0xC8A040, 0xC4A046),
                    land("hoard mesas", 1.01, block("red_sandstone_top"), WHITE, 0xC86028)));

    /**
     * Ryut is the only world whose ground list has no sea band; its lowest band is land from the
     * start.
     */
    public static final Homeworld RYUT = new Homeworld("ryut", "black", 500_000, 0x1E1B24, 0x9A92AA, true,
            30f, 10f, 110f, 79,
            List.of(
                    land("grave basins", 0.25, block("deepslate_top"), WHITE, 0x1E1C22),
                    land("ashen barrens", 0.55, block("tuff"), WHITE, 0x46444A),
                    land("soul fields", 0.78, block("soul_sand"), WHITE, 0x544034),
                    land("sculk wastes", 1.01, block("sculk"), WHITE, 0x0C2834)));

    /** Every homeworld, Oa first. */
    public static final List<Homeworld> ALL = List.of(OA, KORUGAR, YSMAULT, ODYM, ZAMARON, OKAARA, RYUT);

    /** The order the ring is laid out in, Odym to Ryut. */
    public static final List<Homeworld> RING_ORDER =
            List.of(ODYM, ZAMARON, KORUGAR, OKAARA, YSMAULT, RYUT);

    /**
     * The worlds you can actually reach: none without space, otherwise every
     * world whose light has been chosen.
     */
    public static List<Homeworld> kept(boolean spaceAvailable, List<String> chosenLights) {
        // A new list is built on each call, so callers may change the result without touching ALL.
        List<Homeworld> out = new ArrayList<>();
        // Without space the result is empty, whatever lights are chosen.
        if (!spaceAvailable) {
            return out; // none
        }
        // Walking ALL rather than chosenLights keeps Oa-first order and adds each world at most
        // once. For example, lights ["red", "green", "red"] give [OA, YSMAULT].
        for (Homeworld world : ALL) {
            // Matching uses String equality through contains, so a light absent from every world
            // is simply ignored.
            if (chosenLights.contains(world.light())) {
                out.add(world);
            }
        }
        return out;
    }

    /** Convenience for the menu, which reads the edition itself. */
    public static List<Homeworld> kept() {
        // Edition is read again on every call, so a change of edition shows the next time this is
        // called.
        return kept(Edition.space(), Edition.lights());
    }

    /** {@code kept}, reordered to the ring's layout. */
    public static List<Homeworld> ring(List<Homeworld> kept) {
        List<Homeworld> out = new ArrayList<>();
        // The output follows RING_ORDER, not the order of kept, and a duplicate in kept still
        // yields one entry. OA is not in RING_ORDER, so it never appears here. For example, kept
        // [OA, KORUGAR, ODYM] gives [ODYM, KORUGAR].
        for (Homeworld world : RING_ORDER) {
            if (kept.contains(world)) {
                out.add(world);
            }
        }
        return out;
    }

    private static ResourceLocation block(String path) {
        // The path gets a "block/" prefix in the vanilla namespace. For example, block("andesite")
        // gives minecraft:block/andesite.
        return ResourceLocation.withDefaultNamespace("block/" + path);
    }

    private static Homeworld.Ground sea(String name, double edge, int tint, int colour) {
        // Every sea band uses vanilla still water as its sprite and passes true as the last flag.
        // Only tint and colour vary between seas.
        return new Homeworld.Ground(name, edge, WATER, tint, colour, true);
    }

    private static Homeworld.Ground land(String name, double edge, ResourceLocation sprite, int tint, int colour) {
        // Land bands take their sprite from the caller and always pass false for the last flag,
        // which is what separates them from sea().
        return new Homeworld.Ground(name, edge, sprite, tint, colour, false);
    }
}
