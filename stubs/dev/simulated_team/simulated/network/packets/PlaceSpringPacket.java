// Stand-in for Simulated's place-spring packet: the two clicked blocks, their faces and the hand; handled, it puts a spring on each face.
package dev.simulated_team.simulated.network.packets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;

public record PlaceSpringPacket(BlockPos parentPos, Direction parentFacing, BlockPos childPos, Direction childFacing, InteractionHand hand) {
    /** On the server: a spring goes on each clicked face that is free, for one spring item from the hand. */
    public void handle(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.world.level.Level level = player.level();
        net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
        BlockPos parent = parentPos.relative(parentFacing);
        BlockPos child = childPos.relative(childFacing);
        if (held.isEmpty() || !level.getBlockState(parent).isAir() || !level.getBlockState(child).isAir()) return;
        net.minecraft.world.level.block.state.BlockState spring = ((net.minecraft.world.level.block.Block) dev.simulated_team.simulated.index.SimBlocks.SPRING.get()).defaultBlockState();
        level.setBlock(parent, spring, 3);
        level.setBlock(child, spring, 3);
        held.consume(1, player);
    }
}
