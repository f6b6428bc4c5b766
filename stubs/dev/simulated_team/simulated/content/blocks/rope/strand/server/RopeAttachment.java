// Stand-in for Simulated's rope attachment: the holder block a rope end is tied to and the sub-level it was in.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import org.jetbrains.annotations.Nullable;

public record RopeAttachment(BlockPos blockAttachment, @Nullable UUID subLevelID) {
}
