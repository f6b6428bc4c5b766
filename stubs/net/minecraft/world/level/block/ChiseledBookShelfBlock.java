// Stand-in for Minecraft's ChiseledBookShelfBlock: a chiseled bookshelf with six book slots.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike the game, this is a plain block with no block entity, so the six slot flags are state
 * alone and no books are kept.
 */
public class ChiseledBookShelfBlock extends Block {
    public static final java.util.List<BooleanProperty> SLOT_OCCUPIED_PROPERTIES = java.util.List.of(
            BlockStateProperties.CHISELED_BOOKSHELF_SLOT_0_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_1_OCCUPIED,
            BlockStateProperties.CHISELED_BOOKSHELF_SLOT_2_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_3_OCCUPIED,
            BlockStateProperties.CHISELED_BOOKSHELF_SLOT_4_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_5_OCCUPIED);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public ChiseledBookShelfBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING); SLOT_OCCUPIED_PROPERTIES.forEach(builder::add);
    }


}
