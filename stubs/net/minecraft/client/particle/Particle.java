// Stand-in for Minecraft's Particle: position, motion, colour, age and lifetime; tick applies gravity and friction and ages it out.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;
    protected boolean speedUpWhenYMotionIsBlocked;

    /**
     * The size is not set to 0.2 by 0.2 as in Minecraft, so the box stays 0.6 wide and 1.8 high
     * until scale or setSize.
     */
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.xd = xSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        this.yd = ySpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        this.zd = zSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        double len = Math.sqrt(xd * xd + yd * yd + zd * zd);
        double speed = (Math.random() + Math.random() + 1.0) * 0.15F;
        if (len > 0) {
            this.xd = xd / len * speed * 0.4F;
            this.yd = yd / len * speed * 0.4F + 0.1F;
            this.zd = zd / len * speed * 0.4F;
        }
    }

    public Particle setPower(float power) {
        xd *= power;
        yd = (yd - 0.1F) * power + 0.1F;
        zd *= power;
        return this;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        // Unlike Minecraft, tick never applies the sideways boost for speedUpWhenYMotionIsBlocked
        // when vertical motion is blocked.
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    public abstract void render(VertexConsumer consumer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void remove() {
        removed = true;
    }

    protected void setSize(float width, float height) {
        this.bbWidth = width;
        this.bbHeight = height;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Only the position shifts; there is no collision with the level and onGround is never set,
     * whereas Minecraft collides when hasPhysics is on.
     */
    public void move(double dx, double dy, double dz) {
        setPos(x + dx, y + dy, z + dz);
    }

    public boolean isAlive() {
        return !removed;
    }

    public AABB getBoundingBox() {
        float w = bbWidth / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + x + "," + y + "," + z + "), RGBA (" + rCol + "," + gCol + "," + bCol + ","
                + alpha + "), Age " + age;
    }
}
