// Stand-in for Catnip's SuperByteBuffer: a model buffer keeping a transform and light; rendering adds nothing.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.Direction;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Builds up a transform matrix and a light value, but renderInto writes no vertices, unlike
 * Catnip, which draws the transformed model.
 */
public class SuperByteBuffer {
	private final Matrix4f transform = new Matrix4f();
	private int light;

	public SuperByteBuffer translate(double x, double y, double z) {
		transform.translate((float) x, (float) y, (float) z);
		return this;
	}

	public SuperByteBuffer translateBack(double x, double y, double z) {
		return translate(-x, -y, -z);
	}

	public SuperByteBuffer center() {
		return translate(0.5, 0.5, 0.5);
	}

	public SuperByteBuffer uncenter() {
		return translate(-0.5, -0.5, -0.5);
	}

	public SuperByteBuffer mulPose(Matrix4f pose) {
		transform.mul(pose);
		return this;
	}

	public SuperByteBuffer rotate(Quaternionf quaternion) {
		transform.rotate(quaternion);
		return this;
	}

	public SuperByteBuffer rotateCentered(float radians, Direction axis) {
		center();
		transform.rotate(radians, axis.getStepX(), axis.getStepY(), axis.getStepZ());
		return uncenter();
	}

	public SuperByteBuffer rotateToFace(Direction facing) {
		float yRot = switch (facing) {
			case SOUTH -> 180;
			case WEST -> 90;
			case EAST -> 270;
			default -> 0;
		};
		float xRot = facing == Direction.UP ? 90 : facing == Direction.DOWN ? -90 : 0;
		transform.rotateY((float) Math.toRadians(yRot));
		transform.rotateX((float) Math.toRadians(xRot));
		return this;
	}

	public SuperByteBuffer light(int light) {
		this.light = light;
		return this;
	}

	public Matrix4f getTransform() {
		return transform;
	}

	public int getLight() {
		return light;
	}

	public void renderInto(PoseStack ms, VertexConsumer consumer) {
	}
}
