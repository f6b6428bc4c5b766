// Stand-in for Simulated's linked typewriter block entity: keeps who is using it.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LinkedTypewriterBlockEntity extends BlockEntity {
    @Nullable
    private UUID user;

    public LinkedTypewriterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setUser(@Nullable UUID user) {
        this.user = user;
    }

    @Nullable
    public UUID getUser() {
        return user;
    }

    public boolean checkUser(UUID player) {
        return player.equals(user);
    }
}
