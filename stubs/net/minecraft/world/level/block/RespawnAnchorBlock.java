// Stand-in for Minecraft's RespawnAnchorBlock: a respawn anchor with a charge of 0 to 4.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Holds only the charge: unlike Minecraft's, no glowstone charging, respawn setting or explosion
 * here.
 */
public class RespawnAnchorBlock extends Block {
    public static final IntegerProperty CHARGE = IntegerProperty.create("charges", 0, 4);

    public RespawnAnchorBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(CHARGE); }
}
