// Stand-in for Minecraft's BlockEntityRenderer (with the loader's bounding-box addition).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    default int getViewDistance() {
        return 64;
    }

    default boolean shouldRender(T blockEntity, Vec3 camera) {
        BlockPos p = blockEntity.getBlockPos();
        double dx = p.getX() + 0.5 - camera.x, dy = p.getY() + 0.5 - camera.y, dz = p.getZ() + 0.5 - camera.z;
        double d = getViewDistance();
        return dx * dx + dy * dy + dz * dz < d * d;
    }

    default AABB getRenderBoundingBox(T blockEntity) {
        BlockPos p = blockEntity.getBlockPos();
        return new AABB(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1);
    }
}
