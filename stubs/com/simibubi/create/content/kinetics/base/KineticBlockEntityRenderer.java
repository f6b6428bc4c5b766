// Stand-in for Create's KineticBlockEntityRenderer: rotation angle and transform helpers; draws nothing.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public class KineticBlockEntityRenderer<T extends KineticBlockEntity> extends SafeBlockEntityRenderer<T> {
	/**
	 * Draws nothing here, unlike Create, which renders the block's rotating model.
	 */
	@Override
	protected void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
	}

	public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
		float time = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
		float offset = getRotationOffsetForPosition(be, pos, axis);
		return ((time * be.getSpeed() * 3f / 10 + offset) % 360) / 180 * (float) Math.PI;
	}

	/**
	 * Always 0 here; Create shifts alternate positions so that neighbouring cogs' teeth interlock.
	 */
	public static float getRotationOffsetForPosition(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
		return 0;
	}

	public static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, BlockEntity be, Direction.Axis axis, float angle, int light) {
		buffer.light(light);
		buffer.rotateCentered(angle, Direction.get(Direction.AxisDirection.POSITIVE, axis));
		return buffer;
	}
}
