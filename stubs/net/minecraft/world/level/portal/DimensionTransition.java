// Stand-in for Minecraft's DimensionTransition: where an entity goes when it changes dimension, and what runs after.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock,
        PostDimensionTransition postDimensionTransition) {
    public static final PostDimensionTransition DO_NOTHING = entity -> {
    };

    public DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, PostDimensionTransition post) {
        this(newLevel, pos, speed, yRot, xRot, false, post);
    }

    public static DimensionTransition missingRespawnBlock(ServerLevel level, Entity entity, PostDimensionTransition post) {
        // Ignores the entity, which in the game first adjusts the shared spawn; here that spawn's
        // bottom centre is used as is.
        return new DimensionTransition(level, Vec3.atBottomCenterOf(level.getSharedSpawnPos()), Vec3.ZERO, 0.0F, 0.0F, true, post);
    }

    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(Entity entity);

        default PostDimensionTransition then(PostDimensionTransition next) {
            return e -> {
                onTransition(e);
                next.onTransition(e);
            };
        }
    }
}
