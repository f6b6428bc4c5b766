package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.battery.BrandLanternBlock;
import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class PowerBatteryRenderer implements BlockEntityRenderer<PowerBatteryBlockEntity> {
    /** Core's vertical center, in block units */
    private static final float CORE_Y = 0.4F;
    /**
     * Only the front and back windows get glass and halos.
     */
    private static final LanternLight.Window[] WINDOWS = {LanternLight.FRONT, LanternLight.BACK};

    public PowerBatteryRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** Render the battery's visual state: the glowing core and the charging beam */
    @Override
    public void render(PowerBatteryBlockEntity be, float tick, PoseStack pose, MultiBufferSource source,
                       int light, int overlay) {
        Level level = be.getLevel();
        if (level == null) return;

        Spectrum spectrum = PowerBatteryBlock.spectrum(be.getBlockState());
        Spectrum.Palette p = spectrum.light();
        boolean hardlight = spectrum.dark();
        long now = level.getGameTime();
        float time = (now + tick) / 20F;
        var phase = be.phase();
        // This counts ticks since the phase began, including the partial tick, so eases advance
        // smoothly between game ticks.
        float since = (now - be.phaseStartedAt()) + tick;

        float link = switch (phase) {
            // Link strength depends on the phase and the ticks since it began. LINK rises from 0
            // to 1 by tick 14, BROKEN falls to 0 by tick 10, and COMPLETE falls by tick 18. FULL
            // makes one sine bump that peaks at 0.6 at tick 6 and returns to 0 at tick 12.
            case LINK -> Ease.outCubic(since / 14F);
            case CHARGE -> 1F;
            case BROKEN -> 1F - Ease.outCubic(since / 10F);
            // complete handoff: the link fades out
            case COMPLETE -> 1F - Ease.inCubic(since / 18F);
            case FULL -> Mth.sin(Mth.PI * Ease.clamp01(since / 12F)) * 0.6F;
            case IDLE -> 0F;
        };
        // The flash starts at 1 on COMPLETE and falls to 0 by tick 8; it is zero in every other
        // phase.
        float complete = phase == PowerBatteryBlockEntity.Phase.COMPLETE ? 1F - Ease.outCubic(since / 8F) : 0F;

        // Lit from within: sustained glow, a slow breath, a flare on contact, a flash on complete
        float flicker = 0.28F + 0.50F * be.reservoirFraction() + 0.07F * Mth.sin(time * 1.7F)
            + 0.35F * link + 0.6F * complete;

        // While charging: a crackle overlay on the glow, ramping in over the first ticks
        if (phase == PowerBatteryBlockEntity.Phase.CHARGE) {
            // This adds up to ±0.08 at about two cycles per second, ramping in over the first 10
            // ticks. flicker can exceed 1; glow caps it where it sets alpha but not where it sizes
            // halos and billboards.
            flicker += 0.08F * Mth.sin(time * 13F) * Ease.clamp01(since / 10F);
        }

        Matrix4f mat = pose.last().pose();
        var block = be.getBlockState().getBlock();
        boolean brand = block instanceof BrandLanternBlock;
        // Regular batteries draw the core and anchor the link on it; returning here keeps the link
        // from being drawn twice.
        if (!be.endless() && !brand) {
            var core = glow(source, mat, be.getBlockState().getValue(PowerBatteryBlock.FACING),
                    spectrum, flicker, 1F);
            // The link rings and beam anchor at the core
            var cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            drawLink(be, source, cam, core, phase, since, link, time, tick, p, hardlight);
            return;
        }

        // Endless and brand lanterns draw no core; the link anchors at a fixed height
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Endless batteries anchor 0.3 blocks up, while brand lanterns take a height per spectrum
        // name.
        float linkHeight = brand ? BrandLanternBlock.linkHeight(spectrum.name()) : 0.3F;
        drawLink(be, source, cam,
            mat.transformPosition(new Vector3f(0.5F, linkHeight, 0.5F)),
            phase, since, link, time, tick, p, hardlight);
    }

    /** The glowing core: outer and inner hardlight cuboids, window glass, window halos and billboards. Returns the core's position */
    public static Vector3f glow(MultiBufferSource source, Matrix4f mat, Direction facing,
            Spectrum spectrum, float brightness, float reveal) {
        Spectrum.Palette p = spectrum.light();
        boolean hardlight = spectrum.dark();
        VertexConsumer hardConsumer = PackLight.buffer(source, GLRenderTypes.hardlight(hardlight));
        // Outer shell, saturated primary
        float outerHalfWidth = 0.15F;
        float outerHalfHeight = 0.175F;
        // The outer shell is 0.30 wide and 0.35 tall, centred at y 0.4, the same height as CORE_Y.
        Cuboid.hardlight(hardConsumer, mat,
            0.5F - outerHalfWidth, 0.4F - outerHalfHeight, 0.5F - outerHalfWidth,
            0.5F + outerHalfWidth, 0.4F + outerHalfHeight, 0.5F + outerHalfWidth,
            Spectrum.Palette.argb(p.primary(), Math.min(1F, brightness)));

        // Inner core, white-hot: the filament
        float innerHalf = 0.06875F;
        float innerLong = 0.125F;
        // The filament is 0.1375 wide and 0.25 tall. Its alpha is at least 0.25 even at zero
        // brightness.
        Cuboid.hardlight(hardConsumer, mat,
            0.5F - innerHalf, 0.4F - innerLong, 0.5F - innerHalf,
            0.5F + innerHalf, 0.4F + innerLong, 0.5F + innerHalf,
            Spectrum.Palette.argb(p.hot(), Math.min(1F, 0.25F + 0.5F * brightness)));

        // Window glass panes
        Matrix4f patched = LanternLight.facing(facing, new Matrix4f(mat));
        for (var window : WINDOWS) {
            glass(hardConsumer, patched, window, Spectrum.Palette.argb(p.primary(), Math.min(1F, 0.55F + 0.45F * brightness)));
        }

        VertexConsumer glowConsumer = PackLight.buffer(source, GLRenderTypes.fx(hardlight));

        // A halo just outside each window pane
        for (var window : WINDOWS) {
            float toward = window.north() ? -1F : 1F;
            // Window coordinates are in pixels, so the halo sits 0.6 pixel past the window plane
            // in the direction of toward.
            float planeZ = (window.z() + toward * 0.6F) / 16F;
            Vector3f center = patched.transformPosition(new Vector3f(
                (window.x0() + window.x1()) / 32F, (window.y0() + window.y1()) / 32F, planeZ));
            // The halo faces out along the window's normal
            Vector3f across = patched.transformDirection(new Vector3f(0, 0, toward)).normalize();
            Fx.planar(glowConsumer, center.x(), center.y(), center.z(), across,
                    (0.19F + 0.04F * brightness) * reveal, Fx.Sprite.GLOW, p.hot(),
                    Math.min(1F, 0.2F + 0.3F * brightness));
        }

        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f right = cam.getLeftVector();
        Vector3f up = cam.getUpVector();
        Vector3f c = mat.transformPosition(new Vector3f(0.5F, CORE_Y, 0.5F));

        Fx.billboard(glowConsumer, c.x(), c.y(), c.z(), right, up,
            (0.42F + 0.22F * brightness) * reveal, 0, Fx.Sprite.GLOW, p.primary(), 0.22F + 0.20F * brightness);
        Fx.billboard(glowConsumer, c.x(), c.y(), c.z(), right, up,
            (0.16F + 0.08F * brightness) * reveal, 0, Fx.Sprite.GLOW, p.hot(), 0.30F + 0.25F * brightness);
        return c;
    }

    /** The spinning link rings around the core and the beam to the linked player's hand */
    private static void drawLink(PowerBatteryBlockEntity be, MultiBufferSource source, Camera cam,
            Vector3f core, PowerBatteryBlockEntity.Phase phase, float since, float link,
            float time, float tick, Spectrum.Palette p, boolean hardlight) {
        // Nothing is drawn once the link has faded to 0.01 or below, which covers IDLE.
        if (link <= 0.01F) return;

        // Two rotating rings that swell in with the link
        VertexConsumer glowConsumer = PackLight.buffer(source, GLRenderTypes.fx(hardlight));
        float swell = Ease.outBack(link);
        for (int i = 0; i < 2; i++) {
            // The rings turn in opposite directions at different speeds and start 1.3 radians
            // apart.
            float spin = time * (i == 0 ? 2.1F : -1.6F) + i * 1.3F;
            Vector3f axis = new Vector3f(Mth.sin(spin), i == 0 ? 0.55F : -0.4F, Mth.cos(spin));
            Fx.planar(glowConsumer, core.x(), core.y(), core.z(), axis,
                (0.30F + 0.04F * i) * swell, Fx.Sprite.RING, p.primary(), 0.5F * link);
        }

        // The beam between core and hand, not drawn once full
        var hand = PowerBatteryClient.player(be);
        if (hand != null && phase != PowerBatteryBlockEntity.Phase.FULL) {
            // The anchor is made camera-relative to match the core position taken from the pose
            // matrix.
            Vec3 anchor = RingAnchors.position(hand, tick).subtract(cam.getPosition());
            beam(source, core, new Vector3f((float) anchor.x, (float) anchor.y, (float) anchor.z),
                phase, since, link, time, p, hardlight);
        }
    }

    /** One window pane, drawn just off the window's plane */
    private static void glass(VertexConsumer con, Matrix4f pose, LanternLight.Window window, int argb) {
        // Pixels become block units here, and the pane is set 0.03 pixel off the window plane in
        // the same direction as its halo.
        float z = (window.north() ? window.z() - 0.03F : window.z() + 0.03F) / 16F;
        float x0 = window.x0() / 16F;
        float x1 = window.x1() / 16F;
        float y0 = window.y0() / 16F;
        float y1 = window.y1() / 16F;
        con.addVertex(pose, x0, y0, z).setUv(0, 1).setColor(argb);
        con.addVertex(pose, x1, y0, z).setUv(1, 1).setColor(argb);
        con.addVertex(pose, x1, y1, z).setUv(1, 0).setColor(argb);
        con.addVertex(pose, x0, y1, z).setUv(0, 0).setColor(argb);
    }

    /** The charge beam from core to hand: it grows out on link, widens on complete, and splits from the middle when broken */
    private static void beam(MultiBufferSource source, Vector3f core, Vector3f hand,
            PowerBatteryBlockEntity.Phase phase, float since, float link, float time,
            Spectrum.Palette p, boolean hardlight) {
        Vector3f start = new Vector3f(core);
        Vector3f end = new Vector3f(hand);
        // The thickness wobbles between 0.068 and 0.092.
        float thickness = 0.08F + 0.012F * Mth.sin(time * 9F);

        switch (phase) {
            // Leading edge shoots out toward the hand, body grows behind it
            case LINK -> end = new Vector3f(core).lerp(hand, Ease.outCubic(since / 14F));
            // The beam thickens by up to 0.15 as link falls toward 0.
            case COMPLETE -> thickness += 0.15F * (1F - link);
            case BROKEN -> {
                // The two halves retract from the midpoint toward core and hand. At die 1 both
                // have zero length and drawRibbon skips them.
                float die = Ease.outCubic(since / 10F);
                Vector3f mid = new Vector3f(core).lerp(hand, 0.5F);
                VertexConsumer vertices = PackLight.buffer(source, GLRenderTypes.beam(hardlight));
                drawRibbon(vertices, core, new Vector3f(mid).lerp(core, die),
                    thickness * 3.2F, time, p.primary(), 0.40F * (1F - die));
                drawRibbon(vertices, core, new Vector3f(mid).lerp(core, die),
                    thickness, time * 1.4F, p.hot(), 0.95F * (1F - die));
                drawRibbon(vertices, new Vector3f(mid).lerp(hand, die), hand,
                    thickness * 3.2F, time, p.primary(), 0.40F * (1F - die));
                drawRibbon(vertices, new Vector3f(mid).lerp(hand, die), hand,
                    thickness, time * 1.4F, p.hot(), 0.95F * (1F - die));
                return;
            }
            default -> {}
        }

        VertexConsumer consumer = PackLight.buffer(source, GLRenderTypes.beam(hardlight));
        // A wide, faint aura carries the color; a razor-sharp bright core flows inside it
        drawRibbon(consumer, start, end, thickness * 3.2F, time, p.primary(), 0.40F * link);
        drawRibbon(consumer, start, end, thickness, time * 1.4F, p.hot(), 0.95F * link);

        // A glow at the leading edge while the beam extends, fading as it lands
        if (phase == PowerBatteryBlockEntity.Phase.LINK) {
            float landed = Ease.clamp01(since / 14F);
            Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            // The edge glow holds full strength until 70% of the extension, then fades out by the
            // time the beam lands.
            Fx.billboard(PackLight.buffer(source, GLRenderTypes.fx(hardlight)), end.x(), end.y(), end.z(),
                cam.getLeftVector(), cam.getUpVector(), 0.14F, 0, Fx.Sprite.GLOW, p.hot(),
                0.85F * (1F - Ease.smoothstep(0.7F, 1F, landed)));
        }
    }

    /**
     * One camera-facing ribbon between two camera-relative points, with UVs scrolling along it over time.
     */
    public static void drawRibbon(VertexConsumer con, Vector3f a, Vector3f b, float width, float time,
            int rgb, float alpha) {
        Vector3f direction = new Vector3f(b).sub(a);
        float length = direction.length();
        // Ribbons too short to orient or too faint to see are skipped.
        if (length < 1e-3F || alpha <= 0.003F) return;

        // Points are camera-relative, so the negated midpoint points from the ribbon toward the
        // camera. Crossing it with the direction gives a side vector that turns the ribbon to face
        // the viewer.
        Vector3f toSun = new Vector3f(a).add(b).mul(0.5F).negate();
        Vector3f side = direction.cross(toSun);
        // A ribbon pointing straight at the camera has no usable side vector.
        if (side.lengthSquared() < 1e-8F) return;
        // Half the width goes on each side, so the ribbon spans the full width in total.
        side.normalize(width * 0.5F);

        // UV scrolls along the ribbon over time
        float flow = time * 3F;
        float v0 = -flow;
        // V runs 2 units per block of length, so the texture keeps a fixed world size. It scrolls
        // at 3 units per second, since time is in seconds.
        float v1 = length * 2F - flow;

        // Only the low 24 bits of rgb are used; alpha comes from the alpha argument, capped at 1.
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int bl = rgb & 0xff;
        int ai = Math.round(Math.min(alpha, 1F) * 255F);

        con.addVertex(a.x() - side.x, a.y() - side.y, a.z() - side.z).setUv(0, v0).setColor(r, g, bl, ai);
        con.addVertex(a.x() + side.x, a.y() + side.y, a.z() + side.z).setUv(1, v0).setColor(r, g, bl, ai);
        con.addVertex(b.x() + side.x, b.y() + side.y, b.z() + side.z).setUv(1, v1).setColor(r, g, bl, ai);
        con.addVertex(b.x() - side.x, b.y() - side.y, b.z() - side.z).setUv(0, v1).setColor(r, g, bl, ai);
    }

    @Override
    public boolean shouldRenderOffScreen(PowerBatteryBlockEntity be) {
        // Beams can reach far from the block; don't let frustum culling cut the link
        return be.phase() != PowerBatteryBlockEntity.Phase.IDLE;
    }

    @Override
    public AABB getRenderBoundingBox(PowerBatteryBlockEntity be) {
        // When idle, the box is the block grown by half a block. In every other phase it reaches
        // 12 blocks each way to cover the beam.
        return be.phase() == PowerBatteryBlockEntity.Phase.IDLE
            ? new AABB(be.getBlockPos()).inflate(0.5)
            : new AABB(be.getBlockPos()).inflate(12);
    }
}
