package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.calling.RingSeeker;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a ring that travels by itself: the same ring mesh as on a hand, swaying in the air, with a gem-coloured
 * glow at its centre, a turning spark and a trail of motes.
 */
public class RingSeekerRenderer extends EntityRenderer<RingSeeker> {

    /** Sway speed while offering or waiting. */
    private static final float HOVER_SWAY = 0.07F;
    /** Sway speed while seeking or leaving. */
    private static final float FLYING_SWAY = 0.26F;
    /** Share of the full sway used while offering or waiting. */
    private static final float HOVER_REACH = 0.6F;
    /** Size of the centre glow. */
    static final float HALO = 0.140625F;
    /** Size of the hot core. */
    static final float HEART = 0.0375F;
    /** Size of the turning spark. */
    static final float STAR = 0.1875F;
    /** Size of the flash when the ring starts offering. */
    static final float FLARE = 0.234375F;
    /** Outer size of the pulse when the ring starts offering. */
    static final float SPREAD = 0.46875F;
    /** Base size of a trail mote. */
    static final float MOTE = 0.0328125F;

    /** The mode last seen for a seeker and the tick its trail was last spawned. */
    private static final class Seen {
        RingSeeker.Mode mode;
        /**
         * -1 can never equal tickCount, which starts at zero, so the first frame always spawns.
         */
        int trailedAt = -1;
    }

    /** Weakly keyed, so seekers that are gone drop out. */
    private final Map<RingSeeker, Seen> seen = new WeakHashMap<>();
    /** The ring's fit, reused every frame. */
    private final Matrix4f fit = new Matrix4f();

    public RingSeekerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The ring casts no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(RingSeeker seeker, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        Spectrum band = seeker.band();
        float age = seeker.tickCount + partialTick;

        // The ring's centre, 0.25 above the entity origin, in the current pose space.
        Vector3f eye = poseStack.last().pose().transformPosition(new Vector3f(0.0F, 0.25F, 0.0F));

        // Gentle sway while hovering, faster while flying.
        boolean offer = seeker.mode() == RingSeeker.Mode.OFFERING || seeker.mode() == RingSeeker.Mode.WAITING;
        // The entity id offsets the phase so that nearby seekers do not sway in step. Hovering
        // uses 60% of the full sway.
        float angle = RingFit.MAX_SWAY * (offer
                ? HOVER_REACH * Mth.sin(age * HOVER_SWAY + seeker.getId())
                : Mth.sin(age * FLYING_SWAY + seeker.getId()));
        RingFit.placeInAir(RingGeometry.worn(), new Vector3f(eye).negate(), angle, fit)
                .translateLocal(0.0F, 0.25F, 0.0F);

        // The ring itself, at full light and full glow.
        RingRenderer.renderRing(poseStack, buffers, 0xF000F0, fit, 1.0F, band, true);

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Spectrum.Palette palette = band.light();
        // breath runs from 0 to 1 with a period of 2π / 0.15 ≈ 42 ticks.
        float breath = 0.5F + 0.5F * Mth.sin(age * 0.15F);

        // The breathing centre glow.
        float reach = HALO * (1.0F + 0.12F * breath);
        VertexConsumer fx = PackLight.buffer(buffers, GLRenderTypes.fx(band.dark()));
        Fx.billboard(fx, eye.x(), eye.y(), eye.z(), camera.getLeftVector(), camera.getUpVector(),
                reach, 0.0F, Fx.Sprite.GLOW, palette.primary(), 0.35F + 0.12F * breath);
        // The hot core.
        Fx.billboard(fx, eye.x(), eye.y(), eye.z(), camera.getLeftVector(), camera.getUpVector(),
                HEART, 0.0F, Fx.Sprite.GLOW, palette.hot(), 0.55F);

        // A slowly turning spark.
        Fx.billboard(fx, eye.x(), eye.y(), eye.z(), camera.getLeftVector(), camera.getUpVector(),
                STAR, age * 0.03F, Fx.Sprite.SPARK, palette.primary(), 0.18F + 0.10F * breath);

        // render runs once per frame, but effects guards itself to spawn only once per tick.
        effects(seeker, band, partialTick);

        // The shadow radius is zero, so the superclass draws only what it adds, such as a name
        // tag.
        super.render(seeker, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Particle effects, at most once per tick: a flash and pulse when the ring starts offering, and a trail of motes
     * whose amount depends on the mode.
     */
    private void effects(RingSeeker seeker, Spectrum band, float partialTick) {
        Seen state = seen.computeIfAbsent(seeker, s -> new Seen());
        // Several frames share one tick, and without this check particles would scale with frame
        // rate.
        if (state.trailedAt == seeker.tickCount) {
            return;                                // already done for this tick
        }
        state.trailedAt = seeker.tickCount;

        Fx.light(band);
        Spectrum.Palette palette = band.palette();
        RandomSource random = Fx.random();
        Vec3 at = seeker.getPosition(partialTick).add(0.0, 0.25, 0.0);

        RingSeeker.Mode mode = seeker.mode();
        // mode starts as null, so a seeker first seen while offering still flashes.
        if (state.mode != mode) {
            if (mode == RingSeeker.Mode.OFFERING) {
                // Suppliers, so the flash and pulse can re-read the seeker's position after this
                // call.
                Fx.flash(() -> seeker.getPosition(0.0F).add(0.0, 0.25, 0.0), FLARE, 14, palette.primary(), 0.8F);
                Fx.pulse(() -> seeker.getPosition(0.0F).add(0.0, 0.25, 0.0), null,
                        SPREAD * 0.1F, SPREAD, 16, palette.primary(), 0.6F);
            }
            state.mode = mode;
        }

        Vec3 velocity = seeker.getDeltaMovement();
        // Exhaustive over the enum, so a new mode must be given a count here.
        int count = switch (mode) {
            // A few motes each tick while moving.
            case SEEKING, LEAVING -> Fx.count(4, 2);
            // An occasional mote while hovering.
            case OFFERING -> random.nextInt(3) == 0 ? 1 : 0;
            case WAITING  -> random.nextInt(4) == 0 ? 1 : 0;
        };

        for (int i = 0; i < count; i++) {
            // Spread back along the way it came, with a small random drift; waiting motes also rise.
            Vec3 back = velocity.scale(-random.nextDouble());
            Vec3 drift = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(0.005);
            // Colour is tinted up to halfway from primary toward hot.
            int colour = Spectrum.Palette.mix(palette.primary(), palette.hot(), random.nextFloat() * 0.5F);
            Fx.mote(at.add(back), drift.add(mode == RingSeeker.Mode.WAITING ? new Vec3(0.0, 0.006, 0.0) : Vec3.ZERO),
                    mode == RingSeeker.Mode.SEEKING || mode == RingSeeker.Mode.LEAVING
                            ? 14 + random.nextInt(10) : 24,
                    MOTE * (0.6F + 0.4F * random.nextFloat()), colour, 0.75F)
                    .drag(0.92F);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(RingSeeker seeker) {
        return RingRenderer.ringTexture(seeker.band());
    }

    @Override
    public boolean shouldRender(RingSeeker seeker, Frustum frustum, double camX, double camY, double camZ) {
        // Always drawn, regardless of the frustum.
        return true;
    }
}
