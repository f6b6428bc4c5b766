// Stand-in for Minecraft's EntityDimensions: width, height and eye height of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The game's record also carries attachment points (passenger, vehicle and name tag positions)
 * that scale with the size; this stub has none, so scale changes only width, height and eye
 * height.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h, h * 0.85F, false); }
    public static EntityDimensions fixed(float w, float h) { return new EntityDimensions(w, h, h * 0.85F, true); }

    public EntityDimensions withEyeHeight(float eye) { return new EntityDimensions(width, height, eye, fixed); }
    public EntityDimensions scale(float f) { return scale(f, f); }
    public EntityDimensions scale(float w, float h) {
        return fixed || (w == 1.0F && h == 1.0F) ? this : new EntityDimensions(width * w, height * h, eyeHeight * h, false);
    }
    public AABB makeBoundingBox(Vec3 at) { return makeBoundingBox(at.x, at.y, at.z); }
    public AABB makeBoundingBox(double x, double y, double z) {
        float r = width / 2.0F;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }
}
