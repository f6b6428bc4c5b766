// Stand-in for Minecraft's SingleQuadParticle: a camera-facing quad of some size; writing it to a consumer emits four vertices.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf(camera.rotation());
        if (roll != 0.0F) rotation.rotateZ(oRoll + (roll - oRoll) * partialTick);
        float px = (float) (xo + (x - xo) * partialTick - camera.getPosition().x);
        float py = (float) (yo + (y - yo) * partialTick - camera.getPosition().y);
        float pz = (float) (zo + (z - zo) * partialTick - camera.getPosition().z);
        float size = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        vertex(consumer, rotation, px, py, pz, 1f, -1f, size, getU1(), getV1(), light);
        vertex(consumer, rotation, px, py, pz, 1f, 1f, size, getU1(), getV0(), light);
        vertex(consumer, rotation, px, py, pz, -1f, 1f, size, getU0(), getV0(), light);
        vertex(consumer, rotation, px, py, pz, -1f, -1f, size, getU0(), getV1(), light);
    }

    private void vertex(VertexConsumer consumer, Quaternionf rotation, float x, float y, float z, float dx, float dy, float size,
                        float u, float v, int light) {
        Vector3f p = new Vector3f(dx, dy, 0f).rotate(rotation).mul(size).add(x, y, z);
        consumer.addVertex(p.x(), p.y(), p.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }

    /**
     * A fixed value in this stub; Minecraft reads the light at the particle's block position.
     */
    protected int getLightColor(float partialTick) {
        return 15728880;
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
