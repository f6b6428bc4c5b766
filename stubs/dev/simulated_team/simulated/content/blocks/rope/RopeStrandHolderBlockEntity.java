// Stand-in for Simulated's rope holder block entity: carries the behaviour that owns or ends ropes.
package dev.simulated_team.simulated.content.blocks.rope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RopeStrandHolderBlockEntity extends BlockEntity {
    private final RopeStrandHolderBehavior behavior = new RopeStrandHolderBehavior(this);

    public RopeStrandHolderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public RopeStrandHolderBehavior getBehavior() {
        return behavior;
    }
}
