// Stand-in for Simulated's physics assembler block entity.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PhysicsAssemblerBlockEntity extends BlockEntity {
    public PhysicsAssemblerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
