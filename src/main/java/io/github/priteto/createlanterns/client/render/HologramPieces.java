package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ConstructWaver;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.network.FxPayload;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.Waver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

public final class HologramPieces {

    /**
     * Layer indices into every per-layer array below follow this list's order.
     */
    static final List<RenderType> LAYERS = RenderType.chunkBufferLayers();

    /** How much of the overall sweep is spent staggering pieces by their key; each piece's own sweep takes the rest. */
    private static final float SPREAD = 0.65f;
    /** The share of a piece's dissolve spent swelling before it crumbles. */
    private static final float CRUMBLE = 0.3f;
    /** How far ahead of its arrival, in its own sweep, a forming piece streams its mote from the ring. */
    private static final float STREAM_LEAD = 0.6f;

    /** Ticks a brush placement's flare spans. */
    private static final int STRIDE = 8;

    /** Ticks after pieces are first tracked during which they rescan every five ticks. */
    private static final int SETTLING = 40;

    /**
     * Each set owns its GPU buffers; call close() before removing an entry.
     */
    private static final Map<UUID, Pieces> PIECES = new HashMap<>();

    /** Scratch bytes for the first half's meshes; uploads copy them out, and builds run on the render thread. */
    static final ByteBufferBuilder BYTES = new ByteBufferBuilder(65536);

    /** Scratch bytes for the second half's meshes when a construct is drawn split. */
    static final ByteBufferBuilder SECOND_BYTES = new ByteBufferBuilder(4096);

    /** Scratch bytes for the overlay meshes built while a shader pack is in use. */
    static final ByteBufferBuilder OVERLAY_BYTES = new ByteBufferBuilder(4096);

    /** The overlay's vertex layout: the same elements as {@code BLOCK}, padded to the same stride. */
    static final VertexFormat OVERLAY_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .build();

    /** Middle column marking that a construct is not drawn split. */
    static final int NO_SPLIT = Integer.MIN_VALUE;

    /** The largest plot volume, in cells, that may be drawn split into two halves. */
    private static final long SPLIT_MAX_CELLS = 32768;

    /** Random source for model quad selection, reseeded per block. */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Shared by every tessellation, so recording must finish before another begins.
     */
    private static final Recorder RECORDER = new Recorder();

    /** The smoothed fill time above which a construct is judged over budget. */
    private static final long FILL_BUDGET_NANOS = 4_000_000L;

    /** Fills averaged before the budget judges, so a cold first fill cannot convict a construct alone. */
    private static final int FILLS_JUDGED_AFTER = 6;

    /** Constructs whose fills ran over budget; an entry is dropped once its construct is gone. */
    private static final Set<UUID> OVER_BUDGET = new HashSet<>();

    /** How often, in ticks, a settled construct's pieces are rescanned. */
    private static final int RESCAN_TICKS = 20;

    /** Game tick of the last warm, so at most one construct warms per tick. */
    private static long warmedAt = Long.MIN_VALUE;

    /** The most pieces a construct may have for placement flares and crumble ghosts to be meshed. */
    private static final int FLARE_MESH_LIMIT = 512;

    /** Brush placements by position, with the time each landed; entries expire a little after their flare. */
    private static final Map<BlockPos, Double> PLACED = new HashMap<>();

    /**
     * A refused placement's blip: the plot it hit, and the world point it falls back on when the plot's
     * sub-level is gone.
     */
    private record Stutter(BlockPos plot, Vec3 world, double start, int rgb, boolean dark) {}

    private static final List<Stutter> STUTTERS = new ArrayList<>();

    /** Blips drawn in the last frame. */
    private static int stuttersDrawn;

    /**
     * The size and flash each placed or crumbling position was last filled at; crumbling ones carry a
     * third element. Cleared at the start of each {@link #prepare}.
     */
    private static final Map<BlockPos, float[]> LAST_DRAWN = new HashMap<>();

    private HologramPieces() {}

    /** Rebuilds the meshed {@link VertexBuffer}s of every changing construct for this frame. */
    static void prepare(ClientLevel level, Collection<ClientSubLevel> changing, double time, boolean shaderPack) {
        LAST_DRAWN.clear();
        for (ClientSubLevel subLevel : changing) {
            ConstructsPayload.Entry construct = ClientConstructs.entry(subLevel);
            if (construct == null) continue;

            // A construct being designed holds steady; its pieces are never glitched.
            Waver.Sample glitch = construct.designing() ? Waver.Sample.STEADY : ConstructWaver.sample(construct, time);
            Pieces pieces = pieces(level, subLevel, construct);
            // Adopting placements first lets this frame's fill draw a placed block before the next
            // scan finds it.
            if (!PLACED.isEmpty()) pieces.adopt(level, subLevel, construct.light(), time);
            // A split construct draws each piece into the half its column falls in.
            int middle = splits(construct, subLevel, shaderPack) ? HologramRenderer.middleX(subLevel) : NO_SPLIT;
            // Only a construct with nothing changing, crumbling or landing may reuse its last meshes.
            boolean still = !construct.light().changing(time) && pieces.ghosts.isEmpty() && PLACED.isEmpty();
            // A settled construct whose meshes and outline are both current needs no work this frame.
            if (still && pieces.holds(glitch, shaderPack, middle) && HologramOutlines.kept(construct, subLevel.getUniqueId())) continue;

            long seed = ConstructWaver.seed(construct.id());
            // The outline is built before the fill because its grid corner feeds the section
            // offsets written into each vertex's cell.
            BlockPos grid = HologramOutlines.wanted(construct) ? pieces.outline(level, construct.light(), time, glitch, seed) : null;
            pieces.fill(level, construct.light(), time, shaderPack, glitch, seed, middle, grid);
            // Recorded after the fill, so holds compares the next frame against exactly these
            // inputs.
            pieces.keep(still, glitch, shaderPack, middle);
        }
    }

    /**
     * Whether a construct's pieces are drawn in two halves: only under a shader pack, for a construct
     * with two lights, within budget and no larger than {@link #SPLIT_MAX_CELLS}.
     */
    static boolean splits(ConstructsPayload.Entry construct, ClientSubLevel subLevel, boolean shaderPack) {
        return shaderPack && construct.twoLights() && !OVER_BUDGET.contains(construct.id())
                && cells(subLevel) <= SPLIT_MAX_CELLS;
    }

    /** Builds an untracked construct's pieces ahead of time, at most one construct per game tick. */
    public static void warm(ClientLevel level, ClientSubLevel subLevel, ConstructsPayload.Entry construct) {
        // Already-tracked and over-budget constructs are never warmed.
        if (PIECES.containsKey(subLevel.getUniqueId()) || OVER_BUDGET.contains(subLevel.getUniqueId())) return;
        // At most one construct warms per game tick, spreading the scans out.
        if (level.getGameTime() == warmedAt) return;
        warmedAt = level.getGameTime();
        pieces(level, subLevel, construct);
    }

    /** Whether this construct's fills ran over budget. */
    public static boolean isOverBudget(UUID id) {
        return OVER_BUDGET.contains(id);
    }

    /** Whether this construct has a set of pieces being tracked. */
    public static boolean ready(UUID id) {
        return PIECES.containsKey(id);
    }

    /**
     * The latest glitch counts for this construct - {@code [displaced, dropped]} from the most recent
     * fill. All zeros means the hologram is holding steady.
     */
    public static int[] lastGlitched(UUID id) {
        Pieces pieces = PIECES.get(id);
        return pieces == null ? new int[2] : new int[]{pieces.displaced, pieces.dropped};
    }

    @Nullable
    static VertexBuffer buffer(ClientSubLevel subLevel, int half, int layer) {
        Pieces pieces = PIECES.get(subLevel.getUniqueId());
        // A buffer from an earlier fill stays allocated when the last fill drew nothing in that
        // layer, so the filled flag decides whether it is returned.
        return pieces != null && pieces.filled[half][layer] ? pieces.buffers[half][layer] : null;
    }

    /** The overlay buffer for this layer from this construct's most recent fill. */
    @Nullable
    static VertexBuffer overlay(ClientSubLevel subLevel, int layer) {
        Pieces pieces = PIECES.get(subLevel.getUniqueId());
        return pieces != null && pieces.overlaid[layer] ? pieces.overlays[layer] : null;
    }

    /**
     * The vertices are relative to the pieces' base corner in plot space, so this places them in the
     * world: to the pose's position, turned and scaled about its rotation point.
     */
    static Matrix4f modelView(Matrix4f view, ClientSubLevel subLevel, Vec3 camera) {
        Pieces pieces = PIECES.get(subLevel.getUniqueId());
        // An untracked construct has no base, so its vertices are taken as already plot-absolute.
        BlockPos base = pieces != null ? pieces.base : BlockPos.ZERO;

        Pose3dc pose = subLevel.renderPose();
        Vector3dc position = pose.position();
        Vector3dc pivot = pose.rotationPoint();
        Vector3dc scale = pose.scale();
        // A vertex v lands at position + R·S·(v + base − pivot), relative to the camera. The
        // translations are done in float after subtracting the camera, which keeps the numbers
        // small.
        return new Matrix4f(view)
                .translate((float) (position.x() - camera.x), (float) (position.y() - camera.y), (float) (position.z() - camera.z))
                .rotate(new Quaternionf(pose.orientation()))
                .scale((float) scale.x(), (float) scale.y(), (float) scale.z())
                .translate((float) (base.getX() - pivot.x()), (float) (base.getY() - pivot.y()), (float) (base.getZ() - pivot.z()));
    }

    /**
     * A piece's size right now: {@code 0} before the form sweep reaches it, easing out to {@code 1},
     * and swelling then crumbling away once a dissolve reaches it - multiplied by the size of any brush
     * placement landing there.
     */
    public static float size(ConstructsPayload.Entry construct, Level level, BlockPos pos, float partialTick) {
        ConstructsPayload.Light light = construct.light();
        double time = (double) level.getGameTime() + partialTick;
        float placed = placedSize(pos, time);
        // A construct outside its cycle is sized by placements alone.
        if (!light.changing(time)) return placed;

        if (level instanceof ClientLevel client
                && Sable.HELPER.getContaining(level, pos) instanceof ClientSubLevel subLevel) {
            // Asking about an untracked construct starts tracking it and scans its plot.
            Pieces pieces = pieces(client, subLevel, construct);
            Piece piece = pieces.byPos.get(pos);
            return placed * (piece != null
                    ? size(light, time, piece.formKey, piece.dissolveKey)
                    : size(light, time, pieces.formKey(pos), pieces.dissolveKey(pos)));
        }
        // A position not inside a client sub-level is drawn at full size.
        return 1f;
    }

    /**
     * Brightness added by the passing sweeps - {@code 0} until the form arrives, a bloom as it does, and
     * a glow as a dissolve takes the piece - 0..1, maxed with the flash of any brush placement there.
     */
    public static float flash(ConstructsPayload.Entry construct, Level level, BlockPos pos, float partialTick) {
        ConstructsPayload.Light light = construct.light();
        double time = (double) level.getGameTime() + partialTick;
        float placed = placedFlash(pos, time);
        if (!light.changing(time)) return placed;

        if (level instanceof ClientLevel client
                && Sable.HELPER.getContaining(level, pos) instanceof ClientSubLevel subLevel) {
            Pieces pieces = pieces(client, subLevel, construct);
            Piece piece = pieces.byPos.get(pos);
            return Math.max(placed, piece != null
                    ? flash(light, time, piece.formKey, piece.dissolveKey)
                    : flash(light, time, pieces.formKey(pos), pieces.dissolveKey(pos)));
        }
        return 0f;
    }

    /** A piece's progress through a sweep that reaches it {@code key} of the way across the set. */
    static float local(float overall, float key) {
        // Maps the overall sweep to a piece's own progress, unclamped, so it reads below 0 before
        // the piece starts and above 1 after it ends. A piece with key 0 runs over overall 0..0.35
        // and one with key 1 over 0.65..1, so every piece finishes by overall 1. For overall 0.5
        // and key 0.4: (0.5 − 0.26) / 0.35 ≈ 0.69.
        return (overall - key * SPREAD) / (1f - SPREAD);
    }

    static float size(ConstructsPayload.Light light, double time, float formKey, float dissolveKey) {
        float forming = Ease.clamp01(local(light.formed(time), formKey));
        float size = forming <= 0f ? 0f : Ease.outBack(forming);

        if (light.dissolvingAt() >= 0) {
            float going = Ease.clamp01(local(light.dissolved(time), dissolveKey));
            // Grows linearly from 1 to 1.08 over the first CRUMBLE of the dissolve, then shrinks
            // from 1.08 toward 0. Both branches give 1.08 at going = 0.3, so the size never jumps.
            size *= going < CRUMBLE ? 1f + 0.08f * going / CRUMBLE : 1.08f * (1f - crumbled(going));
        }
        return size;
    }

    /** How far a dissolving piece has crumbled, 0..1, past its swell. */
    static float crumbled(float going) {
        return Ease.smoothstep(0f, 1f, (going - CRUMBLE) / (1f - CRUMBLE));
    }

    static float flash(ConstructsPayload.Light light, double time, float formKey, float dissolveKey) {
        float forming = Ease.clamp01(local(light.formed(time), formKey));
        // Squared fall-off from near 1 as the piece starts to 0 as it lands; forming 0.5 gives
        // 0.25. Exactly 0 and exactly 1 both give no flash.
        float flash = forming <= 0f || forming >= 1f ? 0f : (1f - forming) * (1f - forming);

        if (light.dissolvingAt() >= 0) {
            float going = Ease.clamp01(local(light.dissolved(time), dissolveKey));
            if (going > 0f) {
                // Rises smoothly to 1 at the end of the swell, then falls linearly to 0 as the
                // piece finishes. At going 0.65 it reads 1 − 0.35 / 0.7 = 0.5.
                flash = Math.max(flash, going < CRUMBLE
                        ? Ease.smoothstep(0f, 1f, going / CRUMBLE)
                        : 1f - (going - CRUMBLE) / (1f - CRUMBLE));
            }
        }
        return flash;
    }

    private static float placedSize(BlockPos pos, double time) {
        Double start = PLACED.isEmpty() ? null : PLACED.get(pos);
        // Time is measured in strides: 4 ticks after the placement the timing function sees 0.5.
        return start == null ? 1f : PieceTiming.placedSize((float) ((time - start) / STRIDE));
    }

    private static float placedFlash(BlockPos pos, double time) {
        Double start = PLACED.isEmpty() ? null : PLACED.get(pos);
        return start == null ? 0f : PieceTiming.placedFlash((float) ((time - start) / STRIDE));
    }

    /**
     * A brush placement at {@code pos}: the cell is drawn as a fresh piece for a few ticks. A repeat
     * placement while the earlier flare still runs keeps the earlier clock.
     */
    public static void placed(BlockPos pos, double at) {
        Double was = PLACED.get(pos);
        // A repeat within 8 ticks keeps the first clock; one at exactly 8 ticks or later restarts
        // the flare.
        if (was != null && at - was < STRIDE) return;
        // Stored immutable because the key must not change while it sits in the map.
        PLACED.put(pos.immutable(), at);
    }

    /**
     * Whether this construct has something landing or crumbling right now: a ghost, or a recent
     * placement inside it - the latter only for constructs within {@link #FLARE_MESH_LIMIT}.
     */
    static boolean flaring(ClientLevel level, ClientSubLevel subLevel, double time) {
        Pieces pieces = PIECES.get(subLevel.getUniqueId());
        if (pieces != null && !pieces.ghosts.isEmpty()) return true;
        if (PLACED.isEmpty()) return false;
        // A tracked set is limited by its piece count (512). An untracked one is judged by plot
        // volume, at four times that, 2048 cells.
        if (pieces != null ? pieces.list.size() > FLARE_MESH_LIMIT : cells(subLevel) > FLARE_MESH_LIMIT * 4L) return false;

        for (var entry : PLACED.entrySet()) {
            if (time - entry.getValue() <= STRIDE && Sable.HELPER.getContaining(level, entry.getKey()) == subLevel) return true;
        }
        return false;
    }

    /** The plot volume in cells, or 0 for an empty plot. */
    private static long cells(ClientSubLevel subLevel) {
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box == null || box == BoundingBox3i.EMPTY) return 0;
        // Bounds are inclusive, hence the +1. The cast applies to the first factor, so the product
        // is computed in long: 32 × 32 × 32 = 32768, exactly SPLIT_MAX_CELLS.
        return (long) (box.maxX() - box.minX() + 1) * (box.maxY() - box.minY() + 1) * (box.maxZ() - box.minZ() + 1);
    }

    /** Plays a design feedback event from the server: a placement, a crumble or a refusal. */
    public static void playDesignFx(FxPayload fx) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        BlockPos plot = BlockPos.containing(fx.to());
        double now = level.getGameTime();
        int rgb = fx.rgb();
        Fx.light(GLRegistries.byHardLight(rgb));
        Fx.dark(fx.dark());
        try {
            switch (fx.kind()) {
                case DESIGN_PLACED -> playPlacedFx(plot, fx.at(), rgb, fx.scale(), now);
                case DESIGN_CRUMBLED -> crumble(level, plot, fx.at(), rgb, now);
                case DESIGN_REFUSED -> {
                    refused(plot, fx.at(), rgb, fx.dark(), now);
                    var design = ClientConstructs.entry(level, plot);
                    var designer = design != null ? level.getPlayerByUUID(design.owner()) : null;
                    if (designer != null) RingGestures.onBlockRefused(designer);
                }
                default -> {}
            }
        } finally {
            Fx.dark(false);
        }
    }

    /**
     * A confirmed brush placement: flares the cell and pulses at it, brighter the fuller the placement,
     * with glints for a nearly full one.
     */
    private static void playPlacedFx(BlockPos plot, Vec3 at, int rgb, float fullness, double now) {
        placed(plot, now);
        gather(() -> at, rgb);
        int hot = Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6f);
        Fx.pulse(() -> at, null, 0.2f, 0.8f + 0.7f * fullness, 8,
                Spectrum.Palette.mix(rgb, hot, fullness), 0.7f);
        if (fullness >= 0.85f) {
            RandomSource random = Fx.random();
            for (int i = 0; i < 2; i++) {
                Vec3 out = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5).normalize();
                Fx.mote(at.add(out.scale(0.55)), out.scale(0.02), 14, 0.07f, hot, 0.95f)
                        .sprite(Fx.Sprite.GLINT).drag(0.85f);
            }
        }
    }

    /** A brush delete: the cell comes apart in shards and ash. */
    private static void crumble(ClientLevel level, BlockPos plot, Vec3 at, int rgb, double now) {
        // A deleted cell stops flaring at once.
        PLACED.remove(plot);
        // Keep the removed block as a ghost that follows the sub-level while it crumbles, when the
        // construct is small enough to mesh it.
        if (Sable.HELPER.getContaining(level, plot) instanceof ClientSubLevel subLevel && !subLevel.isRemoved()) {
            var construct = ClientConstructs.entry(subLevel);
            // Only a cell whose block is still readable gets a ghost; one already air has nothing
            // to tessellate.
            BlockState state = level.getBlockState(plot);
            var pieces = PIECES.get(subLevel.getUniqueId());
            if (construct != null && !state.isAir()
                    && (pieces != null ? pieces.list.size() : cells(subLevel)) <= FLARE_MESH_LIMIT) {
                if (pieces == null) pieces = pieces(level, subLevel, construct);
                // A ghost's sweep keys are unused; it is timed from its own start.
                pieces.ghosts.add(new Ghost(new Piece(plot, state, 0f, 0f, tessellate(level, plot, state)), now));
            }
        }
        crumbleFx(at, rgb);
    }

    /** The crumble's particles, without any mesh. */
    static void crumbleFx(Vec3 at, int rgb) {
        RandomSource random = Fx.random();
        Vec3 wind = new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5).normalize();
        for (int i = Fx.count(10, 4); i > 0; i--) {
            Vec3 out = new Vec3(random.nextDouble() - 0.5, random.nextDouble() * 0.6, random.nextDouble() - 0.5).normalize();
            Fx.mote(at.add(out.scale(0.4)), out.scale(0.05 + random.nextDouble() * 0.05),
                    16 + random.nextInt(10), 0.05f + random.nextFloat() * 0.03f,
                    Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.4f), 0.95f)
                    .sprite(Fx.Sprite.SHARD).gravity(0.02f).drag(0.9f);
        }
        Fx.flash(() -> at, 0.8f, 6, rgb, 0.5f);
        for (int i = Fx.count(14, 5); i > 0; i--) {
            Vec3 on = at.add(
                    (random.nextDouble() - 0.5) * 0.9,
                    (random.nextDouble() - 0.5) * 0.9,
                    (random.nextDouble() - 0.5) * 0.9);
            flake(on, new Vec3(0, 0.004, 0), wind, rgb, random);
        }
    }

    /**
     * A refused placement: records a blip, timestamped in game ticks, that {@link #renderStutters}
     * draws at the plot until it expires, and throws a few sparks.
     */
    private static void refused(BlockPos plot, Vec3 at, int rgb, boolean dark, double now) {
        // A dulled tone: the colour pulled toward its band's shadow, then toward a fixed red.
        int dull = Spectrum.Palette.mix(Spectrum.Palette.mix(rgb, GLRegistries.byHardLight(rgb).light().shadow(), 0.55f), 0xB0392B, 0.7f);
        STUTTERS.add(new Stutter(plot.immutable(), at, now, dull, dark));

        RandomSource random = Fx.random();
        for (int i = Fx.count(8, 3); i > 0; i--) {
            Vec3 v = new Vec3((random.nextDouble() - 0.5) * 0.12, random.nextDouble() * 0.06, (random.nextDouble() - 0.5) * 0.12);
            Fx.spark(at.add(0, 0.3, 0), v, 10 + random.nextInt(8), 0.035f, dull, 0.9f).gravity(0.035f);
        }
    }

    /** Draws the stored refusal blips as jittering hard-light cubes, light ones first, then dark. */
    private static void renderStutters(ClientLevel level, Vec3 eye, double time) {
        stuttersDrawn = 0;
        if (STUTTERS.isEmpty()) return;

        // Light blips are drawn first, then dark, each batch in its own render type. The buffer is
        // fetched only when a blip is drawn and is ended per type.
        for (boolean faded : new boolean[]{false, true}) {
            VertexConsumer consumer = null;
            RenderType type = GLRenderTypes.hardlight(faded);
            for (Stutter stutter : STUTTERS) {
                if (stutter.dark() != faded) continue;
                float k = (float) ((time - stutter.start()) / 10.0);
                float size = PieceTiming.stutterSize(k);
                // A blip with a start time later than now, or one shrunk away, is skipped.
                if (k < 0 || size <= 0.001f) continue;

                // Follows the sub-level's render pose while it is loaded; otherwise holds the world point.
                int tick = (int) Math.floor(time - stutter.start());
                Vec3 centre = stutter.world();
                Quaternionf turn = new Quaternionf();
                if (Sable.HELPER.getContaining(level, stutter.plot()) instanceof ClientSubLevel subLevel && !subLevel.isRemoved()) {
                    var pose = subLevel.renderPose();
                    centre = pose.transformPosition(Vec3.atCenterOf(stutter.plot()));
                    turn = new Quaternionf(pose.orientation());
                }

                var matrix = new Matrix4f()
                        .translate((float) (centre.x - eye.x), (float) (centre.y - eye.y), (float) (centre.z - eye.z))
                        .rotate(turn)
                        .translate(PieceTiming.stutterOffset(tick, 0), PieceTiming.stutterOffset(tick, 1),
                                PieceTiming.stutterOffset(tick, 2));
                if (consumer == null) consumer = BEAMS.getBuffer(type);
                // Slightly over half a block, so the cube encloses the cell it marks.
                float h = 0.51f * size;
                int alpha = Math.round(255f * PieceTiming.stutterAlpha(tick));
                Cuboid.hardlight(consumer, matrix, -h, -h, -h, h, h, h, (alpha << 24) | (stutter.rgb() & 0xFFFFFF));
                float core = 0.6f * h;
                Cuboid.hardlight(consumer, matrix, -core, -core, -core, core, core, core, ((alpha / 2) << 24) | Spectrum.Palette.mix(stutter.rgb(), 0xFFFFFF, 0.3f));
                stuttersDrawn++;
            }

            if (consumer != null) BEAMS.endBatch(type);
        }
    }

    /** Refusal blips drawn in the last frame. */
    public static int stuttersDrawn() {
        return stuttersDrawn;
    }

    /**
     * How a position was last filled - {@code [size, flash]}, with a third element for a crumbling
     * ghost - or null when it was not recorded.
     */
    @Nullable
    public static float[] lastDrawn(BlockPos pos) {
        return LAST_DRAWN.get(pos);
    }

    /**
     * The recorded positions of the last fill by phase: {@code [growing, crumbling, flaring]}, where
     * flaring counts the crumbling ones still flashing brightly.
     */
    public static int[] countChanging() {
        int growing = 0, crumbling = 0, flaring = 0;
        for (float[] drawn : LAST_DRAWN.values()) {
            // Only ghost entries carry a third element.
            if (drawn.length > 2) {
                crumbling++;
                if (drawn[1] > 0.5f) flaring++;
            } else if (drawn[0] < 0.98f) growing++;
        }
        return new int[]{growing, crumbling, flaring};
    }

    /** A cell's last brush placement time, or null if it has none. */
    @Nullable
    public static Double placedAt(BlockPos pos) {
        return PLACED.get(pos);
    }

    static final MultiBufferSource.BufferSource BEAMS =
            MultiBufferSource.immediate(new ByteBufferBuilder(16384));

    /** Draws the patches' beams, the forming pieces' beams from their owners' rings, and the refusal blips. */
    public static void renderBeams(Camera camera, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        HologramPatches.renderBeams(level, camera.getPosition(), partialTick);
        // Even with no tracked pieces, the blips are still drawn.
        if (PIECES.isEmpty()) {
            renderStutters(level, camera.getPosition(), (double) level.getGameTime() + partialTick);
            return;
        }

        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        double time = (double) level.getGameTime() + partialTick;
        float seconds = (float) (time / 20f);
        Vec3 eye = camera.getPosition();
        for (boolean faded : new boolean[]{false, true}) {
            beams(container, level, eye, time, seconds, partialTick, faded);
        }
        renderStutters(level, eye, time);
    }

    private static void beams(ClientSubLevelContainer container, ClientLevel level, Vec3 eye, double time, float seconds, float partialTick, boolean faded) {
        // The buffer is requested only once a beam is actually drawn.
        VertexConsumer consumer = null;
        RenderType type = GLRenderTypes.beam(faded);
        for (Pieces pieces : PIECES.values()) {
            if (!(container.getSubLevel(pieces.id) instanceof ClientSubLevel subLevel) || subLevel.isRemoved()) continue;
            ConstructsPayload.Entry construct = ClientConstructs.entry(subLevel);
            if (construct == null || construct.light().formTicks() <= 0) continue;

            // Beams run only while the construct is still forming and its owner is present.
            float formed = construct.light().formed(time);
            // The owner is looked up only while forming, since beams stop once the construct has
            // fully formed.
            Player owner = formed < 1f ? level.getPlayerByUUID(construct.owner()) : null;
            if (owner == null) continue;

            Vec3 ring = RingAnchors.position(owner, partialTick).subtract(eye);

            Vector3f from = new Vector3f((float) ring.x, (float) ring.y, (float) ring.z);

            Pose3dc pose = subLevel.renderPose();
            // Each piece's beam takes the colour of the half it sits in.
            int middle = HologramRenderer.middleX(subLevel);
            for (Piece piece : pieces.list) {
                float forming = local(formed, piece.formKey);
                if (forming <= 0f || forming >= 1f) continue;
                ConstructsPayload.Entry half = construct.at(piece.pos.getX(), middle);
                Spectrum band = half.band();
                if (band.dark() != faded) continue;

                int rgb = faded ? band.light().primary() : half.color();
                int hot = faded ? band.light().hot() : Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.6f);

                Vector3f to;
                float brightness;
                Vec3 at = pose.transformPosition(Vec3.atCenterOf(piece.pos)).subtract(eye);
                // The beam's end reaches the piece within the first 20% of its own sweep.
                to = new Vector3f(from).lerp(
                        new Vector3f((float) at.x, (float) at.y, (float) at.z),
                        Ease.outCubic(forming / 0.2f));
                // Brightness rises over the first 0.08 of the sweep and fades out between 0.3 and
                // 1.
                brightness = Ease.smoothstep(0f, 0.08f, forming) * (1f - Ease.smoothstep(0.3f, 1f, forming));
                if (consumer == null) consumer = BEAMS.getBuffer(type);
                // A broad dim ribbon under a narrow hot core, at different phases.
                PowerBatteryRenderer.drawRibbon(consumer, from, to, 0.09f, seconds, rgb, 0.22f * brightness);
                PowerBatteryRenderer.drawRibbon(consumer, from, to, 0.025f, seconds * 1.4f, hot, 0.55f * brightness);
            }
        }
        if (consumer != null) BEAMS.endBatch(type);
    }

    /**
     * Where a construct's pieces are converging: the centroid of the pieces still forming, cached per
     * tick, else the plot centre - written into {@code out} in world space. False when the construct
     * has no loaded sub-level or its plot is empty.
     */
    public static boolean front(ClientLevel level, ConstructsPayload.Entry construct, double time, Vector3d out) {
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !(container.getSubLevel(construct.id()) instanceof ClientSubLevel subLevel) || subLevel.isRemoved()) {
            return false;
        }

        boolean found = false;

        Pieces pieces = PIECES.get(construct.id());
        if (pieces != null && !pieces.list.isEmpty()) {
            // The centroid is recomputed at most once per game tick, however many frames ask.
            long tick = (long) Math.floor(time);
            if (pieces.frontAt != tick) {
                pieces.frontAt = tick;

                float formed = construct.light().formed(time);
                double x = 0, y = 0, z = 0;
                int n = 0;
                for (Piece piece : pieces.list) {
                    float forming = local(formed, piece.formKey);
                    if (forming <= 0f || forming >= 1f) continue;
                    x += piece.pos.getX();
                    y += piece.pos.getY();
                    z += piece.pos.getZ();
                    n++;
                }
                pieces.hasFront = n > 0;
                // The +0.5 moves from cell corner to cell centre.
                if (n > 0) pieces.front.set(x / n + 0.5, y / n + 0.5, z / n + 0.5);
            }
            if (pieces.hasFront) {
                out.set(pieces.front);
                found = true;
            }
        }

        if (!found) {
            BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
            if (box == null || box == BoundingBox3i.EMPTY) return false;

            // The centre of an inclusive box: min 0 and max 9 give 5.
            out.set(
                    (box.minX() + box.maxX() + 1) / 2.,
                    (box.minY() + box.maxY() + 1) / 2.,
                    (box.minZ() + box.maxZ() + 1) / 2.);
        }
        // The result is computed in plot space and turned into world space here.
        subLevel.renderPose().transformPosition(out);
        return true;
    }

    /**
     * Whether {@code pos} is changing this frame - by a patch, its construct's cycle, or a brush
     * placement still landing.
     */
    public static boolean changing(Level level, BlockPos pos, float partialTick) {
        if (HologramPatches.changing(level, pos, partialTick)) return true;

        ConstructsPayload.Entry construct = ClientConstructs.entry(level, pos);
        double time = (double) level.getGameTime() + partialTick;
        return construct != null && (construct.light().changing(time) || placedSize(pos, time) < 1f);
    }

    /**
     * Expires placements, blips and budget verdicts, then rescans and plays the effects of every
     * tracked construct that is changing, designing, split or kept - and closes the rest.
     */
    public static void tick(ClientLevel level) {
        long now = level.getGameTime();
        // A flare spans STRIDE (8) ticks; entries are kept one tick longer, so a placement at tick
        // 100 is dropped at tick 110.
        PLACED.values().removeIf(start -> now - start > STRIDE + 1);
        // Blips are kept for 11 ticks; renderStutters sizes them in tens of ticks.
        STUTTERS.removeIf(stutter -> now - stutter.start() > 11.0);
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        OVER_BUDGET.removeIf(id -> {
            if (container == null) return true;
            SubLevel sub = container.getSubLevel(id);
            return !(sub instanceof ClientSubLevel live) || live.isRemoved() || ClientConstructs.entry(live) == null;
        });

        if (PIECES.isEmpty()) return;

        for (Iterator<Pieces> it = PIECES.values().iterator(); it.hasNext(); ) {
            Pieces pieces = it.next();
            ClientSubLevel subLevel = container == null ? null : container.getSubLevel(pieces.id) instanceof ClientSubLevel found && !found.isRemoved() ? found : null;
            ConstructsPayload.Entry construct = ClientConstructs.entry(subLevel);
            boolean changing = construct != null && construct.light().changing(now);

            // Ghosts are kept while the sub-level is gone, because the set is closed below in that
            // case anyway.
            if (subLevel != null) pieces.ghosts.removeIf(ghost -> now - ghost.start() > 13.0);

            boolean designing = construct != null && construct.designing() && pieces.list.size() <= FLARE_MESH_LIMIT;
            boolean split = construct != null && splits(construct, subLevel, IrisCompat.shaderPackInUse());
            // A construct that is neither changing, designing, split nor kept loses its pieces and
            // GPU buffers. The next need rebuilds them through pieces().
            if (subLevel == null || construct == null || !(changing || designing || split || ConstructWaver.shouldKeepPieces(construct, subLevel, now))) {
                pieces.close();
                it.remove();
                continue;
            }

            // Stale is judged on the age before this tick's increment, so a still construct
            // rescans on ticks whose prior age is 0, 20, 40 and so on.
            boolean stale = !changing && pieces.age % RESCAN_TICKS == 0;
            // && binds tighter than ||, so the settling rescan runs only on every fifth tick of
            // the first SETTLING ticks (ages 5, 10 … 40). After that a still construct rescans
            // when stale is true, and any construct rescans when its plot's box no longer matches
            // the last scan's snapshot.
            if (++pieces.age <= SETTLING && pieces.age % 5 == 0 || stale || pieces.bounds == null || !pieces.bounds.equals(subLevel.getPlot().getBoundingBox())) {
                pieces.scan(level, subLevel, construct.light(), now);
            }
            pieces.effects(level, subLevel, construct, now);
        }
    }

    public static void clear() {
        HologramPatches.clear();
        for (Pieces pieces : PIECES.values()) pieces.close();
        PIECES.clear();
        OVER_BUDGET.clear();
        PLACED.clear();
        STUTTERS.clear();
        LAST_DRAWN.clear();
    }

    private static Pieces pieces(ClientLevel level, ClientSubLevel subLevel, ConstructsPayload.Entry construct) {
        Pieces pieces = PIECES.get(subLevel.getUniqueId());
        if (pieces == null) {
            pieces = new Pieces(subLevel.getUniqueId(), source(level, subLevel, construct));
            pieces.scan(level, subLevel, construct.light(), level.getGameTime());
            PIECES.put(subLevel.getUniqueId(), pieces);
        }

        return pieces;
    }

    /**
     * Where a construct's pieces form from, in plot coordinates: the owner's ring when the owner is
     * within 48 blocks of the sub-level, else the bottom centre of the plot.
     */
    private static Vec3 source(ClientLevel level, ClientSubLevel subLevel, ConstructsPayload.Entry construct) {
        Player owner = level.getPlayerByUUID(construct.owner());
        var pose = subLevel.renderPose();
        // Compares squared distances, so 48 blocks is 2304.
        if (owner != null && owner.position().distanceToSqr(
                pose.position().x(), pose.position().y(), pose.position().z()) < 48 * 48) {
            return pose.transformPositionInverse(RingEffects.anchor(owner));
        }

        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box == null || box == BoundingBox3i.EMPTY) return Vec3.ZERO;

        // The bottom centre of the plot, in plot coordinates like the ring branch.
        return new Vec3((box.minX() + box.maxX() + 1) / 2., box.minY(), (box.minZ() + box.maxZ() + 1) / 2.);
    }

    /** A deterministic 0..1 value per position and salt. */
    static float hash(BlockPos pos, long salt) {
        // Mixes the packed position with the salt, then applies a 64-bit shift-multiply finalizer
        // so neighbouring positions give unrelated values. The same pos and salt always give the
        // same result.
        long h = pos.asLong() ^ (salt * 0x9E3779B97F4A7C15L);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // Keeps the top 24 bits, which a float holds exactly, so the result lies in 0..1 and never
        // reaches 1 (the largest is 1 − 2⁻²⁴).
        return (h >>> 40) / (float) (1 << 24);
    }

    private static final class Piece {
        final BlockPos pos;
        final BlockState state;

        /** The level's model data for a block with a block entity, else null. */
        @Nullable
        final ModelData data;

        /** Where this piece sits in the form sweep: its distance share blended with a little hash, so equidistant cells do not all fire together. */
        final float formKey;

        /** Where it sits in the dissolve sweep: mostly by height, from the top down, with a little hash. */
        final float dissolveKey;

        /** The recorded quad data per {@link #LAYERS} layer, or null when the block draws nothing. */
        @Nullable
        final int[][] layers;

        /** Its formation mote has been streamed. */
        boolean streamed;

        /** Its arrival has been gathered. */
        boolean sparked;

        /** Its dissolve has finished shedding. */
        boolean dusted;

        @Nullable
        private Boolean fills;

        Piece(BlockPos pos, BlockState state, float formKey, float dissolveKey, @Nullable int[][] layers) {
            this.pos = pos;
            this.state = state;
            ClientLevel level = Minecraft.getInstance().level;
            // Model data is captured when the piece is made; same() compares it later to spot
            // changes.
            this.data = level != null && state.hasBlockEntity() ? level.getModelData(pos) : null;
            this.formKey = formKey;
            this.dissolveKey = dissolveKey;
            this.layers = layers;
        }

        boolean same(ClientLevel level, BlockState now) {
            // Block states compare by identity, since each distinct state is a single shared
            // instance.
            return state == now && (data == null || Objects.equals(data, level.getModelData(pos)));
        }

        /** Whether this position fills its cell - asked once per piece, then remembered. */
        boolean fills(ClientLevel level) {
            if (fills == null) fills = HologramOutlines.fills(level, pos, state);
            return fills;
        }
    }

    /** A removed piece drawn crumbling at its old place from the moment it was removed. */
    private record Ghost(Piece piece, double start) {}

    private static final class Pieces {
        final UUID id;

        /** Where the formation originates, in plot coordinates. */
        final Vec3 source;
        final List<Piece> list = new ArrayList<>();
        final Map<BlockPos, Piece> byPos = new HashMap<>();

        final VertexBuffer[][] buffers = new VertexBuffer[2][LAYERS.size()];

        final boolean[][] filled = new boolean[2][LAYERS.size()];
        /** The overlay buffers, one per layer, filled while a shader pack is in use. */
        final VertexBuffer[] overlays = new VertexBuffer[LAYERS.size()];

        final boolean[] overlaid = new boolean[LAYERS.size()];

        /** The plot corner the vertices are relative to, which {@link #modelView} places. */
        BlockPos base = BlockPos.ZERO;

        @Nullable
        BoundingBox3ic bounds;

        /** Vertical extent of the plot at the last scan - the dissolve sweeps down across it. */
        int minY, maxY;

        /** The nearest and farthest the plot reaches from the source - the range the form sweep spans. */
        double nearest, farthest;

        /** Ticks since these pieces were first tracked. */
        int age;

        /** The glitch counts of the most recent {@link #fill}. */
        int displaced, dropped;

        /** Fills measured so far, and their smoothed duration in nanoseconds. */
        int fills;
        double fillNanos;

        /** Rises whenever the set of pieces changes. */
        int version;

        /** The inputs of the last kept fill - while they hold, the fill is skipped. */
        @Nullable
        Waver.Sample made;
        int madeVersion;
        int madeMiddle;
        boolean madePack;

        /** Removed pieces still crumbling at their old places. */
        final List<Ghost> ghosts = new ArrayList<>();

        /** The forming pieces' centroid, in plot coordinates, cached per game tick. */
        final Vector3d front = new Vector3d();
        boolean hasFront;
        long frontAt = Long.MIN_VALUE;

        Pieces(UUID id, Vec3 source) {
            this.id = id;
            this.source = source;
        }

        float formKey(BlockPos pos) {
            double d = source.distanceTo(Vec3.atCenterOf(pos));
            // The share of the way from nearest to farthest, weighted 0.8, plus 0.2 of hash. A
            // cell halfway across with hash 0.5 gets 0.4 + 0.1 = 0.5. A plot with no depth from
            // the source falls back to the hash share alone.
            float out = farthest - nearest > 1e-3 ? (float) Mth.clamp((d - nearest) / (farthest - nearest), 0, 1) : 0f;
            return 0.8f * out + 0.2f * HologramPieces.hash(pos, 1);
        }

        float dissolveKey(BlockPos pos) {
            // The top row has down = 0 and so goes first. A plot one cell high leaves only the
            // hash share, 0..0.4.
            float down = maxY > minY ? Mth.clamp((float) (maxY - pos.getY()) / (maxY - minY), 0, 1) : 0f;
            return 0.6f * down + 0.4f * HologramPieces.hash(pos, 2);
        }

        /** Reads the plot's current blocks and rebuilds the pieces when anything actually changed. */
        void scan(ClientLevel level, ClientSubLevel subLevel, ConstructsPayload.Light light, long now) {
            BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
            Map<BlockPos, BlockState> found = new LinkedHashMap<>();
            if (box != null && box != BoundingBox3i.EMPTY) collect(level, box, found);

            // Most scans find the blocks they already knew, so compare before rebuilding anything.
            boolean same = found.size() == byPos.size();
            // Iterating an empty set when the sizes differ skips the per-block check, since a
            // rebuild is already certain.
            for (var entry : same ? found.entrySet() : Set.<Map.Entry<BlockPos, BlockState>>of()) {
                Piece piece = byPos.get(entry.getKey());
                if (piece == null || !piece.same(level, entry.getValue())) {
                    same = false;
                    break;
                }
            }

            // A snapshot taken even when nothing changed, so tick's comparison against the plot's
            // box does not trigger the same rescan again.
            this.bounds = box != null ? new BoundingBox3i(box) : null;
            if (same) return;

            // A new version makes holds fail, so the next prepare refills instead of reusing
            // meshes built from the old set.
            version++;
            Map<BlockPos, Piece> before = new HashMap<>(byPos);
            list.clear();
            byPos.clear();

            if (!found.isEmpty() && box != null) {
                // The vertices are written relative to this corner, and modelView adds it back,
                // keeping vertex coordinates small.
                base = new BlockPos(box.minX(), box.minY(), box.minZ());
                minY = box.minY();
                maxY = box.maxY();
                // The distance per axis from the source to the box spanned by the outermost cell
                // centres, clamped at 0, so a source inside that box has nearest 0.
                double nx = Math.max(Math.max(box.minX() + .5 - source.x, 0), source.x - box.maxX() - .5);
                double ny = Math.max(Math.max(box.minY() + .5 - source.y, 0), source.y - box.maxY() - .5);
                double nz = Math.max(Math.max(box.minZ() + .5 - source.z, 0), source.z - box.maxZ() - .5);
                nearest = Math.sqrt(nx * nx + ny * ny + nz * nz);
                farthest = 0;
                // The farthest point of a box from any point is one of its eight corners, so these
                // eight cell centres bound every cell's distance.
                for (int corner = 0; corner < 8; corner++) {
                    double cx = ((corner & 1) == 0 ? box.minX() : box.maxX()) + .5;
                    double cy = ((corner & 2) == 0 ? box.minY() : box.maxY()) + .5;
                    double cz = ((corner & 4) == 0 ? box.minZ() : box.maxZ()) + .5;
                    farthest = Math.max(farthest, source.distanceTo(new Vec3(cx, cy, cz)));
                }

                for (var entry : found.entrySet()) {
                    var pos = entry.getKey();
                    Piece old = before.get(pos);
                    // Unchanged pieces keep their recorded quads instead of being tessellated again.
                    int[][] layers = old != null && old.same(level, entry.getValue())
                            ? old.layers : tessellate(level, pos, entry.getValue());
                    Piece piece = new Piece(pos, entry.getValue(), formKey(pos), dissolveKey(pos), layers);
                    if (old != null) {
                        // A known piece must not fire its effects again.
                        piece.streamed = old.streamed;
                        piece.sparked = old.sparked;
                        piece.dusted = old.dusted;
                    } else {
                        // A new piece the sweeps have already passed starts with those effects spent.
                        float forming = local(light.formed(now), piece.formKey);
                        // A piece found already past the stream point does not fire its mote.
                        // Pieces first seen at forming between −0.6 and −0.3 still stream, since
                        // effects fires at −STREAM_LEAD.
                        piece.streamed = light.formTicks() <= 0 || forming > -0.3f;
                        // Likewise a new piece past 0.5 skips its gather, while one first seen
                        // between 0 and 0.5 still gathers on the next effects call.
                        piece.sparked = light.formTicks() <= 0 || forming > 0.5f;
                        piece.dusted = light.dissolvingAt() >= 0
                                && local(light.dissolved(now), piece.dissolveKey) >= 1f;
                    }
                    list.add(piece);
                    byPos.put(pos, piece);
                }
            }
        }

        /** Reads the plot section by section, skipping sections that hold only air. */
        private static void collect(ClientLevel level, BoundingBox3ic box, Map<BlockPos, BlockState> found) {
            for (int sx = box.minX() >> 4; sx <= box.maxX() >> 4; sx++) {
                for (int sz = box.minZ() >> 4; sz <= box.maxZ() >> 4; sz++) {
                    LevelChunk chunk = level.getChunk(sx, sz);
                    for (int sy = box.minY() >> 4; sy <= box.maxY() >> 4; sy++) {
                        int index = level.getSectionIndexFromSectionY(sy);
                        if (index < 0 || index >= chunk.getSectionsCount()) continue;
                        LevelChunkSection section = chunk.getSection(index);
                        if (section.hasOnlyAir()) continue;

                        for (int y = Math.max(box.minY(), sy << 4); y <= Math.min(box.maxY(), sy << 4 | 15); y++) {
                            for (int z = Math.max(box.minZ(), sz << 4); z <= Math.min(box.maxZ(), sz << 4 | 15); z++) {
                                for (int x = Math.max(box.minX(), sx << 4); x <= Math.min(box.maxX(), sx << 4 | 15); x++) {
                                    BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                    if (!state.isAir()) found.put(new BlockPos(x, y, z), state);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Takes in the recent brush placements inside this sub-level ahead of the next scan, so a placed
         * block is drawn as a piece right away. A piece is replaced when its block state differs.
         */
        void adopt(ClientLevel level, ClientSubLevel subLevel, ConstructsPayload.Light light, double time) {
            for (var entry : PLACED.entrySet()) {
                BlockPos pos = entry.getKey();
                if (time - entry.getValue() > STRIDE) continue;
                if (Sable.HELPER.getContaining(level, pos) != subLevel) continue;

                BlockState state = level.getBlockState(pos);
                Piece known = byPos.get(pos);
                // Air is skipped because deletes go through crumble. A piece whose state is
                // unchanged is left alone, since block states compare by identity.
                if (state.isAir() || known != null && known.state == state) continue;
                if (known != null) list.remove(known);

                // An empty set takes the placed cell as its base corner, so this piece's offset
                // from base starts at 0, 0, 0 until a scan sets the plot corner.
                if (list.isEmpty()) base = pos;
                Piece piece = new Piece(pos, state, formKey(pos), dissolveKey(pos), tessellate(level, pos, state));
                // A placed piece flares on its own, so its formation effects are spent.
                piece.sparked = true;
                piece.streamed = true;
                list.add(piece);
                byPos.put(pos, piece);
                // Bumping the version makes holds fail, so the adopted piece is meshed on this
                // frame's fill.
                version++;
            }
        }

        /** Whether the last fill was kept and built from exactly these inputs. */
        boolean holds(Waver.Sample glitch, boolean shaderPack, int middle) {
            return made != null && madeVersion == version && madePack == shaderPack
                    && madeMiddle == middle
                    && made.burst() == glitch.burst() && made.step() == glitch.step()
                    && made.displaced() == glitch.displaced() && made.dropped() == glitch.dropped()
                    && made.reach() == glitch.reach();
        }

        /** Records the inputs of this fill; only a still construct's fill may be reused. */
        void keep(boolean still, Waver.Sample glitch, boolean shaderPack, int middle) {
            // A non-still fill clears made, so the next holds fails and the meshes are rebuilt.
            this.made = still ? glitch : null;
            this.madeVersion = version;
            this.madePack = shaderPack;
            this.madeMiddle = middle;
        }

        /**
         * Builds the outline from the pieces that are drawn - skipping ones too small to see, ones whose
         * block has changed, ghosted ones and ones a glitch burst dropped - plus the ghosts.
         */
        @Nullable
        BlockPos outline(ClientLevel level, ConstructsPayload.Light light, double time, Waver.Sample glitch, long seed) {
            HologramOutlines.Cells cells = HologramOutlines.cells();
            for (Piece piece : list) {
                float size = size(light, time, piece.formKey, piece.dissolveKey) * placedSize(piece.pos, time);
                if (size <= 0.001f || level.getBlockState(piece.pos) != piece.state || isGhosted(piece.pos)) continue;
                if (glitch.burst() && Waver.dropped(seed, glitch, piece.pos.asLong())) continue;
                cells.add(piece.pos.getX(), piece.pos.getY(), piece.pos.getZ(), piece.fills(level), size >= 0.85f);
            }
            for (Ghost ghost : ghosts) {
                BlockPos pos = ghost.piece().pos;
                cells.add(pos.getX(), pos.getY(), pos.getZ(), ghost.piece().fills(level), false);
            }
            return HologramOutlines.buildFromPieces(id, cells);
        }

        /** Rebuilds and uploads this construct's meshes, every layer, at each piece's current size. */
        void fill(ClientLevel level, ConstructsPayload.Light light, double time, boolean shaderPack,
                  Waver.Sample glitch, long seed, int middle, @Nullable BlockPos grid) {
            long started = System.nanoTime();
            float[] moved = new float[3];
            displaced = 0;
            dropped = 0;
            // The counts are taken once over all pieces rather than per layer, so each piece
            // counts at most once.
            if (glitch.burst()) for (Piece piece : list) {
                if (Waver.dropped(seed, glitch, piece.pos.asLong())) dropped++;
                else if (Waver.displaced(seed, glitch, piece.pos.asLong(), moved)) displaced++;
            }

            for (int layer = 0; layer < LAYERS.size(); layer++) {
                BufferBuilder builder = null, second = null, overlay = null;
                for (Piece piece : list) {
                    int[] vertices = piece.layers != null ? piece.layers[layer] : null;
                    if (vertices == null) continue;

                    // A brush placement landing here scales the piece along with its cycle.
                    float placed = placedSize(piece.pos, time);
                    float size = size(light, time, piece.formKey, piece.dissolveKey) * placed;
                    // A cell whose block no longer matches the recorded state is skipped rather
                    // than drawn from stale quads. A cell being ghosted is skipped so the ghost
                    // alone draws it.
                    if (size <= 0.001f || level.getBlockState(piece.pos) != piece.state || isGhosted(piece.pos)) continue;
                    float cx = piece.pos.getX() - base.getX() + .5f, cy = piece.pos.getY() - base.getY() + .5f, cz = piece.pos.getZ() - base.getZ() + .5f;
                    if (glitch.burst()) {
                        if (Waver.dropped(seed, glitch, piece.pos.asLong())) continue;
                        if (Waver.displaced(seed, glitch, piece.pos.asLong(), moved)) {
                            cx += moved[0];
                            cy += moved[1];
                            cz += moved[2];
                        }
                    }
                    float flare = Math.max(flash(light, time, piece.formKey, piece.dissolveKey), placedFlash(piece.pos, time));
                    // Only pieces under a placement's flare are recorded here; ghosts record their
                    // own entries below.
                    if (placed < 1f) LAST_DRAWN.put(piece.pos, new float[]{size, flare});

                    // Flare 1 gives 240, the full packed block-light value; flare 0.5 gives 120.
                    int glow = Math.round(flare * 240f);
                    if (middle != NO_SPLIT && SableConstructs.isSecondHalf(piece.pos.getX(), middle)) {
                        if (second == null) second = new BufferBuilder(SECOND_BYTES, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                        // The second half exists only when splits held, and splits requires a
                        // shader pack, so this half is always written in the shader-pack form.
                        put(second, vertices, cx, cy, cz, size, glow, cell(piece.pos, grid), true);
                    } else {
                        if (builder == null) builder = new BufferBuilder(BYTES, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                        put(builder, vertices, cx, cy, cz, size, glow, cell(piece.pos, grid), shaderPack);
                    }
                    if (shaderPack) {
                        if (overlay == null) overlay = new BufferBuilder(OVERLAY_BYTES, VertexFormat.Mode.QUADS, OVERLAY_FORMAT);
                        put(overlay, vertices, cx, cy, cz, size, glow, cell(piece.pos, grid), false);
                    }
                }

                // Ghosts redraw their recorded quads crumbling at their old places.
                for (Ghost ghost : ghosts) {
                    int[] vertices = ghost.piece().layers != null ? ghost.piece().layers[layer] : null;
                    // The crumble runs over 12 ticks, and tick drops a ghost after 13, so its last
                    // frame still draws.
                    float k = (float) ((time - ghost.start()) / 12.0);
                    float size = PieceTiming.crumbleSize(k);
                    if (vertices == null || size <= 0.001f) continue;

                    BlockPos pos = ghost.piece().pos;
                    HologramPieces.LAST_DRAWN.put(pos, new float[]{size, PieceTiming.crumbleFlash(k), 1f});

                    float cx = pos.getX() - base.getX() + .5f, cy = pos.getY() - base.getY() + .5f, cz = pos.getZ() - base.getZ() + .5f;
                    int glow = Math.round(PieceTiming.crumbleFlash(k) * 240f);
                    if (middle != NO_SPLIT && SableConstructs.isSecondHalf(pos.getX(), middle)) {
                        if (second == null) second = new BufferBuilder(SECOND_BYTES, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                        put(second, vertices, cx, cy, cz, size, glow, cell(pos, grid), true);
                    } else {
                        if (builder == null) builder = new BufferBuilder(BYTES, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                        put(builder, vertices, cx, cy, cz, size, glow, cell(pos, grid), shaderPack);
                    }
                    if (shaderPack) {
                        if (overlay == null) overlay = new BufferBuilder(OVERLAY_BYTES, VertexFormat.Mode.QUADS, OVERLAY_FORMAT);
                        put(overlay, vertices, cx, cy, cz, size, glow, cell(pos, grid), false);
                    }
                }

                // Each scratch byte buffer backs at most one live builder, so a layer's three
                // meshes are built and uploaded before the next layer opens new builders on the
                // same bytes.
                filled[0][layer] = upload(builder, buffers[0], layer);
                filled[1][layer] = upload(second, buffers[1], layer);
                overlaid[layer] = upload(overlay, overlays, layer);
            }

            // Smoothed at one in four, with each sample capped, so a single slow fill cannot carry the verdict.
            long took = Math.min(System.nanoTime() - started, FILL_BUDGET_NANOS * 2);
            // The first fill is taken as measured, and later fills are blended at one part in
            // four. With the 8 ms cap, one capped spike on a 2 ms average only lifts it to 0.75 ×
            // 2 + 0.25 × 8 = 3.5 ms, still under the 4 ms budget.
            fillNanos = fills++ == 0 ? took : fillNanos * 0.75 + took * 0.25;
            // Only tick removes an id from OVER_BUDGET, once its construct is gone; a later fast
            // fill does not clear the verdict.
            if (fills >= FILLS_JUDGED_AFTER && fillNanos > FILL_BUDGET_NANOS) OVER_BUDGET.add(id);
        }

        private boolean isGhosted(BlockPos pos) {
            for (Ghost ghost : ghosts) if (ghost.piece().pos.equals(pos)) return true;
            return false;
        }

        /** The formation streams, the arrival gathers and the dissolve's ash, fired as the sweeps reach each piece. */
        void effects(ClientLevel level, ClientSubLevel subLevel, ConstructsPayload.Entry construct, long now) {
            ConstructsPayload.Light light = construct.light();
            int rgb = construct.color();
            Fx.light(GLRegistries.byHardLight(rgb));
            Player owner = level.getPlayerByUUID(construct.owner());
            // Positions are plot-local; the effects resolve them through the sub-level's pose.
            Pose3dc pose = subLevel.logicalPose();
            // Ash is spread over the ticks a piece spends crumbling, denser for smaller constructs.
            float crumbleTicks = Math.max(1f, 0.24500002f * light.dissolveTicks());
            // The base rate is 900 divided by the number of pieces, clamped to 0.5..16. For 100
            // pieces that is 9 flakes per tick before density and crumble time are applied.
            float dustPerTick = Mth.clamp(30f * 30f / Math.max(1, list.size()), 0.5f, 16f) * Fx.density() / crumbleTicks;
            Vec3 wind = HologramPieces.wind(id);
            for (Piece piece : list) {
                Vec3 centre = Vec3.atCenterOf(piece.pos);
                // Returns null once the sub-level is removed; stream and gather then do nothing.
                Supplier<Vec3> at = () -> subLevel.isRemoved() ? null
                        : subLevel.renderPose().transformPosition(centre);

                if (light.formTicks() > 0) {
                    float forming = HologramPieces.local(light.formed(now), piece.formKey);
                    if (!piece.streamed && forming > -STREAM_LEAD) {
                        piece.streamed = true;
                        if (owner != null) HologramPieces.stream(owner, at, rgb);
                    }
                    if (!piece.sparked && forming > 0f) {
                        piece.sparked = true;
                        HologramPieces.gather(at, rgb);
                    }
                }

                if (light.dissolvingAt() >= 0 && !piece.dusted) {
                    float going = HologramPieces.local(light.dissolved(now), piece.dissolveKey);
                    // No ash while the piece is still swelling; shedding starts at the crumble.
                    if (going < HologramPieces.CRUMBLE) continue;
                    if (going >= 1f) {
                        piece.dusted = true;
                        continue;
                    }

                    float size = HologramPieces.size(light, now, piece.formKey, piece.dissolveKey);
                    // The fractional part becomes a chance of one more flake: a rate of 2.3 gives
                    // 2, plus a third 30% of the time.
                    int count = (int) dustPerTick + (Fx.random().nextFloat() < dustPerTick % 1f ? 1 : 0);
                    HologramPieces.shed(pose, centre, size, wind, rgb, count);
                }
            }
        }

        /**
         * Nulls every slot and clears the flags, so calling it twice does nothing more.
         */
        void close() {
            for (int layer = 0; layer < LAYERS.size(); layer++) {
                for (int half = 0; half < buffers.length; half++) {
                    if (buffers[half][layer] != null) buffers[half][layer].close();
                    buffers[half][layer] = null;
                    filled[half][layer] = false;
                }
                if (overlays[layer] != null) overlays[layer].close();
                overlays[layer] = null;
                overlaid[layer] = false;
            }
        }
    }

    /** Uploads a layer's mesh; false when the builder drew nothing. */
    static boolean upload(@Nullable BufferBuilder builder, VertexBuffer[] buffers, int layer) {
        // Building a builder with no vertices yields no mesh, which reports the layer as empty.
        MeshData mesh = builder != null ? builder.build() : null;
        if (mesh == null) return false;

        // Created on first use and reused by later fills; close() releases it.
        if (buffers[layer] == null) buffers[layer] = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        buffers[layer].bind();
        buffers[layer].upload(mesh);
        VertexBuffer.unbind();
        return true;
    }

    /**
     * A position's cell within its section in the low 12 bits and, when a grid is given, its section's
     * offset from the grid's section in the bits above.
     */
    static int cell(BlockPos pos, @Nullable BlockPos grid) {
        // Local X fills bits 0-3, Y bits 4-7 and Z bits 8-11. For pos (17, 5, 33) the local cell
        // is (1, 5, 1), giving 1 | 80 | 256 = 337.
        int cell = (pos.getX() & 15) | ((pos.getY() & 15) << 4) | ((pos.getZ() & 15) << 8);
        if (grid == null) return cell;
        // Each section offset gets four bits (X at 12, Y at 16, Z at 20). With grid (0, 0, 0) and
        // pos (17, 5, 33) the offsets are (1, 0, 2), adding 4096 and 2097152 for a cell of
        // 2101585.
        return cell
                | (((pos.getX() >> 4) - (grid.getX() >> 4)) << 12)
                | (((pos.getY() >> 4) - (grid.getY() >> 4)) << 16)
                | (((pos.getZ() >> 4) - (grid.getZ() >> 4)) << 20);
    }

    /** Writes one layer's quads into a builder, at a piece's position and current size. */
    static void put(BufferBuilder builder, int[] vertices, float cx, float cy, float cz, float size, int glow, int cell, boolean shaderPack) {
        for (int i = 0; i < vertices.length; i += 8) {
            float x = Float.intBitsToFloat(vertices[i]);
            float y = Float.intBitsToFloat(vertices[i + 1]);
            float z = Float.intBitsToFloat(vertices[i + 2]);
            // Recorded positions are block-local 0..1, so scaling about 0.5 shrinks the block
            // around its centre. At size 0.5 a vertex at x = 1 lands at cx + 0.25.
            builder.addVertex(cx + (x - .5f) * size, cy + (y - .5f) * size, cz + (z - .5f) * size)
                    .setColor(vertices[i + 3])
                    .setUv(Float.intBitsToFloat(vertices[i + 4]), Float.intBitsToFloat(vertices[i + 5]));
            if (shaderPack) {
                // The recorded lightmap, its block light raised to the glow, and the recorded normal.
                int lightmap = vertices[i + 6];
                int normal = vertices[i + 7];
                // Only the low 16 bits (block light) are raised to the glow; the sky-light half is
                // kept as recorded.
                builder.setLight(Math.max(lightmap & 0xFFFF, glow) | (lightmap & 0xFFFF0000));
                builder.setNormal(
                        (byte) normal / 127f,
                        (byte) (normal >> 8) / 127f,
                        (byte) (normal >> 16) / 127f);
            } else {
                // UV2 carries the glow and the cell; the normal carries the vertex's place in its block.
                builder.setUv2(glow | (((cell >> 16) & 0xFF) << 8), cell & 0xFFFF);
                // Maps the vertex's block-local position 0..1 to −1..1, so the normal records
                // where in its block the vertex sits.
                builder.setNormal(x * 2f - 1f, y * 2f - 1f, z * 2f - 1f);
            }
        }
    }

    /** One mote from the owner's ring that homes in on a piece's place; skipped when the piece is too near or too far. */
    static void stream(Player owner, Supplier<Vec3> to, int rgb) {
        Vec3 target = to.get();
        if (target == null) return;
        // Thins motes by the effect density setting.
        if (Fx.random().nextFloat() > Fx.density()) return;

        Vec3 from = RingEffects.anchor(owner);
        Vec3 toward = target.subtract(from);
        double distance = toward.length();
        // Targets closer than half a block or farther than 48 blocks get no mote.
        if (distance < 0.5 || distance > 48) return;

        // Starts at 0.18 blocks per tick toward the target, then homes in.
        Fx.mote(from, toward.scale(0.18 / distance), 40, 0.06f, Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.35f), 0.9f).drag(0.86f).attract(to, 0.06f);
    }

    /** The arrival: a few motes converging on a piece and a flash as they meet. */
    static void gather(Supplier<Vec3> at, int rgb) {
        Vec3 centre = at.get();
        if (centre == null) return;

        RandomSource random = Fx.random();
        // At least one mote, whatever the density.
        for (int i = Fx.count(3, 1); i > 0; i--) {
            Vec3 out = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5).normalize().scale(0.7 + random.nextDouble() * 0.4);
            Fx.mote(centre.add(out), Vec3.ZERO, 12, 0.05f + random.nextFloat() * 0.03f, Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.5f), 0.85f).grow().drag(0.8f).attract(at, 0.05f);
        }
        Fx.flash(at, 0.55f, 6, rgb, 0.35f);
    }

    /** A small bright fleck drifting off at a point. */
    public static void spawnFleck(Vec3 at, Vec3 drift, int rgb, RandomSource random) {
        int colour = Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.3f + 0.4f * random.nextFloat());
        Fx.mote(at, drift, 10 + random.nextInt(12), 0.025f + random.nextFloat() * 0.03f, colour, 0.95f)
                .drag(0.84f).fadeIn(0.05f);
    }

    /** The crumbling set's wind: one fixed horizontal direction per construct, derived from its id. */
    static Vec3 wind(UUID id) {
        long h = id.getMostSignificantBits() ^ (id.getLeastSignificantBits() * 0x9E3779B97F4A7C15L);
        // The top 53 bits scaled by 2⁻⁵³ give 0..1, which is then turned into an angle over the
        // full circle.
        float angle = (float) ((h >>> 11) * 0x1p-53 * Mth.TWO_PI);
        return new Vec3(Mth.cos(angle), 0, Mth.sin(angle));
    }

    /**
     * Sheds ash off one dissolving piece: each flake born on a random face of the shrinking block,
     * drifting outward and with the wind.
     */
    static void shed(Pose3dc pose, Vec3 centre, float size, Vec3 wind, int rgb, int count) {
        RandomSource random = Fx.random();
        // Flakes are born no closer than 0.1 to the centre, even as the block shrinks away.
        double half = 0.5 * Math.max(size, 0.2f);
        for (int i = 0; i < count; i++) {
            int axis = random.nextInt(3);
            double side = random.nextBoolean() ? 1 : -1;
            double u = (random.nextDouble() * 2 - 1) * half;
            double v = (random.nextDouble() * 2 - 1) * half;
            Vec3 out = axis == 0 ? new Vec3(side, 0, 0) : axis == 1 ? new Vec3(0, side, 0) : new Vec3(0, 0, side);
            Vec3 local = axis == 0 ? new Vec3(side * half, u, v) : axis == 1 ? new Vec3(u, side * half, v) : new Vec3(u, v, side * half);

            Vec3 drift = pose.transformNormal(out).scale(0.004 + random.nextDouble() * 0.01)
                    .add(wind.scale(0.004 + random.nextDouble() * 0.01));
            flake(pose.transformPosition(centre.add(local)), drift, wind, rgb, random);
        }
    }

    /** One slow, long-lived flake of ash drifting down with the wind. */
    static void flake(Vec3 from, Vec3 drift, Vec3 wind, int rgb, RandomSource random) {
        Vec3 velocity = drift.add((random.nextDouble() - .5) * .006, -(.004 + random.nextDouble() * .01), (random.nextDouble() - .5) * .006);

        // One in five is a brighter ember.
        boolean ember = random.nextFloat() < 0.2f;
        int colour = ember ? Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.5f) : rgb;
        Fx.Mote flake = Fx.mote(from, velocity, 50 + random.nextInt(40), 0.025f + random.nextFloat() * 0.035f, colour, ember ? 0.95f : 0.7f)
                .drag(0.92f).gravity(0.0018f + random.nextFloat() * 0.001f)
                .flutter(0.0018f + random.nextFloat() * 0.0014f)
                .breeze(wind.x * 0.0007, wind.z * 0.0007)
                .settle().fadeIn(0.05f);

        // The band's emission picks the flake's sprite; without one the default sprite stays.
        Fx.Sprite sprite = ashOf(GLRegistries.byHardLight(rgb));
        if (sprite != null) flake.sprite(sprite);

        // Embers stay lit; the rest cool.
        if (!ember) flake.cool();
    }

    /** The ash sprite a band sheds, by its ambient emission, or null for the default. */
    @Nullable
    static Fx.Sprite ashOf(Spectrum band) {
        // Emissions not listed keep the mote's default sprite.
        return switch (band.look().ambient().emission()) {
            case DRIPS -> Fx.Sprite.EMBER;
            case GLINTS -> Fx.Sprite.SHARD;
            case STARS -> Fx.Sprite.STAR;
            case CRAWL_SPARKS -> Fx.Sprite.SPARK;
            case DARK_WISPS -> Fx.Sprite.WISP;
            default -> null;
        };
    }

    /**
     * Records every chunk layer of a block - its model and any fluid it holds - into block-local quad
     * data that {@link #put} re-emits at each piece's current size. Null when nothing is drawn.
     */
    @Nullable
    static int[][] tessellate(ClientLevel level, BlockPos pos, BlockState state) {
        int[][] layers = state.getRenderShape() == RenderShape.MODEL ? tessellateModel(level, pos, state) : null;

        FluidState fluid = state.getFluidState();
        if (fluid.isEmpty()) return layers;
        // A fluid whose render layer is not one of the chunk layers is left out.
        int layer = LAYERS.indexOf(ItemBlockRenderTypes.getRenderLayer(fluid));
        if (layer < 0) return layers;

        RECORDER.begin();
        Minecraft.getInstance().getBlockRenderer().renderLiquid(pos, level, RECORDER, state, fluid);
        int[] vertices = RECORDER.end();
        if (vertices.length == 0) return layers;

        // renderLiquid emits section-relative positions, where a model emits block-local ones.
        float dx = pos.getX() & 15, dy = pos.getY() & 15, dz = pos.getZ() & 15;
        for (int i = 0; i < vertices.length; i += 8) {
            vertices[i] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[i]) - dx);
            vertices[i + 1] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[i + 1]) - dy);
            vertices[i + 2] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[i + 2]) - dz);
        }

        if (layers == null) layers = new int[LAYERS.size()][];
        // A layer the model already recorded, such as a block holding a fluid, gets the liquid's
        // quads appended rather than replaced.
        layers[layer] = layers[layer] == null ? vertices : concat(layers[layer], vertices);
        return layers;
    }

    @Nullable
    private static int[][] tessellateModel(ClientLevel level, BlockPos pos, BlockState state) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        BakedModel model = blocks.getBlockModel(state);

        ModelData data = model.getModelData(level, pos, state, level.getModelData(pos));

        // Seeded from the block's own position seed, so random model variants pick the same quads
        // on every rescan.
        RANDOM.setSeed(state.getSeed(pos));
        int[][] layers = null;
        for (RenderType type : model.getRenderTypes(state, RANDOM, data)) {
            // Render types outside the chunk layers are skipped.
            int layer = LAYERS.indexOf(type);
            if (layer < 0) continue;

            RECORDER.begin();
            // Identity pose: each piece is placed and scaled when its quads are written.
            blocks.renderBatched(state, pos, level, new PoseStack(), RECORDER, false, RANDOM, data, type);
            int[] vertices = RECORDER.end();
            if (vertices.length == 0) continue;

            if (layers == null) layers = new int[LAYERS.size()][];
            layers[layer] = layers[layer] == null ? vertices : concat(layers[layer], vertices);
        }
        return layers;
    }

    private static int[] concat(int[] first, int[] rest) {
        int[] joined = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, joined, first.length, rest.length);
        return joined;
    }

    /** Collects vertices as eight ints each: position, argb, uv0, packed uv2 and packed normal. */
    private static final class Recorder implements VertexConsumer {
        private int[] data = new int[512];
        private int size;
        private int vertex = -1;

        void begin() {
            size = 0;
            vertex = -1;
        }

        int[] end() {
            vertex = -1;
            // Returns a copy, because data is reused by the next begin().
            return Arrays.copyOf(data, size);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Doubles the array when another eight-int vertex will not fit.
            if (size + 8 > data.length) data = Arrays.copyOf(data, data.length * 2);
            vertex = size;
            size += 8;
            data[vertex] = Float.floatToRawIntBits(x);
            data[vertex + 1] = Float.floatToRawIntBits(y);
            data[vertex + 2] = Float.floatToRawIntBits(z);
            // The defaults are opaque white and zero UV, light and normal, for a vertex whose
            // caller never sets them.
            data[vertex + 3] = -1;
            data[vertex + 4] = 0;
            data[vertex + 5] = 0;
            data[vertex + 6] = 0;
            data[vertex + 7] = 0;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Calls before the first addVertex are ignored, since vertex is −1.
            if (vertex >= 0) data[vertex + 3] = FastColor.ARGB32.color(alpha, red, green, blue);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (vertex >= 0) {
                data[vertex + 4] = Float.floatToRawIntBits(u);
                data[vertex + 5] = Float.floatToRawIntBits(v);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // U is kept in the low 16 bits and V in the high 16, in the layout put reads back.
            if (vertex >= 0) data[vertex + 6] = (u & 0xFFFF) | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            if (vertex >= 0) data[vertex + 7] = packNormal(x) | (packNormal(y) << 8) | (packNormal(z) << 16);
            return this;
        }

        private static int packNormal(float value) {
            // Clamps to −1..1 and stores the signed value in one byte, −127..127.
            return (int) (Mth.clamp(value, -1f, 1f) * 127f) & 0xFF;
        }
    }
}
