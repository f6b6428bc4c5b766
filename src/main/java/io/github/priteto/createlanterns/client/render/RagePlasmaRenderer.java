/*
 * Draws a rage plasma as three stacked camera-facing glows in the red spectrum's palette, and
 * trails a few wake motes behind it. Glow drawing runs every frame, but mote shedding is gated by
 * a weak map keyed by the entity that records the tick of the last shed, so the mote count follows
 * game ticks, not frame rate. Both effects sit 0.12 above the entity origin. The base renderer's
 * render is called last.
 */
package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.RagePlasma;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class RagePlasmaRenderer extends EntityRenderer<RagePlasma> {

    /** Last tick wake motes were shed for each plasma, so each tick sheds them once
     * (a weak map: entries vanish with the plasma). */
    private final Map<RagePlasma, Integer> lastShedTick = new WeakHashMap<>();

    public RagePlasmaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius means no ground shadow is drawn under the plasma.
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(RagePlasma entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Spectrum red = GLRegistries.RED.get();
        Spectrum.Palette palette = red.palette();
        // Fractional tick time, so the haze pulse and spin stay smooth between ticks.
        float gt = entity.tickCount + partialTick;
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();

        // The current pose is already at the entity, so this gives the glow centre in the
        // coordinates the billboards are drawn in.
        Vector3f centre = pose.last().pose().transformPosition(new Vector3f(0.0f, 0.12f, 0.0f));

        // Three camera-facing glows: a pulsing outer haze, the core and a hot centre.
        VertexConsumer fx = PackLight.buffer(buffers, GLRenderTypes.fx(false));
        // Swings between 0.7 and 1.0, with a cycle of about 3.7 ticks, so the haze size ranges
        // from about 0.29 to 0.42.
        float seethe = 0.85f + 0.15f * Mth.sin(gt * 1.7f);
        Fx.billboard(fx, centre.x(), centre.y(), centre.z(), camera.getLeftVector(), camera.getUpVector(),
                0.42f * seethe, gt * 0.2f, Fx.Sprite.GLOW, palette.secondary(), 0.85f);
        Fx.billboard(fx, centre.x(), centre.y(), centre.z(), camera.getLeftVector(), camera.getUpVector(),
                0.20f, 0.0f, Fx.Sprite.GLOW, palette.primary(), 1.0f);
        Fx.billboard(fx, centre.x(), centre.y(), centre.z(), camera.getLeftVector(), camera.getUpVector(),
                0.09f, 0.0f, Fx.Sprite.GLOW, palette.hot(), 0.9f);

        // Wake motes trail behind the plasma, shed once per game tick rather than per frame.
        if (lastShedTick.getOrDefault(entity, -1) != entity.tickCount) {
            // Recorded before spawning, so later frames in the same tick skip this block.
            lastShedTick.put(entity, entity.tickCount);
            Fx.light(red);
            RandomSource random = Fx.random();
            Vec3 at = entity.getPosition(partialTick).add(0.0, 0.12, 0.0);
            int wake = Fx.count(3, 1);
            for (int i = wake; i > 0; i--) {
                // Each mote starts at 20% of the plasma's velocity reversed, plus slight sideways
                // jitter and a small downward drift. It lives 14 to 21 ticks and is between 0.05
                // and just under 0.09 in size.
                Fx.mote(at, entity.getDeltaMovement().scale(-0.2).add(random.nextGaussian() * 0.02, -0.01, random.nextGaussian() * 0.02),
                        14 + random.nextInt(8), 0.05f + random.nextFloat() * 0.04f, palette.primary(), 0.85f)
                        .gravity(0.004f).drag(0.9f);
            }
        }

        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    /** The plasma has no texture of its own; the block atlas stands in. */
    @Override
    public ResourceLocation getTextureLocation(RagePlasma entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
