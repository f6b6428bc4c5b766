/*
 * Declares the mod's items as static DeferredItem holders queued on one DeferredRegister.Items,
 * together with lists that group the holders by kind. Each field initializer queues its entry
 * while the class is initialized. The factory lambdas run only later, when NeoForge fires the item
 * registry event, so block holders from GLBlocks are resolved with get() inside those lambdas
 * rather than at field time. register(modBus) must be called during mod construction: calling it
 * first initializes the class, which queues every entry, and only then attaches the register to
 * the bus. Static fields initialize top to bottom, so ITEMS must stay first and each list must
 * come after the holders it names, because List.of rejects a still-null element.
 */
package io.github.priteto.createlanterns.registry;

import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;

import io.github.priteto.createlanterns.battery.LanternItem;
import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.dust.DustItem;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.weapon.laser.LaserCellItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Items — power rings, power battery block items, foundry, terrain and weapon parts. */
public final class GLItems {

    /**
     * Shared by every field and helper below. It is declared first because a helper such as ring()
     * that ran during class initialization before this line would find it still null.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("createlanterns");

    /**
     * Private so the class cannot be instantiated from outside; it carries only static
     * registrations.
     */
    private GLItems() {}

    // --- Power Rings ---
    public static final DeferredItem<RingItem> RED_POWER_RING = ring(GLRegistries.RED);
    public static final DeferredItem<RingItem> ORANGE_POWER_RING = ring(GLRegistries.ORANGE);
    public static final DeferredItem<RingItem> YELLOW_POWER_RING = ring(GLRegistries.YELLOW);
    /**
     * Bound to the green spectrum. Like the other rings, its registry name comes from
     * GLRegistries.idFor through ring(), not from this field's name.
     */
    public static final DeferredItem<RingItem> POWER_RING = ring(GLRegistries.GREEN);
    public static final DeferredItem<RingItem> BLUE_POWER_RING = ring(GLRegistries.BLUE);
    public static final DeferredItem<RingItem> INDIGO_POWER_RING = ring(GLRegistries.INDIGO);
    public static final DeferredItem<RingItem> VIOLET_POWER_RING = ring(GLRegistries.VIOLET);
    public static final DeferredItem<RingItem> ULTRAVIOLET_POWER_RING = ring(GLRegistries.ULTRAVIOLET);
    public static final DeferredItem<RingItem> GOLD_POWER_RING = ring(GLRegistries.GOLD);
    public static final DeferredItem<RingItem> BLACK_POWER_RING = ring(GLRegistries.BLACK);
    public static final DeferredItem<RingItem> WHITE_POWER_RING = ring(GLRegistries.WHITE);
    public static final DeferredItem<RingItem> XBOX_POWER_RING = ring(GLRegistries.XBOX);
    public static final DeferredItem<RingItem> PLAYSTATION_POWER_RING = ring(GLRegistries.PLAYSTATION);
    public static final DeferredItem<RingItem> STEAM_POWER_RING = ring(GLRegistries.STEAM);
    public static final DeferredItem<RingItem> WHATSAPP_POWER_RING = ring(GLRegistries.WHATSAPP);
    public static final DeferredItem<RingItem> MIKU_POWER_RING = ring(GLRegistries.MIKU);

    /** Every colored ring. */
    public static final List<DeferredItem<RingItem>> POWER_RINGS = List.of(
            RED_POWER_RING, ORANGE_POWER_RING, YELLOW_POWER_RING, POWER_RING,
            BLUE_POWER_RING, INDIGO_POWER_RING, VIOLET_POWER_RING,
            ULTRAVIOLET_POWER_RING, GOLD_POWER_RING, BLACK_POWER_RING,
            WHITE_POWER_RING, XBOX_POWER_RING, PLAYSTATION_POWER_RING,
            STEAM_POWER_RING, WHATSAPP_POWER_RING, MIKU_POWER_RING);

    /** Power staff: a ring item bound to the indigo spectrum. */
    public static final DeferredItem<RingItem> INDIGO_STAFF = ITEMS.registerItem("indigo_staff",
            p -> new RingItem(GLRegistries.INDIGO, p),
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    // --- Power Batteries ---
    public static final DeferredItem<BlockItem> RED_POWER_BATTERY = battery(GLBlocks.RED_POWER_BATTERY);
    public static final DeferredItem<BlockItem> ORANGE_POWER_BATTERY = battery(GLBlocks.ORANGE_POWER_BATTERY);
    public static final DeferredItem<BlockItem> YELLOW_POWER_BATTERY = battery(GLBlocks.YELLOW_POWER_BATTERY);
    /**
     * Item for GLBlocks.POWER_BATTERY; battery() gives it that block's id path as its registry
     * name, so the item and the block share one name.
     */
    public static final DeferredItem<BlockItem> POWER_BATTERY = battery(GLBlocks.POWER_BATTERY);
    public static final DeferredItem<BlockItem> BLUE_POWER_BATTERY = battery(GLBlocks.BLUE_POWER_BATTERY);
    public static final DeferredItem<BlockItem> INDIGO_POWER_BATTERY = battery(GLBlocks.INDIGO_POWER_BATTERY);
    public static final DeferredItem<BlockItem> VIOLET_POWER_BATTERY = battery(GLBlocks.VIOLET_POWER_BATTERY);
    public static final DeferredItem<BlockItem> ULTRAVIOLET_POWER_BATTERY = battery(GLBlocks.ULTRAVIOLET_POWER_BATTERY);
    public static final DeferredItem<BlockItem> GOLD_POWER_BATTERY = battery(GLBlocks.GOLD_POWER_BATTERY);
    public static final DeferredItem<BlockItem> BLACK_POWER_BATTERY = battery(GLBlocks.BLACK_POWER_BATTERY);
    public static final DeferredItem<BlockItem> WHITE_POWER_BATTERY = battery(GLBlocks.WHITE_POWER_BATTERY);
    public static final DeferredItem<BlockItem> XBOX_POWER_BATTERY = battery(GLBlocks.XBOX_POWER_BATTERY);
    public static final DeferredItem<BlockItem> PLAYSTATION_POWER_BATTERY = battery(GLBlocks.PLAYSTATION_POWER_BATTERY);
    public static final DeferredItem<BlockItem> STEAM_POWER_BATTERY = battery(GLBlocks.STEAM_POWER_BATTERY);
    public static final DeferredItem<BlockItem> WHATSAPP_POWER_BATTERY = battery(GLBlocks.WHATSAPP_POWER_BATTERY);
    public static final DeferredItem<BlockItem> MIKU_POWER_BATTERY = battery(GLBlocks.MIKU_POWER_BATTERY);

    /** Terry the Battery. */
    public static final DeferredItem<BlockItem> TERRY_THE_BATTERY = ITEMS.registerItem("terry_the_battery",
            p -> new LanternItem(GLBlocks.TERRY_THE_BATTERY.get(), p),
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

    /** Every colored power battery. */
    public static final List<DeferredItem<BlockItem>> POWER_BATTERIES = List.of(
            RED_POWER_BATTERY, ORANGE_POWER_BATTERY, YELLOW_POWER_BATTERY, POWER_BATTERY,
            BLUE_POWER_BATTERY, INDIGO_POWER_BATTERY, VIOLET_POWER_BATTERY,
            ULTRAVIOLET_POWER_BATTERY, GOLD_POWER_BATTERY, BLACK_POWER_BATTERY,
            WHITE_POWER_BATTERY, XBOX_POWER_BATTERY, PLAYSTATION_POWER_BATTERY,
            STEAM_POWER_BATTERY, WHATSAPP_POWER_BATTERY, MIKU_POWER_BATTERY);

    /**
     * A plain BlockItem rather than a LanternItem like the batteries, and it is not part of
     * POWER_BATTERIES, so code that walks that list does not see it.
     */
    public static final DeferredItem<BlockItem> POWER_CORE = ITEMS.registerItem("power_core",
            p -> new BlockItem(GLBlocks.POWER_CORE.get(), p),
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

    // --- Display cases ---
    public static final DeferredItem<BlockItem> GOLD_DISPLAY_CASE =
            ITEMS.registerSimpleBlockItem(GLBlocks.GOLD_DISPLAY_CASE);
    /**
     * registerSimpleBlockItem takes its registry name from the block holder's id and uses default
     * properties, so this item stacks like an ordinary block item, unlike the single-stack
     * batteries.
     */
    public static final DeferredItem<BlockItem> SILVER_DISPLAY_CASE =
            ITEMS.registerSimpleBlockItem(GLBlocks.SILVER_DISPLAY_CASE);
    public static final DeferredItem<BlockItem> BLACK_DISPLAY_CASE =
            ITEMS.registerSimpleBlockItem(GLBlocks.BLACK_DISPLAY_CASE);

    /** The display case kinds. */
    public static final List<DeferredItem<BlockItem>> DISPLAY_CASES = List.of(
            GOLD_DISPLAY_CASE, SILVER_DISPLAY_CASE, BLACK_DISPLAY_CASE);

    // --- Foundry parts for making rings ---
    public static final DeferredItem<Item> RING_BLANK = ITEMS.registerSimpleItem(
            "ring_blank", new Item.Properties());
    /**
     * Intermediate item for Create sequenced assembly. It is registered by hand rather than
     * through incomplete(), so incomplete("ring_band") must not be added later, since two entries
     * with one name in the same register collide.
     */
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_RING_BAND =
            ITEMS.registerItem("incomplete_ring_band", SequencedAssemblyItem::new, new Item.Properties());
    public static final DeferredItem<Item> RING_BAND = ITEMS.registerSimpleItem(
            "ring_band", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> LANTERN_FRAME = ITEMS.registerSimpleItem(
            "lantern_frame", new Item.Properties().stacksTo(16));

    /** The four foundry parts. */
    public static final List<DeferredItem<? extends Item>> FOUNDRY_PARTS = List.of(
            RING_BLANK, INCOMPLETE_RING_BAND, RING_BAND, LANTERN_FRAME);

    // --- OA terrain blocks ---
    public static final DeferredItem<BlockItem> OA_GRASS_BLOCK =
            ITEMS.registerSimpleBlockItem(GLBlocks.OA_GRASS_BLOCK);
    public static final DeferredItem<BlockItem> OA_SOIL =
            ITEMS.registerSimpleBlockItem(GLBlocks.OA_SOIL);
    public static final DeferredItem<BlockItem> OA_SHORT_GRASS =
            ITEMS.registerSimpleBlockItem(GLBlocks.OA_SHORT_GRASS);
    // Two-block-tall plant, so it needs a DoubleHighBlockItem.
    public static final DeferredItem<BlockItem> OA_TALL_GRASS =
            ITEMS.registerItem("oa_tall_grass",
                    p -> new net.minecraft.world.item.DoubleHighBlockItem(
                            GLBlocks.OA_TALL_GRASS.get(), p),
                    new Item.Properties());
    public static final DeferredItem<BlockItem> OA_FLOWER =
            ITEMS.registerSimpleBlockItem(GLBlocks.OA_FLOWER);

    /** The OA terrain blocks. */
    public static final List<DeferredItem<BlockItem>> OA_PLANTS = List.of(
            OA_GRASS_BLOCK, OA_SOIL, OA_SHORT_GRASS, OA_TALL_GRASS, OA_FLOWER);

    // --- Dusts: one per spectrum band ---
    public static final List<DeferredItem<DustItem>> DUSTS = dusts();

    private static List<DeferredItem<DustItem>> dusts() {
        // Fills a mutable list, then copyOf returns an unmodifiable copy so holders of DUSTS
        // cannot add or remove entries. The order follows GLRegistries.BANDS, and an empty BANDS
        // gives an empty list.
        java.util.List<DeferredItem<DustItem>> out = new java.util.ArrayList<>();
        // BANDS must already be filled when GLItems initializes, because DUSTS is set during class
        // initialization. Each pass of the enhanced for has its own band variable, so each lambda
        // captures its own band. For example, a band whose id path is red registers red_dust,
        // whose DustItem is bound to that same band.
        for (DeferredHolder<Spectrum, Spectrum> band : GLRegistries.BANDS)
            out.add(ITEMS.registerItem(band.getId().getPath() + "_dust",
                    p -> new DustItem(band, p), new Item.Properties()));
        return java.util.List.copyOf(out);
    }

    // --- Weapon parts ---
    public static final DeferredItem<BlockItem> WEAPON_MOUNT = ITEMS.registerSimpleBlockItem(GLBlocks.WEAPON_MOUNT);
    public static final DeferredItem<BlockItem> WEAPON_COG = ITEMS.registerSimpleBlockItem(GLBlocks.WEAPON_COG);
    public static final DeferredItem<BlockItem> LASER_RIFLE = ITEMS.registerSimpleBlockItem(GLBlocks.LASER_RIFLE);

    /** The weapon parts, mount first. */
    public static final List<DeferredItem<BlockItem>> WEAPON_PARTS = List.of(
            WEAPON_MOUNT, WEAPON_COG, LASER_RIFLE);

    // --- Glove parts ---
    public static final DeferredItem<BlockItem> GLOVE_MOUNT = ITEMS.registerSimpleBlockItem(GLBlocks.GLOVE_MOUNT);
    public static final DeferredItem<BlockItem> GLOVE_COG = ITEMS.registerSimpleBlockItem(GLBlocks.GLOVE_COG);
    public static final DeferredItem<BlockItem> BOXING_GLOVE = ITEMS.registerSimpleBlockItem(GLBlocks.BOXING_GLOVE);

    /** The glove parts, mount first. */
    public static final List<DeferredItem<BlockItem>> GLOVE_PARTS = List.of(
            GLOVE_MOUNT, GLOVE_COG, BOXING_GLOVE);

    // --- Laser parts ---
    public static final DeferredItem<LaserCellItem> LASER_CELL = ITEMS.registerItem("laser_cell",
            LaserCellItem::new, new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> LASER_CORE = ITEMS.registerSimpleItem(
            "laser_core", new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant());
    public static final DeferredItem<Item> EMITTER_PLATING = ITEMS.registerSimpleItem(
            "emitter_plating", new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant());
    public static final DeferredItem<Item> FOCUSING_LENS = ITEMS.registerSimpleItem(
            "focusing_lens", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> BEAM_COIL = ITEMS.registerSimpleItem(
            "beam_coil", new Item.Properties());
    public static final DeferredItem<Item> CAPACITOR_BANK = ITEMS.registerSimpleItem(
            "capacitor_bank", new Item.Properties());
    /**
     * The casing is an item separate from LASER_CELL, and unlike most laser parts it has no
     * incomplete form below.
     */
    public static final DeferredItem<Item> LASER_CELL_CASING = ITEMS.registerSimpleItem(
            "laser_cell_casing", new Item.Properties().stacksTo(16));
    public static final DeferredItem<Item> STAR_SHARD = ITEMS.registerSimpleItem(
            "star_shard", new Item.Properties().rarity(Rarity.UNCOMMON));

    /** The laser crafting components; the laser cell itself is not in this list. */
    public static final List<DeferredItem<Item>> LASER_PARTS = List.of(LASER_CORE, EMITTER_PLATING,
            FOCUSING_LENS, BEAM_COIL, CAPACITOR_BANK, LASER_CELL_CASING, STAR_SHARD);

    // --- Incomplete forms of the laser parts for Create sequenced assembly ---
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_LASER_CORE = incomplete("laser_core");
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_EMITTER_PLATING = incomplete("emitter_plating");
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_FOCUSING_LENS = incomplete("focusing_lens");
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_BEAM_COIL = incomplete("beam_coil");
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_CAPACITOR_BANK = incomplete("capacitor_bank");
    /**
     * Has an incomplete form even though the finished LASER_CELL is left out of LASER_PARTS.
     */
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_LASER_CELL = incomplete("laser_cell");

    /**
     * Uses the same wildcard element type as FOUNDRY_PARTS, although every holder listed here is a
     * SequencedAssemblyItem.
     */
    public static final List<DeferredItem<? extends net.minecraft.world.item.Item>> INCOMPLETE_LASER_PARTS =
            List.of(INCOMPLETE_LASER_CORE, INCOMPLETE_EMITTER_PLATING, INCOMPLETE_FOCUSING_LENS,
                    INCOMPLETE_BEAM_COIL, INCOMPLETE_CAPACITOR_BANK, INCOMPLETE_LASER_CELL);

    /**
     * Prefixes the part name, so incomplete("beam_coil") registers incomplete_beam_coil next to
     * the finished beam_coil. Each call gets fresh default properties and builds a
     * SequencedAssemblyItem from them when the registry event runs.
     */
    private static DeferredItem<SequencedAssemblyItem> incomplete(String part) {
        return ITEMS.registerItem("incomplete_" + part, SequencedAssemblyItem::new, new Item.Properties());
    }

    // --- Miscellaneous ---
    public static final DeferredItem<Item> PILE_OF_JUNK = ITEMS.registerSimpleItem(
            "pile_of_junk", new Item.Properties());

    public static final DeferredItem<Item> MIKU_LEEK = ITEMS.registerSimpleItem(
            "miku_leek", new Item.Properties().stacksTo(1));
    /**
     * The book stacks to 1 and is epic. Reading it opens the guide.
     */
    public static final DeferredItem<Item> BOOK_OF_OA = ITEMS.registerItem(
            "book_of_oa", io.github.priteto.createlanterns.guide.GuideBook::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

    /**
     * Attaches the register to the mod event bus so the queued entries are created when the item
     * registry event fires. Because this is a static call, it initializes GLItems first, so every
     * field above has already queued its entry.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /**
     * Builds one ring holder per spectrum. The registry name is derived by GLRegistries.idFor from
     * the spectrum holder and the suffix power_ring, and the spectrum holder is captured for the
     * RingItem that the factory creates later.
     */
    private static DeferredItem<RingItem> ring(DeferredHolder<Spectrum, Spectrum> spectrum) {
        // Each ring gets new properties: one per stack, epic rarity and fire resistance. The staff
        // above repeats these same settings by hand.
        return ITEMS.registerItem(GLRegistries.idFor(spectrum, "power_ring"),
                p -> new RingItem(spectrum, p), new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    }

    /**
     * Builds a battery item named after its block's id path. block.get() stays inside the factory,
     * so the block is looked up only when the item registry event runs.
     */
    private static DeferredItem<BlockItem> battery(DeferredBlock<PowerBatteryBlock> block) {
        // The item's registry name is the block's id path, so a block whose path is x produces an
        // item also named x. Each battery stacks to one with rare rarity, while Terry is epic.
        return ITEMS.registerItem(block.getId().getPath(),
                p -> new LanternItem(block.get(), p),
                new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    }
}
