/*
 * Draws a spinning, hologram-tinted preview of a blueprint at a given GUI centre and size. Item
 * blueprints go through the item renderer with a hard-light look. Block blueprints are scaled so
 * their bounding sphere fits the size, then tilted and rotated. Each remaining part then has its
 * visible faces and any block entity drawn at full brightness. Two static caches support this: the
 * faces each part shows, computed once per blueprint against its neighbours, and one display block
 * entity per part. clear() empties both.
 */
package io.github.priteto.createlanterns.client.gui;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.client.render.DiscardingConsumer;
import io.github.priteto.createlanterns.client.render.FadingConsumer;
import io.github.priteto.createlanterns.client.render.GLRenderTypes;
import io.github.priteto.createlanterns.client.render.HardLightItemLooks;
import io.github.priteto.createlanterns.client.render.HologramRenderer;
import io.github.priteto.createlanterns.client.render.RenderTypeTextures;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public final class BlueprintThumbnail {

    /**
     * Cached once; each Direction's ordinal indexes the faces arrays of ShownPart.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Shared source, reseeded in quads before every lookup so randomised model variants stay the
     * same from frame to frame.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Optional.empty marks parts with no renderable block entity or whose renderer threw, so
     * creation is not retried every frame.
     */
    private static final Map<Blueprint.Part, Optional<BlockEntity>> BLOCK_ENTITY_CACHE = new HashMap<>();
    /**
     * Weak keys let entries go once a blueprint is no longer referenced; Guava weak-key maps
     * compare keys by identity, so equal but distinct blueprints are computed separately.
     */
    private static final Map<Blueprint, List<ShownPart>> SHOWN_PARTS = new MapMaker().weakKeys().makeMap();
    /**
     * Crossing this size drops the whole cache at once in drawEntity rather than evicting single
     * entries.
     */
    private static final int MAX_CACHED_BLOCK_ENTITIES = 48 * 1024;
    /**
     * Fraction of the requested size that an item icon fills.
     */
    static final float ITEM_SHARE = 0.8F;

    private BlueprintThumbnail() {
    }

    /**
     * faces[d.ordinal()] is true where the face toward d should be drawn.
     */
    private record ShownPart(Blueprint.Part part, boolean[] faces) {}

    public static void clear() {
        BLOCK_ENTITY_CACHE.clear();
        SHOWN_PARTS.clear();
    }

    private static List<ShownPart> shownParts(Blueprint blueprint) {
        return SHOWN_PARTS.computeIfAbsent(blueprint, BlueprintThumbnail::findShownParts);
    }

    /**
     * Each part's six faces are tested with Block.shouldRenderFace against the neighbours inside
     * the blueprint. A part with every face culled is dropped entirely, so its unculled quads and
     * block entity are not drawn either.
     */
    private static List<ShownPart> findShownParts(Blueprint blueprint) {
        Design design = new Design(blueprint);
        List<ShownPart> shown = new ArrayList<>();
        for (Blueprint.Part part : blueprint.parts()) {
            boolean[] faces = new boolean[DIRECTIONS.length];
            boolean hidden = true;
            for (Direction direction : DIRECTIONS) {
                faces[direction.ordinal()] = Block.shouldRenderFace(
                        part.state(), design, part.pos(), direction, part.pos().relative(direction));
                // hidden stays true only if all six faces are culled.
                hidden &= !faces[direction.ordinal()];
            }
            if (!hidden) {
                shown.add(new ShownPart(part, faces));
            }
        }
        return List.copyOf(shown);
    }

    public static void draw(GuiGraphics g, Blueprint blueprint, float cx, float cy, float size, float spin,
            Spectrum band, int color, float alpha) {
        // Near-invisible thumbnails skip all work.
        if (alpha <= 0.01F) {
            return;
        }
        if (blueprint.isItem()) {
            drawItem(g, blueprint.item(), cx, cy, size, spin, band, color, alpha);
            return;
        }
        if (blueprint.parts().isEmpty()) {
            return;
        }
        Vec3i dims = blueprint.size();
        List<ShownPart> shownParts = shownParts(blueprint);
        // The radius is half the bounding-box diagonal. For example, 3×4×12 gives a diagonal of 13
        // and a radius of 6.5, so a size of 52 gives a scale of 4 and the box fits at any
        // rotation.
        float radius = 0.5F * (float) Math.sqrt(
                dims.getX() * dims.getX() + dims.getY() * dims.getY() + dims.getZ() * dims.getZ());
        float scale = size / (2.0F * radius);

        // Pending GUI draws are flushed first so they do not mix with the hologram buffers.
        g.flush();
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 120.0F);
        // Y is negated because GUI Y grows downward while block Y grows upward.
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(30.0F));
        pose.mulPose(Axis.YP.rotationDegrees(225.0F + spin));
        // Shifting by half the dimensions centres the box on the origin, so the rotations above
        // pivot around its middle.
        pose.translate(-dims.getX() / 2.0F, -dims.getY() / 2.0F, -dims.getZ() / 2.0F);
        // Every model quad goes into this one hologram type on the block atlas; entitySource
        // instead remaps each render type a block entity asks for.
        RenderType blockType = GLRenderTypes.hologram(InventoryMenu.BLOCK_ATLAS, band, color, false);
        MultiBufferSource entitySource = hologram(g.bufferSource(), band, color, alpha);

        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        for (ShownPart shownPart : shownParts) {
            Blueprint.Part part = shownPart.part();
            boolean[] shown = shownPart.faces();
            pose.pushPose();
            pose.translate(part.pos().getX(), part.pos().getY(), part.pos().getZ());
            if (part.state().getRenderShape() == RenderShape.MODEL) {
                BakedModel model = blocks.getBlockModel(part.state());
                VertexConsumer consumer = g.bufferSource().getBuffer(blockType);
                for (Direction direction : DIRECTIONS) {
                    if (shown[direction.ordinal()]) {
                        quads(consumer, pose, model, part, direction, alpha);
                    }
                }
                // A null side fetches quads not bound to any face; these are never culled.
                quads(consumer, pose, model, part, null, alpha);
            }
            if (part.state().hasBlockEntity()) {
                drawEntity(part, pose, entitySource);
            }
            pose.popPose();
        }
        // Flushes while the pose is still pushed so the thumbnail is drawn before later GUI
        // elements.
        g.flush();
        pose.popPose();
    }

    private static void drawItem(GuiGraphics g, ItemStack stack, float cx, float cy, float size, float spin,
            Spectrum band, int color, float alpha) {
        ItemRenderer items = Minecraft.getInstance().getItemRenderer();
        BakedModel model = items.getModel(stack, Minecraft.getInstance().level, null, 0);
        boolean solid = model.isGui3d();

        g.flush();
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 150.0F);
        float icon = size * ITEM_SHARE;
        pose.scale(icon, -icon, icon);
        // 3D models turn fully with spin. Flat sprites only rock ±25 degrees so they never turn
        // edge-on: spin 90 gives 25, spin 180 gives 0.
        pose.mulPose(Axis.YP.rotationDegrees(
                solid ? spin : 25.0F * (float) Math.sin(Math.toRadians(spin))));
        // Flat item models get flat lighting here, and 3D item lighting is restored after the
        // draw.
        if (!model.usesBlockLight()) {
            Lighting.setupForFlatItems();
        }
        MultiBufferSource source = HardLightItemLooks.hologram(band, color, g.bufferSource());
        if (alpha < 1.0F) {
            source = fading(source, alpha);
        }
        // 0xF000F0 is the packed full-bright light value, so the icon ignores world light.
        items.render(stack, ItemDisplayContext.GUI, false, pose, source, 0xF000F0, OverlayTexture.NO_OVERLAY, model);
        g.flush();
        if (!model.usesBlockLight()) {
            Lighting.setupFor3DItems();
        }
        pose.popPose();
    }

    private static MultiBufferSource fading(MultiBufferSource source, float alpha) {
        // Every buffer requested from the wrapped source gets its vertices faded by alpha.
        return type -> new FadingConsumer(source.getBuffer(type), alpha);
    }

    private static MultiBufferSource hologram(MultiBufferSource.BufferSource buffers, Spectrum band, int color,
            float alpha) {
        return type -> {
            // Only quad-mode, non-glint types with a resolvable texture are redrawn as holograms;
            // anything else goes to DiscardingConsumer and is not drawn.
            ResourceLocation texture = type.mode() == VertexFormat.Mode.QUADS && !RenderTypeTextures.glint(type)
                    ? RenderTypeTextures.of(type) : null;
            if (texture == null) {
                return DiscardingConsumer.INSTANCE;
            }
            VertexConsumer consumer = buffers.getBuffer(GLRenderTypes.hologram(texture, band, color, false));
            return alpha < 1.0F ? new FadingConsumer(consumer, alpha) : consumer;
        };
    }

    private static void drawEntity(Blueprint.Part part, PoseStack pose, MultiBufferSource source) {
        // Display entities need a client level for registry access and setLevel, so none are drawn
        // without one.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        if (BLOCK_ENTITY_CACHE.size() > MAX_CACHED_BLOCK_ENTITIES) {
            BLOCK_ENTITY_CACHE.clear();
        }
        Optional<BlockEntity> entity = BLOCK_ENTITY_CACHE.computeIfAbsent(
                part, BlueprintThumbnail::makeDisplayEntity);
        if (entity.isEmpty()) {
            return;
        }
        BlockEntityRenderer<BlockEntity> renderer = Minecraft.getInstance()
                .getBlockEntityRenderDispatcher().getRenderer(entity.get());
        if (renderer == null) {
            return;
        }
        // The top pose is recorded so a renderer that throws after pushing can be unwound back to
        // it.
        PoseStack.Pose before = pose.last();
        try {
            HologramRenderer.drawPart(() -> renderer.render(
                    entity.get(), 0.0F, pose, source, 0xF000F0, OverlayTexture.NO_OVERLAY));
        } catch (RuntimeException e) {
            // Restore the pose stack and stop drawing this part's block entity.
            while (pose.last() != before) {
                pose.popPose();
            }
            // The failing part is marked empty, so it stays undrawn until the cache is cleared.
            BLOCK_ENTITY_CACHE.put(part, Optional.empty());
        }
    }

    /**
     * A BlockGetter that sees only the blueprint's own parts. Every other position reads as air,
     * so faces on the blueprint's outer edge are always drawn, and there are no block entities.
     */
    private record Design(Map<BlockPos, BlockState> states) implements BlockGetter {
        Design(Blueprint blueprint) {
            // Twice the part count as capacity keeps the map under its resize threshold while
            // filling.
            this(new HashMap<>(blueprint.parts().size() * 2));
            for (Blueprint.Part part : blueprint.parts()) {
                states.put(part.pos(), part.state());
            }
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public int getHeight() {
            return 66;
        }

        @Override
        public int getMinBuildHeight() {
            return -1;
        }
    }

    /**
     * Creates an entity at BlockPos.ZERO from the part's state, loads the part's data with the
     * level's registries, then attaches the level. It returns empty when there is no level, the
     * block is not an EntityBlock, no entity or renderer results, or creation or loading throws.
     */
    private static Optional<BlockEntity> makeDisplayEntity(Blueprint.Part part) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !(part.state().getBlock() instanceof EntityBlock block)) {
            return Optional.empty();
        }
        try {
            BlockEntity entity = block.newBlockEntity(BlockPos.ZERO, part.state());
            if (entity == null || Minecraft.getInstance().getBlockEntityRenderDispatcher()
                    .getRenderer(entity) == null) {
                return Optional.empty();
            }
            if (part.data() != null) {
                entity.loadWithComponents(part.data(), level.registryAccess());
            }
            entity.setLevel(level);
            return Optional.of(entity);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    private static void quads(VertexConsumer consumer, PoseStack pose, BakedModel model, Blueprint.Part part,
            Direction side, float alpha) {
        // A fixed seed on every call makes each face list pick the same variants each frame.
        RANDOM.setSeed(42L);
        for (BakedQuad quad : model.getQuads(part.state(), side, RANDOM, ModelData.EMPTY, null)) {
            // White vertex colour keeps the texture's own colour, and only alpha changes per
            // thumbnail.
            consumer.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, alpha, 0xF000F0, OverlayTexture.NO_OVERLAY);
        }
    }
}
