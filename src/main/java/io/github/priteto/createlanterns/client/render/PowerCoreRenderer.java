package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.central.CentralBattery;
import io.github.priteto.createlanterns.central.PowerCoreBlockEntity;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.registry.GLRegistries;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.jetbrains.annotations.Nullable;

/**
 * Draws a {@link PowerCoreBlockEntity}: a green beacon beam while it is guarded, and otherwise, once formed
 * with a light, that light's lantern block scaled up to fit the core's size and tank height.
 */
public final class PowerCoreRenderer implements BlockEntityRenderer<PowerCoreBlockEntity> {
    /** A lantern model's body width, height and the middle of its footprint, in model pixels. */
    private record Shape(float bodyWidth, float height, float middleX, float middleZ) {}

    /**
     * Shape values are in model pixels. This generic shape is also the fallback, and it is the
     * only one drawn with the glow overlay.
     */
    private static final Shape LANTERN = new Shape(7.4f, 16.4f, 8f, 7.5f);
    private static final Shape TERRY = new Shape(9f, 10.32f, 8.06f, 7.94f);
    /**
     * Keyed by the spectrum's name; any name not listed here falls back to LANTERN.
     */
    private static final Map<String, Shape> BRANDS = Map.of(
            "xbox", new Shape(7f, 15f, 8f, 9f),
            "playstation", new Shape(6.4f, 15.2f, 8f, 9f),
            "steam", new Shape(7f, 6.7f, 8f, 9f),
            "whatsapp", new Shape(7f, 11f, 8f, 8.2f),
            "miku", new Shape(16f, 16f, 8f, 8f));
    /** The body width every shape is measured against when sizing it. */
    private static final float BODY_WIDE = 3.9f;

    /**
     * Offsets from the core whose light is sampled; the lantern is drawn with the brightest block and sky
     * light found among them.
     */
    private static final int[][] AROUND = {
            {0, 3, 0},
            {2, 0, 0}, {-2, 0, 0}, {0, 0, 2}, {0, 0, -2},
            {2, 2, 0}, {-2, 2, 0}, {0, 2, 2}, {0, 2, -2}};

    public PowerCoreRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * The scale, in blocks per model pixel, that {@code band}'s lantern shape is drawn at for a core of
     * {@code size} and {@code tankHeight}.
     */
    public static float blocksPerPixel(CentralBattery.Light band, int size, int tankHeight) {
        return blocksPerPixel(shapeOf(band), size, tankHeight);
    }

    /** Terry's shape, the brand's shape, or the generic lantern for no band or an unknown brand. */
    private static Shape shapeOf(@Nullable CentralBattery.Light band) {
        if (band == null) return LANTERN;
        if (band.terry()) return TERRY;
        return BRANDS.getOrDefault(band.spectrum().name(), LANTERN);
    }

    /**
     * For LANTERN: smallest = 3.9 / 7.4 * 16.4, about 8.64. Dividing the height lanternHeight
     * gives by 16.4 means that height times shape.height() comes back out.
     */
    private static float blocksPerPixel(Shape shape, int size, int tankHeight) {
        // The height this shape would have if its body were BODY_WIDE wide.
        float smallest = BODY_WIDE / shape.bodyWidth() * shape.height();
        return CentralBattery.lanternHeight(smallest, size, tankHeight) / shape.height();
    }

    @Override
    public void render(PowerCoreBlockEntity core, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = core.getLevel();
        // With no level there is no game time and no light to sample, so nothing is drawn.
        if (level == null) return;

        // A guarded core draws only a green beacon beam.
        if (core.guarded()) {
            // Forces full alpha onto the spectrum's colour so the beam is opaque.
            int beam = FastColor.ARGB32.opaque(GLRegistries.GREEN.get().hardLight());
            BeaconRenderer.renderBeaconBeam(pose, buffers, BeaconRenderer.BEAM_LOCATION,
                    partialTick, 1f, level.getGameTime(), 1, 1024, beam, 0.2f, 0.25f);
            return;
        }
        CentralBattery.Light band = core.light();
        // An unformed core, or one with no light, draws nothing.
        if (!core.formed() || band == null) return;
        BlockState state = lanternOf(band);
        if (state == null) return;

        Shape shape = shapeOf(band);
        float blockScale = blocksPerPixel(shape, core.size(), core.tankHeight());
        // Game ticks to seconds, at 20 ticks a second.
        float time = (level.getGameTime() + partialTick) / 20f;
        // Brightness follows the charge, with a slow shimmer on top.
        float intensity = 0.28f + 0.5f * core.chargeFraction() + 0.07f * Mth.sin(time * 1.7f);

        pose.pushPose();
        // Starts at the core's horizontal centre, one block below its position.
        pose.translate(0.5, -1, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-(core.facing().toYRot() + 180f)));
        // A block model spans 0 to 1 over 16 pixels, so this makes one model pixel blockScale
        // blocks.
        pose.scale(16f * blockScale, 16f * blockScale, 16f * blockScale);
        // Centre the shape's footprint on the core.
        pose.translate(-shape.middleX() / 16f, 0, -shape.middleZ() / 16f);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, pose, buffers,
                around(level, core.getBlockPos()), overlay, ModelData.EMPTY, null);
        // Draws the queued lantern geometry before the glow is added. Buffer sources that are not
        // a BufferSource are left to flush on their own.
        if (buffers instanceof MultiBufferSource.BufferSource mbs) mbs.endBatch(Sheets.cutoutBlockSheet());
        // Only the generic lantern shape gets the glow overlay.
        if (shape == LANTERN) {
            PowerBatteryRenderer.glow(buffers, pose.last().pose(), Direction.NORTH, band.spectrum(),
                    intensity, 16f * blockScale);
        }
        pose.popPose();
    }

    /** The north-facing default state of the battery block for {@code band}, or null when none matches. */
    private static BlockState lanternOf(CentralBattery.Light band) {
        // Terry has his own block; otherwise the battery whose spectrum matches.
        if (band.terry()) return GLBlocks.TERRY_THE_BATTERY.get().defaultBlockState().setValue(PowerBatteryBlock.FACING, Direction.NORTH);
        for (DeferredBlock<PowerBatteryBlock> block : GLBlocks.POWER_BATTERIES) {
            if (block.get().spectrum() == band.spectrum())
                return block.get().defaultBlockState().setValue(PowerBatteryBlock.FACING, Direction.NORTH);
        }
        return null;
    }

    /**
     * Block and sky light are each maxed on their own, so the result can take them from different
     * spots.
     */
    private static int around(Level level, BlockPos core) {
        int block = 0;
        int sky = 0;
        for (int[] d : AROUND) {
            int packed = LevelRenderer.getLightColor(level, core.offset(d[0], d[1], d[2]));
            block = Math.max(block, LightTexture.block(packed));
            sky = Math.max(sky, LightTexture.sky(packed));
        }
        return LightTexture.pack(block, sky);
    }

    @Override
    public boolean shouldRenderOffScreen(PowerCoreBlockEntity core) {
        // The beam and the scaled lantern reach well past the core's own block.
        return core.guarded() || core.formed();
    }

    public int getViewDistance() {
        // Blocks, measured horizontally only by shouldRender.
        return 256;
    }

    /** Horizontal range only: the height difference to the camera is ignored. */
    @Override
    public boolean shouldRender(PowerCoreBlockEntity entity, Vec3 cam) {
        return Vec3.atCenterOf(entity.getBlockPos()).multiply(1, 0, 1)
                .closerThan(cam.multiply(1, 0, 1), getViewDistance());
    }

    @Override
    public AABB getRenderBoundingBox(PowerCoreBlockEntity core) {
        BlockPos pos = core.getBlockPos();
        // The beam's box: the core's one-block column, up to y 1024.
        if (core.guarded()) return new AABB(pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + 1, 1024, pos.getZ() + 1);
        // The scaled lantern's reach around the core, with some headroom above, widened by half a block.
        CentralBattery.Light band = core.light();
        // The span of 16 model pixels. A null band uses the LANTERN shape, so the box is defined
        // even before a light is set.
        double reach = 16.0 * blocksPerPixel(shapeOf(band), core.size(), core.tankHeight());
        return new AABB(pos.getX() + 0.5 - reach, pos.getY() - 1, pos.getZ() + 0.5 - reach,
                pos.getX() + 0.5 + reach, pos.getY() - 1 + reach * 1.1, pos.getZ() + 0.5 + reach)
                .inflate(0.5);
    }
}
