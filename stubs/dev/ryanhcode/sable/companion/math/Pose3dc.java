// Stand-in for Sable's read-only pose: position, orientation, scale and rotation point, with the maps between plot and world.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc scale();

    Vector3dc rotationPoint();

    /** Plot space to world space, in place: position + orientation * (scale * (v - rotationPoint)). */
    default Vector3d transformPosition(Vector3d v) {
        v.sub(rotationPoint()).mul(scale());
        orientation().transform(v);
        return v.add(position());
    }

    default Vector3d transformPosition(Vector3dc v, Vector3d dest) {
        return transformPosition(dest.set(v));
    }

    default Vec3 transformPosition(Vec3 v) {
        Vector3d d = transformPosition(new Vector3d(v.x, v.y, v.z));
        return new Vec3(d.x, d.y, d.z);
    }

    /** World space to plot space, in place. */
    default Vector3d transformPositionInverse(Vector3d v) {
        v.sub(position());
        orientation().transformInverse(v);
        return v.div(scale()).add(rotationPoint());
    }

    default Vector3d transformPositionInverse(Vector3dc v, Vector3d dest) {
        return transformPositionInverse(dest.set(v));
    }

    default Vec3 transformPositionInverse(Vec3 v) {
        Vector3d d = transformPositionInverse(new Vector3d(v.x, v.y, v.z));
        return new Vec3(d.x, d.y, d.z);
    }

    /** A direction from plot space to world space (rotation only). */
    default Vector3d transformNormal(Vector3d v) {
        return orientation().transform(v);
    }

    default Vector3d transformNormal(Vector3dc v, Vector3d dest) {
        return transformNormal(dest.set(v));
    }

    default Vec3 transformNormal(Vec3 v) {
        Vector3d d = transformNormal(new Vector3d(v.x, v.y, v.z));
        return new Vec3(d.x, d.y, d.z);
    }

    default Vector3d transformNormalInverse(Vector3d v) {
        return orientation().transformInverse(v);
    }

    default Vector3d transformNormalInverse(Vector3dc v, Vector3d dest) {
        return transformNormalInverse(dest.set(v));
    }

    default Vec3 transformNormalInverse(Vec3 v) {
        Vector3d d = transformNormalInverse(new Vector3d(v.x, v.y, v.z));
        return new Vec3(d.x, d.y, d.z);
    }

    default boolean withinTolerance(Pose3dc other, double distance, double angle) {
        if (position().distance(other.position()) > distance) return false;
        if (rotationPoint().distance(other.rotationPoint()) > distance) return false;
        if (scale().distance(other.scale()) > distance) return false;
        double dot = Math.abs(orientation().dot(other.orientation()));
        double between = 2.0 * Math.acos(Math.min(1.0, dot));
        return between <= angle;
    }
}
