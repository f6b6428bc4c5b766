// Stand-in for Minecraft's Camera: keeps a position, rotation and the entity it follows; setup places it at the entity's eye.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0f, 0f, 1f);
    private final Vector3f up = new Vector3f(0f, 1f, 0f);
    private final Vector3f left = new Vector3f(1f, 0f, 0f);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float partialTickTime;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        Vec3 eye = entity.getEyePosition(partialTick);
        setPosition(eye);
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180f, -xRot);
            // The camera always backs off a flat 4 blocks here, whereas Minecraft scales that
            // distance by the entity and shortens it when a block is in the way.
            move(-4.0f, 0f, 0f);
        }
    }

    protected void move(float zoom, float dy, float dx) {
        Vector3f v = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(new Vec3(position.x + v.x, position.y + v.y, position.z + v.z));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180f), -xRot * ((float) Math.PI / 180f), 0f);
        forwards.set(0f, 0f, 1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(1f, 0f, 0f).rotate(rotation);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
        blockPosition.set(position.x, position.y, position.z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    /**
     * This always gives NONE here, even under water or lava, unlike Minecraft, which checks the
     * fluid at the camera's position.
     */
    public FogType getFluidInCamera() {
        return FogType.NONE;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    public void reset() {
        level = null;
        entity = null;
        initialized = false;
    }
}
