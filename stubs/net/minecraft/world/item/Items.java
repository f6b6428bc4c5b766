// Stand-in for Minecraft's Items: the vanilla items the project names, registered under minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item GOLD_BLOCK = registerBlock(Blocks.GOLD_BLOCK);
    public static final Item EMERALD_BLOCK = registerBlock(Blocks.EMERALD_BLOCK);
    public static final Item SEA_LANTERN = registerBlock(Blocks.SEA_LANTERN);
    public static final Item SCULK_CATALYST = registerBlock(Blocks.SCULK_CATALYST);
    public static final Item REDSTONE_BLOCK = registerBlock(Blocks.REDSTONE_BLOCK);
    public static final Item RAW_GOLD_BLOCK = registerBlock(Blocks.RAW_GOLD_BLOCK);
    public static final Item PURPUR_BLOCK = registerBlock(Blocks.PURPUR_BLOCK);
    public static final Item NETHERITE_BLOCK = registerBlock(Blocks.NETHERITE_BLOCK);
    public static final Item LAPIS_BLOCK = registerBlock(Blocks.LAPIS_BLOCK);
    public static final Item GLOWSTONE = registerBlock(Blocks.GLOWSTONE);
    public static final Item DIAMOND_BLOCK = registerBlock(Blocks.DIAMOND_BLOCK);
    public static final Item CRYING_OBSIDIAN = registerBlock(Blocks.CRYING_OBSIDIAN);
    public static final Item COPPER_BLOCK = registerBlock(Blocks.COPPER_BLOCK);
    public static final Item CARVED_PUMPKIN = registerBlock(Blocks.CARVED_PUMPKIN);
    public static final Item ANCIENT_DEBRIS = registerBlock(Blocks.ANCIENT_DEBRIS);
    public static final Item AMETHYST_BLOCK = registerBlock(Blocks.AMETHYST_BLOCK);
    public static final Item GLASS = registerBlock(Blocks.GLASS);
    public static final Item NAME_TAG = register("name_tag", new NameTagItem(new Item.Properties()));
    /**
     * Has no food component here, so it cannot be eaten, unlike the game's golden apple.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE)));
    /**
     * Has no food component here, so it cannot be eaten, unlike the game's enchanted golden apple.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().rarity(Rarity.EPIC).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new BottleItem(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    /**
     * A plain HangingEntityItem here, where the game uses an ItemFrameItem bound to the item frame
     * entity type.
     */
    public static final Item ITEM_FRAME = register("item_frame", new HangingEntityItem(new Item.Properties()));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item WOLF_ARMOR = register("wolf_armor", new AnimalArmorItem(new Item.Properties().durability(64)));
    public static final Item SHEARS = register("shears", new ShearsItem(new Item.Properties().durability(238)));
    public static final Item SADDLE = register("saddle", new SaddleItem(new Item.Properties().stacksTo(1)));
    /**
     * Has no food component here, so it cannot be eaten, unlike the game's rotten flesh.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    /**
     * A plain Item here, so it cannot be cast, unlike the game's FishingRodItem.
     */
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    /**
     * A plain Item here, where the game uses EnchantedBookItem, which also carries a
     * stored-enchantments component.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item FLOWER_POT = registerBlock(Blocks.FLOWER_POT);
    public static final Item RED_BED = registerBlock(Blocks.RED_BED);
    public static final Item ANVIL = registerBlock(Blocks.ANVIL);
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(new Item.Properties().durability(250)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(new Item.Properties().durability(250)));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    /**
     * A plain Item here, where the game uses ArrowItem, which can create an arrow entity.
     */
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item registerBlock(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
