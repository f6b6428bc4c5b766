// Stand-in for Simulated's rope holder behaviour: makes, owns and destroys rope strands kept in the level's rope manager.
package dev.simulated_team.simulated.content.blocks.rope;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class RopeStrandHolderBehavior {
    private final RopeStrandHolderBlockEntity blockEntity;
    @Nullable
    private ServerRopeStrand ownedStrand;

    public RopeStrandHolderBehavior(RopeStrandHolderBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    public RopeStrandHolderBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public boolean ownsRope() {
        return ownedStrand != null;
    }

    @Nullable
    public ServerRopeStrand getOwnedStrand() {
        return ownedStrand;
    }

    /** Where a rope ties on: the centre of the holder block. */
    public Vec3 getAttachmentPoint() {
        return Vec3.atCenterOf(blockEntity.getBlockPos());
    }

    private RopeAttachment attachment() {
        SubLevel in = Sable.HELPER.getContaining(blockEntity);
        UUID id = in != null ? in.getUniqueId() : null;
        return new RopeAttachment(blockEntity.getBlockPos().immutable(), id);
    }

    /** Ties a new rope from this holder (its start) to the other (its end). */
    @Nullable
    public ServerRopeStrand createRope(RopeStrandHolderBehavior other, boolean playSound) {
        if (!(blockEntity.getLevel() instanceof ServerLevel level)) return null;
        if (ownedStrand != null) destroyRope(null, null, false);
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID());
        strand.setAttachment(RopeAttachmentPoint.START, attachment());
        strand.setAttachment(RopeAttachmentPoint.END, other.attachment());
        ServerLevelRopeManager.getOrCreate(level).addStrand(strand);
        ownedStrand = strand;
        return strand;
    }

    /** Unties the owned rope; no rope item exists here to drop. */
    public void destroyRope(@Nullable Player player, @Nullable Vec3 dropAt, boolean drop) {
        if (ownedStrand == null) return;
        if (blockEntity.getLevel() instanceof ServerLevel level) ServerLevelRopeManager.getOrCreate(level).removeStrand(ownedStrand);
        ownedStrand = null;
    }
}
