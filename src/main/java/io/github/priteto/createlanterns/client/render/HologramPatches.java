package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * The blueprint: unplaced slots as transparent ghosts in the world.
 */
public final class HologramPatches {
    /** Render layers; every mesh keeps one buffer set per layer. */
    private static final List<RenderType> LAYERS = HologramPieces.LAYERS;

    /** Longest spread of start times across one wave. */
    private static final int STAGGER_TICKS = 10;

    /** Birth streams this long before its strike lands. */
    private static final int LEAD_TICKS = 6;

    /** Wave size at which the spread reaches its full length. */
    private static final int STAGGER_FULL_AT = 8;

    /** Distance within which the owner is the source and beams are drawn. */
    private static final double REACH = 48;

    /** Every ghost-bearing construct, by ship id. */
    private static final Map<UUID, Mesh> MESHES = new HashMap<>();

    /**
     * The piece count of the most recent fill.
     */
    private static int lastFilled;

    private HologramPatches() {
    }

    /** A mutable ghost slot; its blockstate is re-sampled as the world changes. */
    private static final class Patch {
        final BlockPos pos;
        BlockState state = Blocks.AIR.defaultBlockState();
        int @Nullable [][] layers;
        /**
         * Start of placement, in game ticks.
         */
        double start;
        /** Dissolve order: height plus hash. */
        float dissolveKey;
        /**
         * One-shot flags for effects, so each fires at most once per piece.
         */
        boolean streamed;
        boolean sparked;
        boolean dusted;

        Patch(BlockPos pos) {
            this.pos = pos;
        }

        boolean shows() {
            return !this.state.isAir();
        }
    }

    /** A removed piece playing its crumble. */
    private record Ghost(Patch patch, double start) {
    }

    /**
     * One construct's ghosts: their patches, crumbling ghosts, and still and live buffers per half
     * and layer.
     */
    private static final class Mesh {
        final UUID id;
        final Long2ObjectOpenHashMap<Patch> patches = new Long2ObjectOpenHashMap<>();
        final List<Ghost> ghosts = new ArrayList<>();

        /** Still buffers, indexed [half][layer]; half 1 holds the second half of two-light constructs. */
        final VertexBuffer[][] buffers = new VertexBuffer[2][LAYERS.size()];
        final boolean[][] filled = new boolean[2][LAYERS.size()];
        /** Overlay buffers, filled only with a shader pack. */
        final VertexBuffer[] overlays = new VertexBuffer[LAYERS.size()];
        final boolean[] overlaid = new boolean[LAYERS.size()];

        /** The changing subset: placing, dissolving and crumbling pieces. */
        final VertexBuffer[][] live = new VertexBuffer[2][LAYERS.size()];
        final boolean[][] liveFilled = new boolean[2][LAYERS.size()];
        final VertexBuffer[] liveOverlays = new VertexBuffer[LAYERS.size()];
        final boolean[] liveOverlaid = new boolean[LAYERS.size()];

        /** Minimum slot, the origin vertices are offset from. */
        BlockPos base = BlockPos.ZERO;
        /** Outline grid; null when outlines aren't wanted. */
        @Nullable
        BlockPos grid;
        /** The grid the still buffers were built against. */
        @Nullable
        BlockPos madeGrid;

        /** Signature of the pieces the grid was last built from. */
        long outlined;

        /** Still patches at the last fill; -1 forces a rebuild. */
        int settled = -1;

        /** Piece count of the still pass, kept between rebuilds. */
        int drawnStill;

        @Nullable
        ClientPatches.Ship ship;
        ConstructsPayload.Entry entry;
        /**
         * False until the first sync, which must run even with a null ship.
         */
        boolean seen;
        boolean dirty = true;
        /**
         * Whether the previous fill happened while changing.
         */
        boolean wasChanging;
        boolean madePack;
        /**
         * Integer.MIN_VALUE marks buffers built without a split.
         */
        int madeMiddle = Integer.MIN_VALUE;

        /** Time the last piece finishes placing. */
        double settles = Double.NEGATIVE_INFINITY;


        Mesh(UUID id, ConstructsPayload.Entry entry) {
            this.id = id;
            this.entry = entry;
        }

        ConstructsPayload.Light light() {
            return this.entry.light();
        }

        boolean dissolving() {
            return this.entry.light().dissolvingAt() >= 0;
        }

        /** Drops pieces that left and staggers the new ones. */
        void sync(ClientLevel level, ClientSubLevel sub, @Nullable ClientPatches.Ship now, double now0) {
            // A ship object identical to the one last synced means nothing to do, so the
            // comparison is by reference. Any change to the ship's pieces must arrive as a new
            // Ship instance or it is never seen. A null ship is synced once, then skipped.
            if (this.seen && this.ship == now) return;

            this.seen = true;
            this.ship = now;

            // Take the ship's latest entry so colors follow it.
            if (now != null) this.entry = now.entry();

            List<Patch> fresh = new ArrayList<>();

            var it = this.patches.long2ObjectEntrySet().fastIterator();
            while (it.hasNext()) {
                var e = it.next();

                // With a null ship no position is kept, so every patch is removed.
                if (now != null && now.positions().contains(e.getLongKey())) continue;

                Patch patch = e.getValue();

                // Crumble visibly unless the piece left quietly.
                if (patch.shows()
                        && !dissolving()
                        && size(patch, now0) > 0.001f
                        && !ClientPatches.leftQuietly(e.getLongKey())) crumble(sub, patch, now0);

                it.remove();
                this.dirty = true;
            }

            if (now != null) {
                for (long l : now.positions()) {
                    // Existing patches keep their start times; only new positions are staggered.
                    if (this.patches.containsKey(l)) continue;

                    Patch patch = new Patch(BlockPos.of(l));
                    this.patches.put(l, patch);
                    fresh.add(patch);
                    this.dirty = true;
                }

                stagger(level, sub, now, fresh, now0);
            }

            // Order matters: stagger sets start times, keys derives settles from them, and states
            // relies on dissolve keys through size() when deciding to crumble.
            keys();
            states(level, sub, now0);
        }

        /** Staggers start times by distance from the source within each batch. */
        private void stagger(ClientLevel level, ClientSubLevel sub, ClientPatches.Ship now, List<Patch> fresh, double now0) {
            if (fresh.isEmpty()) return;

            Vec3 from = source(level, sub, now);

            // Group the new pieces by the tick they formed at.
            Map<Long, List<Patch>> batches = new HashMap<>();
            for (Patch patch : fresh) {
                batches
                    .computeIfAbsent(now.formedAt(patch.pos.asLong()), k -> new ArrayList<>())
                    .add(patch);
            }

            // Each batch spreads over its own depth.
            for (var entry : batches.entrySet()) {
                List<Patch> batch = entry.getValue();

                double nearest = Double.MAX_VALUE;
                double farthest = 0;
                for (Patch patch : batch) {
                    double d = from.distanceTo(Vec3.atCenterOf(patch.pos));
                    nearest = Math.min(nearest, d);
                    farthest = Math.max(farthest, d);
                }

                // The spread grows with the batch size, capped at STAGGER_TICKS.
                float span = STAGGER_TICKS * Math.min(1f, (batch.size() - 1f) / STAGGER_FULL_AT);

                for (Patch patch : batch) {
                    double d = from.distanceTo(Vec3.atCenterOf(patch.pos));
                    // When every piece is the same distance from the source, t stays 0 rather than
                    // dividing by zero.
                    float t = farthest - nearest > 0.001 ? (float) ((d - nearest) / (farthest - nearest)) : 0;

                    // Depth carries most of the order; a hash keeps the front ragged.
                    patch.start = (double) entry.getKey() + span * (0.8f * t + 0.2f * HologramPieces.hash(patch.pos, 3));

                    // Pieces already near or past their start skip the stream and spark effects.
                    patch.streamed = now0 > patch.start - 3.0;
                    patch.sparked = now0 >= patch.start;
                }
            }
        }

        /** Computes the settle time and per-piece dissolve keys: height-based, with hashed jitter. */
        private void keys() {
            int low = Integer.MAX_VALUE;
            int high = Integer.MIN_VALUE;
            double settled = Double.NEGATIVE_INFINITY;

            for (Patch patch : this.patches.values()) {
                low = Math.min(low, patch.pos.getY());
                high = Math.max(high, patch.pos.getY());
                // Placing takes 8 ticks, matching the 8.0 divisor in size and flash and the test
                // in live.
                settled = Math.max(settled, patch.start + 8.0);
            }

            this.settles = settled;

            for (Patch patch : this.patches.values()) {
                // The top row gets height 0 and the bottom row 1, so higher pieces get lower keys.
                // With low 60, high 70 and y 65, height is 0.5 and the key is 0.3 + 0.4 * hash.
                float height = high > low ? Mth.clamp((float) (high - patch.pos.getY()) / (high - low), 0, 1) : 0;
                patch.dissolveKey = 0.6f * height + 0.4f * HologramPieces.hash(patch.pos, 2);
            }
        }

        /** Re-samples block states and retessellates changed pieces. */
        void states(ClientLevel level, ClientSubLevel sub, double now) {
            for (Patch patch : this.patches.values()) {
                BlockState state = level.getBlockState(patch.pos);

                // Reference equality: block states are shared instances.
                if (state == patch.state) continue;

                if (patch.shows()
                        && state.isAir()
                        && !dissolving()
                        && size(patch, now) > 0.001f
                        && !ClientPatches.leftQuietly(patch.pos.asLong())) crumble(sub, patch, now);

                patch.state = state;
                patch.layers = state.isAir() ? null : HologramPieces.tessellate(level, patch.pos, state);
                this.dirty = true;
            }
        }

        /**
         * The ghost gets its own Patch holding the old state and layers. The caller then replaces
         * the original's state and layers, and the ghost keeps drawing the removed shape.
         */
        private void crumble(ClientSubLevel sub, Patch patch, double now) {
            if (patch.layers != null) {
                Patch ghost = new Patch(patch.pos);

                ghost.state = patch.state;
                ghost.layers = patch.layers;

                this.ghosts.add(new Ghost(ghost, now));
            }

            // The crumble effect fires even when the piece had no layers to keep.
            HologramPieces.crumbleFx(sub.renderPose().transformPosition(Vec3.atCenterOf(patch.pos)), this.entry.colorAt(patch.pos.getX(), HologramRenderer.middleX(sub)));
        }

        float size(Patch patch, double now) {
            // Placement progress over 8 ticks; it is negative before the start.
            float place = PieceTiming.placedSize((float) ((now - patch.start) / 8.0));
            if (place <= 0) return 0;

            return place * HologramPieces.size(light(), now, 0, patch.dissolveKey);
        }

        float flash(Patch patch, double now) {
            return Math.max(PieceTiming.placedFlash((float) ((now - patch.start) / 8.0)), HologramPieces.flash(light(), now, 0, patch.dissolveKey));
        }

        /** Whether the mesh may need refilling this frame. */
        boolean changing(double now) {
            return this.dirty || !this.ghosts.isEmpty() || dissolving() || now < this.settles;
        }

        /** A piece changes each frame only while placing or dissolving — the rest of the blueprint waits still. */
        boolean live(Patch patch, double now) {
            // A dissolving mesh makes every piece live, so the still pass empties.
            return dissolving() || now < patch.start + 8.0;
        }

        void fill(ClientLevel level, double now, boolean pack, int middle) {
            int x = Integer.MAX_VALUE;
            int y = Integer.MAX_VALUE;
            int z = Integer.MAX_VALUE;
            int still = 0;

            for (Patch patch : this.patches.values()) {
                x = Math.min(x, patch.pos.getX());
                y = Math.min(y, patch.pos.getY());
                z = Math.min(z, patch.pos.getZ());

                // Still patches are counted so that a piece settling triggers a rebuild of the
                // still pass.
                if (!live(patch, now)) still++;
            }

            for (Ghost ghost : this.ghosts) {
                x = Math.min(x, ghost.patch().pos.getX());
                y = Math.min(y, ghost.patch().pos.getY());
                z = Math.min(z, ghost.patch().pos.getZ());
            }

            // An empty mesh with no ghosts uses the origin as its base.
            BlockPos o = x == Integer.MAX_VALUE ? BlockPos.ZERO : new BlockPos(x, y, z);

            // A new base, still count, pack or middle means the still pass must be rebuilt.
            boolean rebase = this.dirty || !o.equals(this.base) || still != this.settled || this.madePack != pack || this.madeMiddle != middle;
            this.base = o;
            this.settled = still;

            if (HologramOutlines.wanted(this.entry)) {
                // Signature over the shown pieces and whether each is near full size.
                long sign = 0;

                for (Patch patch : this.patches.values()) {
                    float size = size(patch, now);
                    // XOR makes the signature independent of iteration order. Shifting the
                    // position left one bit leaves room for the near-full flag, so a piece
                    // crossing 0.85 flips the signature.
                    if (patch.shows() && size > 0.001f) sign ^= HashCommon.mix(patch.pos.asLong() * 2 + (size >= 0.85f ? 1 : 0));
                }

                // Ghosts change the signature too.
                for (Ghost ghost : this.ghosts) {
                    // The ghost's start tick goes into the signature, so a new crumble at a known
                    // position still forces a new grid.
                    sign ^= HashCommon.mix(ghost.patch().pos.asLong() * 31 + (long) ghost.start());
                }

                if (rebase || sign != this.outlined || !HologramOutlines.kept(this.entry, this.id)) {
                    HologramOutlines.Cells cells = HologramOutlines.cells();

                    for (Patch patch : this.patches.values()) {
                        float size = size(patch, now);
                        if (patch.shows() && size > 0.001f) {
                            cells.add(patch.pos.getX(), patch.pos.getY(), patch.pos.getZ(), HologramOutlines.fills(level, patch.pos, patch.state), size >= 0.85f);
                        }
                    }

                    for (Ghost ghost : this.ghosts) {
                        BlockPos pos = ghost.patch().pos;
                        cells.add(pos.getX(), pos.getY(), pos.getZ(), HologramOutlines.fills(level, pos, ghost.patch().state), false);
                    }

                    this.grid = HologramOutlines.buildFromPieces(this.id, cells);
                    this.outlined = sign;
                }
            } else {
                this.grid = null;
            }

            // A changed grid changes the cells baked into the still pass.
            if (!Objects.equals(this.grid, this.madeGrid)) {
                this.madeGrid = this.grid;
                rebase = true;
            }

            // The still pass is rebuilt only on rebase. The live pass below is rebuilt on every
            // fill.
            if (rebase) this.drawnStill = layers(level, now, pack, middle, false, this.buffers, this.filled, this.overlays, this.overlaid);

            // This holds the count of the mesh filled most recently, not a sum over meshes.
            lastFilled = this.drawnStill + layers(level, now, pack, middle, true, this.live, this.liveFilled, this.liveOverlays, this.liveOverlaid);

            this.madePack = pack;
            this.madeMiddle = middle;
            this.dirty = false;
        }

        /** Tessellates one pass of one mesh into its (base-relative) buffers. */
        private int layers(ClientLevel level, double now, boolean pack, int middle, boolean live, VertexBuffer[][] outs, boolean[][] onto, VertexBuffer[] overlayOut, boolean[] wrote) {
            // The count is per layer, so a piece with recipes in several layers is counted once
            // for each.
            int count = 0;

            for (int layer = 0; layer < LAYERS.size(); layer++) {
                BufferBuilder single = null;
                BufferBuilder split = null;
                BufferBuilder shell = null;

                for (Patch patch : this.patches.values()) {
                    int[] recipe = patch.layers != null ? patch.layers[layer] : null;
                    if (recipe == null) continue;

                    // Each patch goes into exactly one of the two passes, chosen by live().
                    if (live(patch, now) != live) continue;

                    float size = size(patch, now);
                    if (size <= 0.001f) continue;

                    // A flash of 1 gives 240, a flash of 0.5 gives 120.
                    int glow = Math.round(flash(patch, now) * 240);
                    // The base is the minimum slot, so these offsets are never negative. For pos
                    // (105, 64, -3) and base (100, 60, -10) the centre is (5.5, 4.5, 7.5).
                    float px = patch.pos.getX() - this.base.getX() + 0.5f;
                    float py = patch.pos.getY() - this.base.getY() + 0.5f;
                    float pz = patch.pos.getZ() - this.base.getZ() + 0.5f;

                    int fingers = HologramPieces.cell(patch.pos, this.grid);

                    // Integer.MIN_VALUE means no split, and every piece goes to the half-0
                    // buffers.
                    if (middle != Integer.MIN_VALUE && SableConstructs.isSecondHalf(patch.pos.getX(), middle)) {
                        split = split != null ? split : new BufferBuilder(HologramPieces.SECOND_BYTES, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                        HologramPieces.put(split, recipe, px, py, pz, size, glow, fingers, true);
                    } else {
                        single = single != null ? single : new BufferBuilder(HologramPieces.BYTES, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                        HologramPieces.put(single, recipe, px, py, pz, size, glow, fingers, pack);
                    }

                    if (pack) {
                        shell = shell != null ? shell : new BufferBuilder(HologramPieces.OVERLAY_BYTES, VertexFormat.Mode.QUADS, HologramPieces.OVERLAY_FORMAT);
                        HologramPieces.put(shell, recipe, px, py, pz, size, glow, fingers, false);
                    }

                    count++;
                }

                // Crumbling ghosts only go into the live pass.
                for (Ghost ghost : live ? this.ghosts : List.<Ghost>of()) {
                    Patch patch = ghost.patch();

                    int[] recipe = patch.layers != null ? patch.layers[layer] : null;
                    // A crumble plays over 12 ticks; tick drops the ghost after 13.
                    float age = (float) ((now - ghost.start()) / 12.0);
                    float size = PieceTiming.crumbleSize(age);
                    if (recipe == null || size <= 0.001f) continue;

                    int glow = Math.round(PieceTiming.crumbleFlash(age) * 240);
                    float px = patch.pos.getX() - this.base.getX() + 0.5f;
                    float py = patch.pos.getY() - this.base.getY() + 0.5f;
                    float pz = patch.pos.getZ() - this.base.getZ() + 0.5f;

                    int fingers = HologramPieces.cell(patch.pos, this.grid);

                    if (middle != Integer.MIN_VALUE && SableConstructs.isSecondHalf(patch.pos.getX(), middle)) {
                        split = split != null ? split : new BufferBuilder(HologramPieces.SECOND_BYTES, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                        HologramPieces.put(split, recipe, px, py, pz, size, glow, fingers, true);
                    } else {
                        single = single != null ? single : new BufferBuilder(HologramPieces.BYTES, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                        HologramPieces.put(single, recipe, px, py, pz, size, glow, fingers, pack);
                    }

                    if (pack) {
                        shell = shell != null ? shell : new BufferBuilder(HologramPieces.OVERLAY_BYTES, VertexFormat.Mode.QUADS, HologramPieces.OVERLAY_FORMAT);
                        HologramPieces.put(shell, recipe, px, py, pz, size, glow, fingers, false);
                    }
                }

                // These flags decide whether buffer() and overlay() return the buffer for this
                // layer.
                onto[0][layer] = HologramPieces.upload(single, outs[0], layer);
                onto[1][layer] = HologramPieces.upload(split, outs[1], layer);
                wrote[layer] = HologramPieces.upload(shell, overlayOut, layer);
            }

            return count;
        }

        /** Per-tick particles: stream and spark as pieces start, dust while dissolving. */
        void effects(ClientLevel level, ClientSubLevel sub, long now) {
            int middle = HologramRenderer.middleX(sub);
            Player player = level.getPlayerByUUID(this.entry.owner());
            Pose3dc pose = sub.logicalPose();
            ConstructsPayload.Light light = light();

            // Dust spread over the crumble window, scaled by piece count and density.
            float crumbleTicks = Math.max(1.0f, 0.24499999f * light.dissolveTicks());
            // Dust per piece is clamped to 0.5..8, and an empty mesh counts as 1 piece to avoid
            // dividing by zero. With 150 pieces, density 1 and a 9.8-tick window, this gives 2 /
            // 9.8, about 0.2 per tick.
            float dustPerTick = Mth.clamp(300.0f / Math.max(1, this.patches.size()), 0.5f, 8f) * Fx.density() / crumbleTicks;
            Vec3 windAxis = HologramPieces.wind(this.id);

            for (Patch patch : this.patches.values()) {
                if (!patch.shows()) continue;

                int color = this.entry.colorAt(patch.pos.getX(), middle);
                Fx.light(GLRegistries.byHardLight(color));

                Vec3 local = Vec3.atCenterOf(patch.pos);
                // The supplier yields null once the sub-level is removed, since the particle may
                // outlive it.
                Supplier<Vec3> near = () -> sub.isRemoved() ? null : sub.renderPose().transformPosition(local);

                // The stream leaves the owner shortly before each piece starts.
                if (!patch.streamed && now > patch.start - LEAD_TICKS) {
                    patch.streamed = true;
                    if (player != null) HologramPieces.stream(player, near, color);
                }

                if (!patch.sparked && now >= patch.start) {
                    patch.sparked = true;
                    HologramPieces.gather(near, color);
                }

                // Each piece sheds dust once its dissolve passes 0.3, until it is gone.
                if (light.dissolvingAt() >= 0 && !patch.dusted) {
                    float scatter = HologramPieces.local(light.dissolved(now), patch.dissolveKey);
                    // Pieces below 0.3 shed nothing yet and stay eligible on later ticks. Once a
                    // piece reaches 1 it is marked and never checked again.
                    if (scatter < 0.3f) continue;

                    if (scatter >= 1) {
                        patch.dusted = true;
                        continue;
                    }

                    // The fractional part rounds up at random.
                    int dust = (int) dustPerTick + (Fx.random().nextFloat() < dustPerTick % 1 ? 1 : 0);
                    if (dust > 0) HologramPieces.shed(pose, local, size(patch, now), windAxis, color, dust);
                }
            }
        }

        void close() {
            close(this.buffers, this.filled, this.overlays, this.overlaid);
            close(this.live, this.liveFilled, this.liveOverlays, this.liveOverlaid);
        }

        private static void close(VertexBuffer[][] meshes, boolean[][] flags, VertexBuffer[] overlayMeshes, boolean[] overlayFlags) {
            for (int layer = 0; layer < LAYERS.size(); layer++) {
                // Index 0 is the main half, index 1 the second half of two-light constructs.
                for (int side = 0; side < meshes.length; side++) {
                    if (meshes[side][layer] != null) meshes[side][layer].close();
                    meshes[side][layer] = null;
                    flags[side][layer] = false;
                }

                if (overlayMeshes[layer] != null) overlayMeshes[layer].close();
                overlayMeshes[layer] = null;
                overlayFlags[layer] = false;
            }
        }
    }

    /** Where a ship's blocks bloom from: the owner's ring anchor when near, else the centre of its blocks. */
    private static Vec3 source(ClientLevel level, ClientSubLevel sub, ClientPatches.Ship now) {
        Player player = level.getPlayerByUUID(now.owner());
        Pose3dc pose = sub.logicalPose();
        // The squared distance avoids a square root. The anchor is moved into ship-local space
        // because patch positions are local.
        if (player != null && player.position().distanceToSqr(pose.position().x(), pose.position().y(), pose.position().z()) < REACH * REACH) {
            return pose.transformPositionInverse(RingEffects.anchor(player));
        }

        long n = 0;
        double x = 0;
        double y = 0;
        double z = 0;

        for (long l : now.positions()) {
            x += BlockPos.getX(l) + 0.5;
            y += BlockPos.getY(l) + 0.5;
            z += BlockPos.getZ(l) + 0.5;
            n++;
        }

        // A ship with no positions falls back to the origin.
        return n == 0 ? Vec3.ZERO : new Vec3(x / n, y / n, z / n);
    }

    /** The constructs worth decorating this frame: registered, or still crumbling. */
    public static List<ClientSubLevel> shown(ClientLevel level) {
        List<ClientSubLevel> out = new ArrayList<>();

        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return out;

        for (ClientPatches.Ship ship : ClientPatches.ships()) {
            if (!(container.getSubLevel(ship.id()) instanceof ClientSubLevel sub)) continue;
            if (!sub.isRemoved()) out.add(sub);
        }

        for (Mesh mesh : MESHES.values()) {
            // Ships still registered were added above.
            if (mesh.ship != null && ClientPatches.of(mesh.id) != null) continue;

            if (mesh.ghosts.isEmpty()) continue;
            if (!(container.getSubLevel(mesh.id) instanceof ClientSubLevel sub)) continue;

            // The contains check keeps a sub-level from being listed twice.
            if (!sub.isRemoved() && !out.contains(sub)) out.add(sub);
        }

        return out;
    }

    /**
     * Syncs and refills the meshes of the given sub-levels, skipping those that are still and
     * already built for the current settings.
     */
    static void prepare(ClientLevel level, Collection<ClientSubLevel> shown, double now, boolean pack) {
        for (ClientSubLevel sub : shown) {
            ClientPatches.Ship ship = ClientPatches.of(sub);

            Mesh mesh = MESHES.get(sub.getUniqueId());
            if (mesh == null) {
                // A mesh is only created for a registered ship. A sub-level without a mesh or ship
                // is skipped.
                if (ship == null) continue;
                mesh = new Mesh(sub.getUniqueId(), ship.entry());
                MESHES.put(mesh.id, mesh);
            }

            mesh.sync(level, sub, ship, now);

            // Splitting by the middle only happens with a shader pack and a two-light entry;
            // otherwise one set of buffers holds everything.
            int middle = pack && mesh.entry.twoLights() ? HologramRenderer.middleX(sub) : Integer.MIN_VALUE;

            boolean changing = mesh.changing(now);
            boolean settled = !HologramOutlines.wanted(mesh.entry) || HologramOutlines.kept(mesh.entry, mesh.id);

            // The wasChanging check forces one more fill on the first frame after changes stop, so
            // the still pass is rebuilt with the pieces that just settled.
            if (!changing && !mesh.wasChanging && mesh.madePack == pack && mesh.madeMiddle == middle && settled) {
                continue;
            }

            mesh.fill(level, now, pack, middle);
            mesh.wasChanging = changing;
        }
    }

    /** The entry a mesh was last synced with, or null without a mesh. */
    @Nullable
    public static ConstructsPayload.Entry entry(UUID id) {
        Mesh mesh = MESHES.get(id);
        return mesh != null ? mesh.entry : null;
    }

    /** A tessellated pass, ready to draw, or null when nothing belongs in it. */
    @Nullable
    static VertexBuffer buffer(UUID id, int half, int layer, boolean live) {
        Mesh mesh = MESHES.get(id);
        if (mesh == null) return null;
        return live ? mesh.liveFilled[half][layer] ? mesh.live[half][layer] : null : mesh.filled[half][layer] ? mesh.buffers[half][layer] : null;
    }

    /** The overlay's pass, or null (only tessellated with a shader pack). */
    @Nullable
    static VertexBuffer overlay(UUID id, int layer, boolean live) {
        Mesh mesh = MESHES.get(id);
        if (mesh == null) return null;
        return live ? mesh.liveOverlaid[layer] ? mesh.liveOverlays[layer] : null : mesh.overlaid[layer] ? mesh.overlays[layer] : null;
    }

    /**
     * The view matrix moved to a ship's render pose, plus the offset to the mesh's base slot,
     * since buffers hold base-relative positions.
     */
    static Matrix4f modelView(Matrix4f base, ClientSubLevel sub, Vec3 camera) {
        Mesh mesh = MESHES.get(sub.getUniqueId());
        BlockPos at = mesh != null ? mesh.base : BlockPos.ZERO;

        Pose3dc pose = sub.renderPose();
        Vector3dc position = pose.position();
        Vector3dc pivot = pose.rotationPoint();
        Vector3dc scale = pose.scale();

        // Order: ship position relative to the camera, then orientation and scale about the pivot,
        // then the base offset that vertices are relative to.
        return new Matrix4f(base)
            .translate((float) (position.x() - camera.x), (float) (position.y() - camera.y), (float) (position.z() - camera.z))
            .rotate(new Quaternionf(pose.orientation()))
            .scale((float) scale.x(), (float) scale.y(), (float) scale.z())
            .translate((float) (at.getX() - pivot.x()), (float) (at.getY() - pivot.y()), (float) (at.getZ() - pivot.z()));
    }

    @Nullable
    // Only positions that ClientPatches hides and that lie inside a sub-level belong to a mesh.
    private static Patch patch(Level level, BlockPos pos) {
        // The cheap checks run first. patch() returning non-null means a containing sub-level and
        // its mesh exist, which the callers below rely on.
        if (MESHES.isEmpty() || !ClientPatches.hides(pos)) return null;
        if (Sable.HELPER.getContaining(level, pos) == null) return null;

        Mesh mesh = MESHES.get(Sable.HELPER.getContaining(level, pos).getUniqueId());
        return mesh != null ? mesh.patches.get(pos.asLong()) : null;
    }

    /** Blueprint scale at {@code pos}, or full size when nothing holds it there. **/
    public static float size(Level level, BlockPos pos, float partial) {
        Patch patch = patch(level, pos);
        if (patch == null) return 1;

        Mesh mesh = MESHES.get(Sable.HELPER.getContaining(level, pos).getUniqueId());
        return mesh.size(patch, level.getGameTime() + (double) partial);
    }

    /** Strike flash (0..1) at {@code pos}, or 0. */
    public static float flash(Level level, BlockPos pos, float partial) {
        Patch patch = patch(level, pos);
        if (patch == null) return 0;

        Mesh mesh = MESHES.get(Sable.HELPER.getContaining(level, pos).getUniqueId());
        return mesh.flash(patch, level.getGameTime() + (double) partial);
    }

    /** True while {@code pos} is placing or dissolving. */
    public static boolean changing(Level level, BlockPos pos, float partial) {
        Patch patch = patch(level, pos);
        if (patch == null) return false;

        Mesh mesh = MESHES.get(Sable.HELPER.getContaining(level, pos).getUniqueId());
        double now = level.getGameTime() + (double) partial;
        // This is the same test as Mesh.live, applied to a single position.
        return mesh.dissolving() || now < patch.start + 8.0;
    }

    /** A mesh exists and has been through one sync. */
    public static boolean ready(UUID id) {
        Mesh mesh = MESHES.get(id);
        return mesh != null && mesh.seen;
    }

    /** {@code [finished, placing, crumbling]} counts. */
    public static int[] counts(UUID id, double now) {
        Mesh mesh = MESHES.get(id);
        if (mesh == null) return new int[3];

        int finished = 0;
        int placing = 0;

        for (Patch patch : mesh.patches.values()) {
            if (!patch.shows()) continue;

            float size = mesh.size(patch, now);
            // While dissolving, no piece counts as finished; full-size pieces count as placing.
            if (size >= 0.999f && !mesh.dissolving()) finished++;
            else if (size > 0.001f) placing++;
        }

        return new int[]{finished, placing, mesh.ghosts.size()};
    }

    /** Whether any mesh is left to draw or fade. */
    public static boolean lingers() {
        return !MESHES.isEmpty();
    }

    public static int lastFilled() {
        return lastFilled;
    }

    /** Particles, state upkeep, and retiring finished constructs. */
    public static void tick(ClientLevel level) {
        if (MESHES.isEmpty()) return;

        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        long now = level.getGameTime();

        Iterator<Mesh> it = MESHES.values().iterator();
        while (it.hasNext()) {
            Mesh mesh = it.next();

            ClientSubLevel sub = container != null && container.getSubLevel(mesh.id) instanceof ClientSubLevel found && !found.isRemoved() ? found : null;

            // Ghosts only age out while the sub-level exists. A removal marks the mesh dirty so
            // the live pass drops them.
            if (sub != null && mesh.ghosts.removeIf(ghost -> now - ghost.start() > 13.0)) {
                mesh.dirty = true;
            }

            // Reads as "sub gone, or (unregistered, no ghosts and already synced against null)". A
            // mesh whose sub-level vanished is always retired at once, ghosts and all; otherwise
            // the mesh lingers until its crumbles finish.
            if (sub == null || ClientPatches.of(mesh.id) == null && mesh.ghosts.isEmpty() && mesh.ship == null) {
                mesh.close();
                it.remove();
                continue;
            }

            // A ship no longer registered syncs once against nothing, crumbling its pieces.
            if (ClientPatches.of(mesh.id) == null && mesh.ship != null) mesh.sync(level, sub, null, now);
            mesh.states(level, sub, now);
            mesh.effects(level, sub, now);
        }
    }

    /**
     * Beams from the owner's ring to each piece while it places.
     */
    public static void renderBeams(ClientLevel level, Vec3 camera, float partial) {
        if (MESHES.isEmpty()) return;

        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        double now = (double) level.getGameTime() + partial;
        // Time in seconds, at 20 ticks per second.
        float time = (float) (now / 20);

        // Light beams first, then dark ones.
        for (boolean dark : new boolean[]{false, true}) {
            VertexConsumer out = null;
            RenderType layer = GLRenderTypes.beam(dark);

            for (Mesh mesh : MESHES.values()) {
                // A settled mesh has no piece inside its beam window.
                if (now >= mesh.settles) continue;

                if (!(container.getSubLevel(mesh.id) instanceof ClientSubLevel sub) || sub.isRemoved()) continue;

                Player player = level.getPlayerByUUID(mesh.entry.owner());
                if (player == null) continue;

                Vec3 startAt = RingAnchors.position(player, partial).subtract(camera);
                Vector3f from = new Vector3f((float) startAt.x, (float) startAt.y, (float) startAt.z);

                Pose3dc pose = sub.renderPose();
                int middle = HologramRenderer.middleX(sub);

                for (Patch patch : mesh.patches.values()) {
                    // Each beam runs on its own piece's timing.
                    float depart = (float) ((now - (patch.start - LEAD_TICKS)) / (8.0 + LEAD_TICKS));
                    if (depart <= 0 || depart >= 1) continue;
                    if (!patch.shows()) continue;

                    ConstructsPayload.Entry half = mesh.entry.at(patch.pos.getX(), middle);
                    Spectrum band = half.band();
                    if (band.dark() != dark) continue;

                    Vec3 endAt = pose.transformPosition(Vec3.atCenterOf(patch.pos)).subtract(camera);

                    // Skip pieces too far from the ring.
                    if (endAt.distanceToSqr(startAt) > REACH * REACH) continue;

                    int rgb = dark ? band.light().primary() : half.color();
                    int core = dark ? band.light().hot() : Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6f);

                    // The beam tip reaches the piece at depart 0.45 and stays there.
                    Vector3f to = new Vector3f(from).lerp(new Vector3f((float) endAt.x, (float) endAt.y, (float) endAt.z), Ease.outCubic(Math.min(1.0f, depart / 0.45f)));
                    // The beam fades in over the first tenth and fades out from 0.55 to the end.
                    float keep = Ease.smoothstep(0.0f, 0.1f, depart) * (1.0f - Ease.smoothstep(0.55f, 1.0f, depart));

                    // The buffer is fetched lazily, so a layer with nothing to draw is never
                    // ended.
                    if (out == null) out = HologramPieces.BEAMS.getBuffer(layer);

                    PowerBatteryRenderer.drawRibbon(out, from, to, 0.09f, time, rgb, 0.22f * keep);
                    PowerBatteryRenderer.drawRibbon(out, from, to, 0.025f, time * 1.4f, core, 0.55f * keep);
                }
            }

            if (out != null) HologramPieces.BEAMS.endBatch(layer);
        }
    }

    /** Drops every mesh and its buffers. */
    public static void clear() {
        for (Mesh mesh : MESHES.values()) {
            mesh.close();
        }
        MESHES.clear();
    }
}
