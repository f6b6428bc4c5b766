/*
 * Draws a weapon cog's gear partial model turning with the block's kinetic rotation. Each frame it
 * reads the block's facing, takes the spin angle for that facing's axis from Create's kinetic
 * helper, rotates a cached buffer of the gear by it and writes it into the cutout-mipped layer.
 * The gear partial is passed in at construction, so the same renderer class can draw different
 * gears.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import io.github.priteto.createlanterns.weapon.WeaponCogBlock;
import io.github.priteto.createlanterns.weapon.WeaponCogBlockEntity;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the weapon cog's gear partial, turned with the block's kinetic
 * rotation about its facing axis.
 */
public class WeaponCogRenderer extends SafeBlockEntityRenderer<WeaponCogBlockEntity> {
    private final PartialModel gear;

    public WeaponCogRenderer(BlockEntityRendererProvider.Context context, PartialModel gear) {
        this.gear = gear;
    }

    @Override
    protected void renderSafe(WeaponCogBlockEntity cog, float partialTicks, PoseStack poseStack,
                              MultiBufferSource buffers, int light, int overlay) {
        BlockState state = cog.getBlockState();
        Direction facing = state.getValue(WeaponCogBlock.FACING);
        Direction.Axis axis = facing.getAxis();
        // The angle and the transform below use the same axis, so the gear spins about the line it
        // faces along.
        float angle = KineticBlockEntityRenderer.getAngleForBe(cog, cog.getBlockPos(), axis);

        // The partial is oriented to the opposite of the facing; that direction shares the
        // facing's axis.
        SuperByteBuffer turning = CachedBuffers.partialFacing(gear, state, facing.getOpposite());
        KineticBlockEntityRenderer.kineticRotationTransform(turning, cog, axis, angle, light);
        turning.renderInto(poseStack, buffers.getBuffer(RenderType.cutoutMipped()));
    }
}
