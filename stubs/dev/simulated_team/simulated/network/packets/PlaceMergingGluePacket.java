// Stand-in for Simulated's place-merging-glue packet: the two clicked blocks and their faces.
package dev.simulated_team.simulated.network.packets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record PlaceMergingGluePacket(BlockPos parentPos, Direction parentFacing, BlockPos childPos, Direction childFacing) {
}
