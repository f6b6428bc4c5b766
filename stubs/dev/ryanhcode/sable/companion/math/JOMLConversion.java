// Stand-in for Sable's joml conversions: Minecraft positions to joml vectors.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class JOMLConversion {
    public static final Vector3dc ZERO = new Vector3d();

    private JOMLConversion() {
    }

    public static Vector3d atLowerCornerOf(Vec3i pos) {
        return new Vector3d(pos.getX(), pos.getY(), pos.getZ());
    }

    public static Vector3d atCenterOf(Vec3i pos) {
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static Vector3d toJOML(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    public static Vec3 toMojang(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
