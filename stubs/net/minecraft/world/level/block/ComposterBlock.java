// Stand-in for Minecraft's ComposterBlock: a composter filling level by level.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;
    /**
     * Starts empty, unlike the game's filled table, so getValue gives fastutil's default 0 for
     * unlisted items.
     */
    public static final it.unimi.dsi.fastutil.objects.Object2FloatMap<net.minecraft.world.level.ItemLike> COMPOSTABLES = new it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap<>();
    public ComposterBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LEVEL);
    }

    public static float getValue(net.minecraft.world.item.ItemStack stack) { return COMPOSTABLES.getFloat(stack.getItem()); }
}
