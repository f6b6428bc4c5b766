// Stand-in for Sable's mass data: mass, centre of mass and inertia worked out from a sub-level's blocks (one unit of mass per block).
package dev.ryanhcode.sable.api.physics.mass;

import net.minecraft.core.BlockPos;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassData {
    public static final double BLOCK_MASS = 1.0;

    private final double mass;
    private final Vector3d centerOfMass;
    private final Matrix3d inertia;

    public MassData(double mass, Vector3dc centerOfMass, Matrix3dc inertia) {
        this.mass = mass;
        this.centerOfMass = new Vector3d(centerOfMass);
        this.inertia = new Matrix3d(inertia);
    }

    /** Unit cubes at the given block positions (plot space). */
    public static MassData of(Iterable<BlockPos> blocks) {
        double m = 0;
        Vector3d sum = new Vector3d();
        for (BlockPos pos : blocks) {
            m += BLOCK_MASS;
            sum.add((pos.getX() + 0.5) * BLOCK_MASS, (pos.getY() + 0.5) * BLOCK_MASS, (pos.getZ() + 0.5) * BLOCK_MASS);
        }
        if (m == 0) return new MassData(0, sum, new Matrix3d().zero());
        Vector3d centre = sum.div(m);
        // Each cube: its own inertia (m/6 on the diagonal) plus the parallel-axis term.
        double xx = 0, yy = 0, zz = 0, xy = 0, xz = 0, yz = 0;
        for (BlockPos pos : blocks) {
            double x = pos.getX() + 0.5 - centre.x, y = pos.getY() + 0.5 - centre.y, z = pos.getZ() + 0.5 - centre.z;
            xx += BLOCK_MASS * (y * y + z * z + 1.0 / 6.0);
            yy += BLOCK_MASS * (x * x + z * z + 1.0 / 6.0);
            zz += BLOCK_MASS * (x * x + y * y + 1.0 / 6.0);
            xy -= BLOCK_MASS * x * y;
            xz -= BLOCK_MASS * x * z;
            yz -= BLOCK_MASS * y * z;
        }
        return new MassData(m, centre, new Matrix3d(xx, xy, xz, xy, yy, yz, xz, yz, zz));
    }

    public double getMass() {
        return mass;
    }

    public double getInverseMass() {
        return mass == 0 ? 0 : 1.0 / mass;
    }

    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    public Matrix3dc getInertiaTensor() {
        return inertia;
    }

    /** Without blocks there is no mass to speak of. */
    public boolean isInvalid() {
        return !(mass > 0);
    }
}
