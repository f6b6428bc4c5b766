// Stand-in for Minecraft's BlockTags: the Block tag keys the game defines (members come from tag data).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Declares only a subset of Minecraft's block tag keys; any other vanilla block tag has no
 * constant here and must be built with the public create.
 */
public final class BlockTags {
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<Block> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> RAILS = create("rails");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable/hoe");
    public static final TagKey<Block> NEEDS_IRON_TOOL = create("needs_iron_tool");
    public static final TagKey<Block> NEEDS_STONE_TOOL = create("needs_stone_tool");
    public static final TagKey<Block> NEEDS_DIAMOND_TOOL = create("needs_diamond_tool");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> CLIMBABLE = create("climbable");
    public static final TagKey<Block> CANDLES = create("candles");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> SAND = create("sand");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }

    public static TagKey<Block> create(ResourceLocation id) { return TagKey.create(Registries.BLOCK, id); }
}
