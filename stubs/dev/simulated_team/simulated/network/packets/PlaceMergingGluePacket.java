// Stand-in for Simulated's place-merging-glue packet: the two clicked blocks and their faces; handled, it spends the glue (merging the bodies is Simulated's physics, not done here).
package dev.simulated_team.simulated.network.packets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record PlaceMergingGluePacket(BlockPos parentPos, Direction parentFacing, BlockPos childPos, Direction childFacing) {
    /** On the server: the glue in the main hand is spent on the two faces. */
    public void handle(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.world.level.Level level = player.level();
        net.minecraft.world.item.ItemStack held = player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (held.isEmpty() || level.isClientSide) return;
        held.consume(1, player);
    }
}
