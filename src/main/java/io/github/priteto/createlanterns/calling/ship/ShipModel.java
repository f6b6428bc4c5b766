package io.github.priteto.createlanterns.calling.ship;

import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/// One ship's surface, built once per band: the design laid out as blocks,
/// its hidden faces culled, and its cells kept in draw order.
public final class ShipModel {

    /// One drawn block: where it sits, which paint it wears, and the faces
    /// still showing.
    public record Cell(int x, int y, int z, ShipDesign.Paint paint, BlockState state, int faces) {

        /// Along ascends with z; across descends with x.
        public double along() {
            // Cell centre, matching FRAME plus half a block.
            return z + 0.5;
        }

        public double across() {
            // For example, x = 2 gives an across of -2.5.
            return -(x + 0.5);
        }

        /// Whether this face of the block should be drawn at all.
        public boolean shows(Direction direction) {
            return (faces & 1 << direction.get3DDataValue()) != 0;
        }
    }

    private final List<Cell> cells;

    /// The bounds of the drawn cells.
    public final int minX, minY, minZ, maxX, maxY, maxZ;

    private ShipModel(List<Cell> cells) {
        this.cells = List.copyOf(cells);
        // With no cells, the minimums stay at Integer.MAX_VALUE and the maximums at
        // Integer.MIN_VALUE.
        int lx = Integer.MAX_VALUE, ly = Integer.MAX_VALUE, lz = Integer.MAX_VALUE;
        int hx = Integer.MIN_VALUE, hy = Integer.MIN_VALUE, hz = Integer.MIN_VALUE;
        for (Cell cell : cells) {
            lx = Math.min(lx, cell.x());
            ly = Math.min(ly, cell.y());
            lz = Math.min(lz, cell.z());
            hx = Math.max(hx, cell.x());
            hy = Math.max(hy, cell.y());
            hz = Math.max(hz, cell.z());
        }
        this.minX = lx;
        this.minY = ly;
        this.minZ = lz;
        this.maxX = hx;
        this.maxY = hy;
        this.maxZ = hz;
    }

    /// Draw order: by z, then y, then x.
    public List<Cell> cells() {
        return cells;
    }

    private static final Map<String, ShipModel> MODELS = new ConcurrentHashMap<>();

    public static ShipModel of(Spectrum band) {
        // Built once per band name; later calls reuse the cached model.
        return MODELS.computeIfAbsent(band.name(),
                name -> build(ShipDesigns.of(band), ShipDesign.livery(band)));
    }

    /// Maps a block position into the design's frame: along is z, up is y,
    /// across is -x.
    public static final ShipVoxels.Frame FRAME = (x, y, z, out) -> {
        out[0] = z;
        out[1] = y;
        out[2] = -x;
    };

    private static ShipModel build(ShipDesign design, ShipDesign.Livery livery) {
        // The scan box is the design's extent padded by two blocks each way; x covers both sides
        // because across is -x.
        ShipVoxels voxels = ShipVoxels.lay(design, FRAME,
                (int) Math.floor(-design.halfSpan) - 2, (int) Math.floor(design.low) - 2,
                (int) Math.floor(design.tail) - 2, (int) Math.ceil(design.halfSpan) + 2,
                (int) Math.ceil(design.high) + 2, (int) Math.ceil(design.nose) + 2);

        Map<BlockPos, BlockState> states = new HashMap<>();
        Map<BlockPos, ShipDesign.Paint> paints = new HashMap<>();
        for (ShipVoxels.Voxel voxel : voxels.voxels()) {
            // A voxel without paint is empty space.
            if (voxel.paint() == null) {
                continue;
            }
            BlockPos pos = new BlockPos(voxel.x(), voxel.y(), voxel.z());
            states.put(pos, livery.state(voxel.paint(), voxel.shape(),
                    voxel.along(), voxel.across(), Direction.NORTH));
            paints.put(pos, voxel.paint());
        }

        Grid grid = new Grid(states);
        List<Cell> cells = new ArrayList<>();
        states.forEach((pos, state) -> {
            int faces = 0;
            for (Direction direction : Direction.values()) {
                // Neighbours outside the grid read as air, so the hull's outer faces always show.
                if (Block.shouldRenderFace(state, grid, pos, direction, pos.relative(direction))) {
                    faces |= 1 << direction.get3DDataValue();
                }
            }
            // Fully enclosed cells are dropped.
            if (faces != 0) {
                cells.add(new Cell(pos.getX(), pos.getY(), pos.getZ(), paints.get(pos), state, faces));
            }
        });
        // HashMap iteration order is unspecified, so the cells are sorted into the promised draw
        // order.
        cells.sort((a, b) -> a.z() != b.z() ? Integer.compare(a.z(), b.z())
                : a.y() != b.y() ? Integer.compare(a.y(), b.y()) : Integer.compare(a.x(), b.x()));
        return new ShipModel(cells);
    }

    /// The laid-out blocks as a block getter, for face culling.
    private record Grid(Map<BlockPos, BlockState> states) implements BlockGetter {

        @Override
        @Nullable
        public BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return Fluids.EMPTY.defaultFluidState();
        }

        @Override
        public int getHeight() {
            return 64;
        }

        @Override
        public int getMinBuildHeight() {
            return -32;
        }
    }
}
