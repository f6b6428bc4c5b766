// Stand-in for Simulated's place-spring packet: the two clicked blocks, their faces and the hand.
package dev.simulated_team.simulated.network.packets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;

public record PlaceSpringPacket(BlockPos parentPos, Direction parentFacing, BlockPos childPos, Direction childFacing, InteractionHand hand) {
}
