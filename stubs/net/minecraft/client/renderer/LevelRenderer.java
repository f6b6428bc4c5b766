// Stand-in for Minecraft's LevelRenderer: light lookups from the level; drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        // Unlike Minecraft, there is no emissive-rendering check that returns full brightness
        // first. Emitted light still raises the block light.
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int emitted = state.getLightEmission();
        if (block < emitted) block = emitted;
        return sky << 20 | block << 4;
    }

    /** Draws one entity at its position between ticks, relative to the camera. */
    private void renderEntity(Entity entity, double camX, double camY, double camZ, float partialTick, PoseStack poseStack,
                              MultiBufferSource bufferSource) {
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        var dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.render(entity, x - camX, y - camY, z - camZ, yaw, partialTick, poseStack, bufferSource,
                dispatcher.getPackedLightCoords(entity, partialTick));
    }

    /**
     * This does nothing here. Minecraft rebuilds every section.
     */
    public void allChanged() {
    }

    /**
     * This does nothing here. Minecraft marks the section for rebuild.
     */
    public void setSectionDirty(int x, int y, int z) {
    }

    public void blockChanged(net.minecraft.world.level.BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState,
                             int flags) {
    }

    @Override
    public void close() {
    }
}
