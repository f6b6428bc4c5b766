// Stand-in for Minecraft's Frustum: a real view-volume test from joml's FrustumIntersection over the given matrices.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private final Matrix4f matrix = new Matrix4f();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        projection.mul(frustum, matrix);
        intersection.set(matrix);
    }

    public Frustum(Frustum other) {
        this.matrix.set(other.matrix);
        this.intersection.set(matrix);
        this.camX = other.camX;
        this.camY = other.camY;
        this.camZ = other.camZ;
    }

    public void prepare(double x, double y, double z) {
        this.camX = x;
        this.camY = y;
        this.camZ = z;
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
