package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3dc;

/**
 * The outer edges of each hologram's body, reduced to one edge mask per block cell and uploaded
 * as a texture that the hologram shaders sample.
 */
public final class HologramOutlines {

    static final float WHOLE = 0.85f;

    /** Largest span, in sections, a cell grid may cover on each axis. */
    private static final int SECTIONS = 16;

    /** Ticks an outline is kept without being drawn. */
    private static final int KEPT_TICKS = 100;

    /** How often an outline built from plot bounds is rescanned while the bounds stay put. */
    private static final int RESCAN_TICKS = 20;

    /** What {@link #blocks} returns for a section with no blocks. Shared - read, never written. */
    private static final int[] NO_BLOCKS = new int[0];

    /** Outlines by sub-level. */
    private static final Map<UUID, Outline> OUTLINES = new HashMap<>();

    /** The clock, in ticks. */
    private static long ticks;

    private HologramOutlines() {}

    /** Whether drawing {@code construct} needs an outline: one of its bands shows seams. */
    public static boolean wanted(ConstructsPayload.Entry construct) {
        // && binds tighter than ||, so the second band is checked only when the construct has two
        // lights.
        return needsOutline(construct.band()) || construct.twoLights() && needsOutline(construct.second());
    }

    private static boolean needsOutline(Spectrum band) {
        // A band needs an outline only when its look's seams are below 1.0.
        return HardLightLooks.look(band).seams() < 1.0f;
    }

    /**
     * Build {@code subLevel}'s outline from the chunks it is drawn from: its render sections when it
     * has them, otherwise a scan of its plot bounds.
     */
    static void buildFromChunks(ClientLevel level, ClientSubLevel subLevel, ConstructsPayload.Entry construct) {
        if (!wanted(construct)) {
            return;
        }
        // This counts as a draw, so tick() keeps the outline alive.
        var outline = OUTLINES.computeIfAbsent(subLevel.getUniqueId(), id -> new Outline());
        long now = ticks;
        outline.drawnAt = now;
        long then = System.nanoTime();
        // Already made from chunks once, so an unchanged body needs no rebuild.
        boolean frozen = !outline.pieces && outline.madeAt != Long.MIN_VALUE;
        if (subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData data) {
            int was = outline.looks;
            // look() runs before the frozen test, so the section map is refreshed on every call
            // even when no rebuild follows.
            if (!outline.look(level, data.allRenderSections()) && frozen) {
                // The cost is updated only when some section was actually reread.
                if (outline.looks != was) {
                    outline.nanos = System.nanoTime() - then;
                }
                return;
            }
            // Cells come from every tracked section, not only the changed ones.
            CELLS.clear();
            for (Section section : outline.sections.values()) {
                section.addTo(CELLS);
            }
            // Cleared so a later bounds scan can't match bounds left from before.
            outline.bounds = null;
        } else {
            // No section list: scan the plot's bounds, again only when they move or the rescan
            // is due.
            BoundingBox3ic part = subLevel.getPlot().getBoundingBox();
            // An empty section map means the last build was a bounds scan. Block changes inside
            // unchanged bounds go unseen, so the scan is still redone once RESCAN_TICKS have
            // passed.
            if (frozen && outline.sections.isEmpty() && Objects.equals(part, outline.bounds)
                    && now - outline.madeAt < RESCAN_TICKS) {
                return;
            }
            // Dropped so a later section build rereads every section from scratch.
            outline.sections.clear();
            CELLS.clear();
            if (part != null && part != BoundingBox3i.EMPTY) {
                gather(level, part);
            }
            // Held as a separate box, so the equality test compares against the bounds as scanned.
            outline.bounds = part != null ? new BoundingBox3i(part) : null;
        }
        make(outline, CELLS);
        outline.pieces = false;
        outline.madeAt = now;
        outline.nanos = System.nanoTime() - then;
    }

    /** Whether {@code construct} needs no outline from chunks: it wants none, or one was built from
     *  pieces. */
    static boolean kept(ConstructsPayload.Entry construct, UUID id) {
        if (!wanted(construct)) {
            return true;
        }
        var outline = OUTLINES.get(id);
        return outline != null && outline.pieces;
    }

    /** The shared cells, cleared, for a caller to fill and pass to {@link #buildFromPieces}. */
    static Cells cells() {
        CELLS.clear();
        return CELLS;
    }

    /** Build the outline for {@code id} from {@code cells}; the grid's origin, or null if it has none. */
    @Nullable
    static BlockPos buildFromPieces(UUID id, Cells cells) {
        var outline = OUTLINES.computeIfAbsent(id, key -> new Outline());
        long then = System.nanoTime();
        outline.drawnAt = ticks;
        make(outline, cells);
        outline.pieces = true;
        outline.madeAt = ticks;
        outline.nanos = System.nanoTime() - then;
        // Null when make() freed the texture: no cells, or the cells spanned too many sections.
        return outline.texture != null ? outline.origin : null;
    }

    /** Add every non-air block within {@code box}, padded by one, to {@link #CELLS}. */
    private static void gather(ClientLevel level, BoundingBox3ic box) {
        var pos = new BlockPos.MutableBlockPos();
        // One block of margin on every side of the plot bounds.
        int minX = box.minX() - 1;
        int minY = box.minY() - 1;
        int minZ = box.minZ() - 1;
        int maxX = box.maxX() + 1;
        int maxY = box.maxY() + 1;
        int maxZ = box.maxZ() + 1;

        // >> 4 floors, so negative block coordinates map to the right section.
        for (int sx = minX >> 4; sx <= maxX >> 4; sx++) {
            for (int sz = minZ >> 4; sz <= maxZ >> 4; sz++) {
                LevelChunk chunk = level.getChunk(sx, sz);
                for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                    int index = level.getSectionIndexFromSectionY(sy);
                    // Sections outside the level's height range are skipped.
                    if (index < 0 || index >= chunk.getSectionsCount()) {
                        continue;
                    }

                    LevelChunkSection section = chunk.getSection(index);
                    if (section.hasOnlyAir()) {
                        continue;
                    }

                    // Clamped to where this section overlaps the padded box; (s << 4) | 15 is the
                    // section's last block.
                    for (int y = Math.max(minY, sy << 4); y <= Math.min(maxY, (sy << 4) | 15); y++) {
                        for (int z = Math.max(minZ, sz << 4); z <= Math.min(maxZ, (sz << 4) | 15); z++) {
                            for (int x = Math.max(minX, sx << 4); x <= Math.min(maxX, (sx << 4) | 15); x++) {
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                if (!state.isAir()) {
                                    // Scanned cells are always marked whole.
                                    CELLS.add(x, y, z, fills(level, pos.set(x, y, z), state), true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The block cells gathered for one build, each flagged with whether it fills its shape and
     * whether it is whole, with their running bounds.
     */
    static final class Cells {
        static final byte FILLS = 1;
        static final byte WHOLE = 2;

        /** Parallel arrays, grown by doubling and never shrunk. */
        private long[] positions = new long[256];
        private byte[] flags = new byte[256];
        private int count;

        private int minX, minY, minZ;
        private int maxX, maxY, maxZ;

        void clear() {
            count = 0;
            // Sentinels so the first add sets every bound. With count 0 the bounds are
            // meaningless, and make() checks count first.
            minX = minY = minZ = Integer.MAX_VALUE;
            maxX = maxY = maxZ = Integer.MIN_VALUE;
            // The arrays keep whatever they grew to.
        }

        void add(int x, int y, int z, boolean solid, boolean whole) {
            if (count == positions.length) {
                // Doubling from 256: 256, 512, 1024...
                positions = Arrays.copyOf(positions, count * 2);
                flags = Arrays.copyOf(flags, count * 2);
            }

            positions[count] = BlockPos.asLong(x, y, z);
            flags[count] = (byte) ((solid ? FILLS : 0) | (whole ? WHOLE : 0));
            count++;

            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
    }

    private static final Cells CELLS = new Cells();

    private static final class Outline {
        @Nullable
        DynamicTexture texture;

        /** A second texture id; uploads alternate between it and {@link #texture}. */
        int spare = -1;

        /** Which of {@link #texture} and {@link #spare} is being sampled. */
        boolean onSpare;
        BlockPos origin = BlockPos.ZERO;
        int sizeX;
        int sizeY;
        int sizeZ;

        /** How many Z slices are laid side by side in one row of the texture. */
        int columns;

        /** The edge mask of each cell, indexed {@code x + sizeX * (y + sizeY * z)}. */
        short[] edges = new short[0];

        /** The texels last written, packed as {@code u | v << 16}. */
        int[] texels = new int[0];
        int written;

        /** Whether this outline was last built from pieces rather than from chunks. */
        boolean pieces;

        /** The body's render sections, each with what it held when last read. */
        final Map<SectionRenderDispatcher.RenderSection, Section> sections = new IdentityHashMap<>();

        /** The plot bounds last scanned, when built without a section list. */
        @Nullable
        BoundingBox3ic bounds;

        /** Bumped by every read; a section not stamped with the current pass was not offered. */
        private int pass;

        /** When the shape was last read. {@link Long#MIN_VALUE} until one has been. */
        long madeAt = Long.MIN_VALUE;

        /** When it was last drawn - what frees an outline nothing has been drawn for. */
        long drawnAt;

        /** What the last build cost, and how many uploads have been made. */
        long nanos;
        int uploads;

        /** Builds this outline has had. */
        int makes;

        /** Sections read this outline's life. */
        int looks;

        /** Read the offered sections; whether any section's blocks changed, or a non-empty one
         *  was dropped. */
        boolean look(ClientLevel level, List<SectionRenderDispatcher.RenderSection> offered) {
            boolean shaped = false;
            // Sections not stamped with this pass after the loop were not offered this time.
            pass++;

            for (SectionRenderDispatcher.RenderSection section : offered) {
                var body = sections.computeIfAbsent(section, unknown -> new Section());
                body.pass = pass;

                Object compiled = section.getCompiled();
                long origin = section.getOrigin().asLong();
                // Identity comparison: an unchanged compiled object at the same origin is not
                // reread.
                if (body.blocks != null && body.compiled == compiled && body.origin == origin) {
                    continue;
                }
                body.compiled = compiled;
                body.origin = origin;
                looks += 1;

                int[] blocks = HologramOutlines.blocks(level, origin);
                // A first read compares against null and always differs, even for an empty
                // section.
                if (!Arrays.equals(blocks, body.blocks)) {
                    shaped = true;
                }
                body.blocks = blocks;
            }

            // Only when there are more sections than were offered can some be stale.
            if (sections.size() > offered.size()) {
                var iter = sections.values().iterator();
                while (iter.hasNext()) {
                    var entry = iter.next();
                    if (entry.pass == pass) {
                        continue;
                    }
                    iter.remove();
                    // Dropping a section that held no blocks leaves the shape unchanged.
                    shaped |= entry.blocks != null && entry.blocks.length > 0;
                }
            }

            return shaped;
        }

        /** Free both textures and forget the grid. */
        void close() {
            if (texture != null) {
                texture.close();
            }
            texture = null;
            if (spare >= 0) {
                TextureUtil.releaseTextureId(spare);
            }
            spare = -1;
            onSpare = false;

            sizeZ = 0;
            sizeY = 0;
            sizeX = 0;
            edges = new short[0];
            // With written at 0, a freshly made image is not cleared texel by texel.
            written = 0;
        }
    }

    /** One section's body, as last read. */
    private static final class Section {
        /** The compiled section last read; a different one means the section was remeshed. */
        @Nullable
        Object compiled;

        /** The section's origin, as a packed block position. */
        long origin;

        /** Blocks encoded as {@code (index << 1) | fills}, or null for one not read yet. */
        int @Nullable [] blocks;

        /** Membership: see {@link Outline#pass}. */
        int pass;

        /** Append this section's blocks to {@code sink}, at absolute positions. */
        void addTo(Cells sink) {
            int baseX = BlockPos.getX(origin);
            int baseY = BlockPos.getY(origin);
            int baseZ = BlockPos.getZ(origin);

            for (int block : blocks) {
                int local = block >> 1;
                // Decodes index x + 16z + 256y: x is bits 0-3, z bits 4-7, y bits 8 and up.
                sink.add(baseX + (local & 0xF), baseY + (local >> 8), baseZ + ((local >> 4) & 0xF),
                    (block & 1) != 0, true);
            }
        }
    }

    /** Scratch for {@link #blocks}: one section's worth of cells. */
    private static final int[] SCAN_BUFFER = new int[4096];

    /**
     * Every non-air block in the section at {@code packed}, encoded as {@code (index << 1) | fills}
     * with the index in {@code x + 16z + 256y} order.
     */
    private static int[] blocks(ClientLevel level, long packed) {
        int originX = BlockPos.getX(packed);
        int originY = BlockPos.getY(packed);
        int originZ = BlockPos.getZ(packed);

        LevelChunk chunk = level.getChunk(originX >> 4, originZ >> 4);
        int index = level.getSectionIndexFromSectionY(originY >> 4);
        if (index < 0 || index >= chunk.getSectionsCount()) {
            return NO_BLOCKS;
        }

        LevelChunkSection section = chunk.getSection(index);
        if (section.hasOnlyAir()) {
            return NO_BLOCKS;
        }

        var here = new BlockPos.MutableBlockPos();
        int count = 0;
        for (int at = 0; at < SCAN_BUFFER.length; at++) {
            int sx = at & 15;
            int sz = (at >> 4) & 15;
            int sy = at >> 8;

            BlockState state = section.getBlockState(sx, sy, sz);
            if (state.isAir()) {
                continue;
            }

            // For x=3, z=2, y=1: at = 3 + 32 + 256 = 291, stored as 582, or 583 when the shape
            // fills its cell.
            SCAN_BUFFER[count++] = (at << 1) | (fills(level, here.set(originX + sx, originY + sy, originZ + sz), state) ? 1 : 0);
        }

        // Copied out, so the next scan can reuse the scratch buffer.
        return Arrays.copyOf(SCAN_BUFFER, count);
    }

    /** Whether each shape fills its cell, by identity. */
    private static final Map<VoxelShape, Boolean> FILLS = new IdentityHashMap<>();
    /**
     * When the cache is full it is emptied all at once, which caps how many shapes it holds.
     */
    private static final int MAX_SHAPES = 4096;

    /** Whether {@code state}'s shape fills its cell, cached per shape. */
    static boolean fills(ClientLevel level, BlockPos pos, BlockState state) {
        VoxelShape shape = state.getShape(level, pos);
        // Keyed by identity: equal but distinct shapes are each computed once.
        Boolean answer = FILLS.get(shape);
        if (answer == null) {
            if (FILLS.size() >= MAX_SHAPES) {
                FILLS.clear();
            }
            answer = OuterEdges.fills(shape);
            FILLS.put(shape, answer);
        }
        return answer;
    }

    /**
     * Rebuild and upload {@code outline}'s texture from {@code blocks}, or free it when there is
     * nothing to outline or the cells span too many sections.
     */
    private static void make(Outline outline, Cells blocks) {
        outline.makes += 1;
        if (blocks.count == 0) {
            outline.close();
            return;
        }

        // At most 16 sections per axis. For minX=0, maxX=255 the span is 15 and is kept; for
        // maxX=256 it is 16 and the outline is freed.
        if ((blocks.maxX >> 4) - (blocks.minX >> 4) >= SECTIONS
                || (blocks.maxY >> 4) - (blocks.minY >> 4) >= SECTIONS
                || (blocks.maxZ >> 4) - (blocks.minZ >> 4) >= SECTIONS) {
            outline.close();
            return;
        }

        int sizeX = blocks.maxX - blocks.minX + 1;
        int sizeY = blocks.maxY - blocks.minY + 1;
        int sizeZ = blocks.maxZ - blocks.minZ + 1;

        OuterEdges.Grid grid = new OuterEdges.Grid(sizeX, sizeY, sizeZ);
        for (int at = 0; at < blocks.count; at++) {
            long position = blocks.positions[at];
            int x = BlockPos.getX(position) - blocks.minX;
            int y = BlockPos.getY(position) - blocks.minY;
            int z = BlockPos.getZ(position) - blocks.minZ;
            grid.set(x, y, z, (blocks.flags[at] & Cells.FILLS) != 0, (blocks.flags[at] & Cells.WHOLE) != 0);
        }

        short[] edges = grid.edges();

        BlockPos origin = new BlockPos(blocks.minX, blocks.minY, blocks.minZ);
        // Skipping the upload needs a texture plus the same origin, size and masks.
        if (outline.texture != null && origin.equals(outline.origin)
                && sizeX == outline.sizeX && sizeY == outline.sizeY && sizeZ == outline.sizeZ
                && Arrays.equals(edges, outline.edges)) {
            // Nothing changed: the uploaded texture still holds.
            return;
        }

        // Z slices are tiled in a near-square grid; each texel holds two X cells.
        int columns = (int) Math.ceil(Math.sqrt(sizeZ));
        int rows = (sizeZ + columns - 1) / columns;
        int width = ((sizeX + 1) / 2) * columns;
        int height = sizeY * rows;

        NativeImage image = outline.texture != null ? outline.texture.getPixels() : null;
        // A size change makes a new texture. close() also frees the spare id, so a new spare is
        // made at the new size.
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            outline.close();
            outline.texture = new DynamicTexture(width, height, true);
            image = Objects.requireNonNull(outline.texture.getPixels());
        }

        // Clear the texels the previous build wrote.
        for (int at = 0; at < outline.written; at++) {
            // Only the texels last written are cleared, not the whole image. Texels are packed as
            // u | v << 16, so u and v stay below 65536.
            image.setPixelRGBA(outline.texels[at] & 0xFFFF, outline.texels[at] >>> 16, 0);
        }

        int count = grid.blocks();
        // The texel list grows but never shrinks.
        if (outline.texels.length < count) {
            outline.texels = new int[count];
        }

        for (int at = 0; at < count; at++) {
            int index = grid.block(at);
            int x = index % sizeX;
            int y = (index / sizeX) % sizeY;
            int z = index / (sizeX * sizeY);

            // The even X cell goes in the low half, its odd neighbour in the high half.
            int first = index - (x & 1);
            // With odd sizeX, the last even cell has no neighbour and its high half stays 0.
            int second = (x | 1) < sizeX ? (int) edges[first + 1] : 0;

            int row = z / columns;
            int column = z % columns;

            // For sizeX=5, z=5, columns=4: row 1 and column 1, so u = 3 + x/2 and v = sizeY + y.
            int u = ((sizeX + 1) / 2) * column + x / 2;
            int v = row * sizeY + y;
            image.setPixelRGBA(u, v, edges[first] | second << 16);
            outline.texels[at] = u | (v << 16);
        }
        outline.written = count;

        // Uploads alternate between the spare id and the texture itself.
        if (outline.spare < 0) {
            outline.spare = TextureUtil.generateTextureId();
            TextureUtil.prepareImage(outline.spare, width, height);
        }
        // Each upload goes to the id not written last time, and grid() samples whichever was
        // written last.
        outline.onSpare = !outline.onSpare;
        if (outline.onSpare) {
            GlStateManager._bindTexture(outline.spare);
            image.upload(0, 0, 0, false);
        } else {
            outline.texture.upload();
        }

        // Recorded after the upload so the unchanged test above compares against what was
        // uploaded.
        outline.origin = origin;
        outline.sizeX = sizeX;
        outline.sizeY = sizeY;
        outline.sizeZ = sizeZ;
        outline.columns = columns;
        outline.edges = edges;
        outline.uploads += 1;
    }

    /**
     * Point {@code shader} at {@code subLevel}'s grid, with the matrix from view space into grid
     * space, or at an empty grid if it has none.
     */
    static void use(
        ShaderInstance shader,
        ClientSubLevel subLevel,
        ConstructsPayload.Entry construct,
        Matrix4f view,
        Vec3 camera
    ) {
        // An outline still held for a construct that no longer wants one is not sampled.
        var outline = wanted(construct) ? OUTLINES.get(subLevel.getUniqueId()) : null;
        if (!grid(shader, outline)) {
            return;
        }

        Pose3dc pose = subLevel.renderPose();
        Vector3dc location = pose.position();
        Vector3dc centreOfMass = pose.rotationPoint();

        BlockPos origin = outline.origin;
        // Grid cell to view: shift by origin minus rotation point, rotate, move to the location
        // relative to the camera, then apply view. The inverse maps view space into grid cells.
        Matrix4d forward = new Matrix4d()
            .set(view)
            .translate(location.x() - camera.x, location.y() - camera.y, location.z() - camera.z)
            .rotate(pose.orientation())
            .translate(origin.getX() - centreOfMass.x(), origin.getY() - centreOfMass.y(), origin.getZ() - centreOfMass.z());

        shader.safeGetUniform("HoloGrid").set(new Matrix4f().set(forward.invert()));
    }

    static void usePieces(ShaderInstance shader, ClientSubLevel subLevel, ConstructsPayload.Entry construct) {
        var outline = wanted(construct) ? OUTLINES.get(subLevel.getUniqueId()) : null;
        if (!grid(shader, outline)) {
            return;
        }

        BlockPos origin = outline.origin;
        // The grid origin's position within its own section, each 0 to 15; & 15 also holds for
        // negatives.
        shader.safeGetUniform("HoloGridCorner").set(origin.getX() & 15, origin.getY() & 15, origin.getZ() & 15);
    }

    /** Bind {@code outline}'s grid to {@code shader}, or an empty one; whether there was a grid. */
    private static boolean grid(ShaderInstance shader, @Nullable Outline outline) {
        if (outline == null || outline.texture == null) {
            shader.setSampler("HoloCells", RenderSystem.getShaderTexture(0));
            // A zero size marks "no grid"; the sampler is left on the current unit 0 texture.
            shader.safeGetUniform("HoloGridSize").set(0, 0, 0, 1);
            return false;
        }

        outline.drawnAt = ticks;

        shader.setSampler("HoloCells",
            outline.onSpare ? Integer.valueOf(outline.spare) : outline.texture);
        shader.safeGetUniform("HoloGridSize").set(outline.sizeX, outline.sizeY, outline.sizeZ,
            outline.columns);
        return true;
    }

    public static void tick() {
        ticks += 1;
        if (OUTLINES.isEmpty()) {
            return;
        }

        // Free outlines that have not been drawn for a while.
        OUTLINES.values().removeIf(outline -> {
            // Kept while ticks since the last draw are at most KEPT_TICKS, so it is freed on the
            // 101st tick.
            if (ticks - outline.drawnAt <= KEPT_TICKS) {
                return false;
            }
            outline.close();
            return true;
        });
    }

    public static void clear() {
        OUTLINES.values().forEach(Outline::close);
        OUTLINES.clear();
        // Also drops the shape cache.
        FILLS.clear();
    }

    /** This sub-level's edge mask at {@code pos}, or {@code -1} if it has no outline there. */
    public static int edges(UUID id, BlockPos pos) {
        var outline = OUTLINES.get(id);
        if (outline == null || outline.texture == null) {
            return -1;
        }

        int x = pos.getX() - outline.origin.getX();
        int y = pos.getY() - outline.origin.getY();
        int z = pos.getZ() - outline.origin.getZ();
        if (x < 0 || y < 0 || z < 0 || x >= outline.sizeX || y >= outline.sizeY || z >= outline.sizeZ) {
            return -1;
        }

        return outline.edges[x + outline.sizeX * (y + outline.sizeY * z)];
    }

    /** Build statistics, or null while this sub-level has no outline. */
    @Nullable
    public static long[] cost(UUID id) {
        var outline = OUTLINES.get(id);
        if (outline == null) {
            return null;
        }

        // Order: build nanos, uploads, cell count, 1 if built from pieces, builds, sections read.
        return new long[] {
            outline.nanos, outline.uploads,
            (long) outline.sizeX * outline.sizeY * outline.sizeZ,
            outline.pieces ? 1 : 0, outline.makes, outline.looks
        };
    }
}
