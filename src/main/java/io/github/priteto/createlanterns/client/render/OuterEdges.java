package io.github.priteto.createlanterns.client.render;

import java.util.Arrays;

import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Which of a block's 12 box edges lie on the outline of a piece.
 *
 * <p>An edge is judged by the four blocks that meet along it: the block itself, the one across each
 * perpendicular, and the one across both.
 */
public final class OuterEdges {

    /** Every edge bit set. */
    public static final int ALL = 0xFFF;

    /** Share of a block's volume at or above which a shape counts as filling it. */
    public static final double SOLID = 0.5;

    private OuterEdges() {}

    @FunctionalInterface
    public interface Solid {
        boolean at(int x, int y, int z);
    }

    /**
     * Bit of an edge: along axis {@code axis}, at side {@code s1} of the first perpendicular and
     * side {@code s2} of the second.
     */
    public static int bit(int axis, int s1, int s2) {
        // Bits run 0 to 11, four per axis, with s1 as the low bit and s2 as the next. For example
        // axis 2, s1 1, s2 1 gives 8 + 1 + 2 = 11.
        return axis * 4 + s1 + 2 * s2;
    }

    /**
     * Is this edge on the outline? {@code here} is the block itself, {@code acrossFirst} and
     * {@code acrossSecond} the blocks across each perpendicular, {@code acrossBoth} the one across
     * both. The edge is outer where one or three of the four are solid, or two diagonal ones.
     */
    public static boolean outer(boolean here, boolean acrossFirst, boolean acrossSecond, boolean acrossBoth) {
        int solids = (here ? 1 : 0) + (acrossFirst ? 1 : 0) + (acrossSecond ? 1 : 0) + (acrossBoth ? 1 : 0);
        // One or three solid leave a corner. Two side by side make a flat face, and four or none
        // make no surface, so neither is outer. With exactly two solid, here == acrossBoth means
        // the pair is diagonal.
        return solids == 1 || solids == 3 || solids == 2 && here == acrossBoth;
    }

    /**
     * A block's outer edges, by {@link #bit}, each decided by {@linkplain #outer the rule}.
     */
    public static int of(boolean self, Solid solid, int x, int y, int z) {
        int out = 0;
        // Axis 0 has perpendiculars y and z, axis 1 has x and z, axis 2 has x and y. Here u and v
        // hold those as 0, 1, 2 for x, y, z.
        for (int axis = 0; axis < 3; axis++) {
            int u = axis == 0 ? 1 : 0;
            int v = axis == 2 ? 1 : 2;
            for (int s2 = 0; s2 < 2; s2++) {
                for (int s1 = 0; s1 < 2; s1++) {
                    // Side 0 is the neighbour on the negative side and side 1 the one on the
                    // positive side.
                    int ou = 2 * s1 - 1, ov = 2 * s2 - 1;
                    int dx = u == 0 ? ou : 0, dy = u == 1 ? ou : 0;
                    int cx = v == 1 ? ov : 0, cz = v == 2 ? ov : 0;
                    boolean d1 = solid.at(x + dx, y + dy, z);
                    boolean d2 = solid.at(x, y + cx, z + cz);
                    boolean d3 = solid.at(x + dx, y + dy + cx, z + cz);
                    // self is used for this block instead of solid.at, so a caller can judge the
                    // block itself by a different test than its neighbours.
                    if (outer(self, d1, d2, d3)) out |= 1 << bit(axis, s1, s2);
                }
            }
        }
        return out;
    }

    /**
     * Whether the shape covers at least {@link #SOLID} of the unit block, counting only the part of
     * each box that lies within it.
     */
    public static boolean fills(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        double[] covered = {0};
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) ->
            covered[0] += span(x0, x1) * span(y0, y1) * span(z0, z1));
        // The small slack lets floating-point sums that should reach exactly SOLID still pass.
        return covered[0] >= SOLID - 1e-6;
    }

    private static double span(double a, double b) {
        // This is zero when the box lies wholly outside 0..1 on this axis.
        return Math.max(0, Math.min(1, b) - Math.max(0, a));
    }

    /**
     * The blocks of a piece on a grid with a one-block margin, for working out their outer edges.
     */
    public static final class Grid {
        private static final byte BLOCK = 1 << 0, FILLS = 1 << 1, WHOLE = 1 << 2;

        public final int sizeX, sizeY, sizeZ;
        /** Flags per cell, with a one-cell margin around every face. */
        private final byte[] cells;
        /** The cells that have been set, for {@linkplain #blocks listing} them and {@linkplain #edges working through} them. */
        private int[] blocks = new int[64];
        private int count;

        public Grid(int sizeX, int sizeY, int sizeZ) {
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.cells = new byte[(sizeX + 2) * (sizeY + 2) * (sizeZ + 2)];
        }

        private int index(int x, int y, int z) {
            // The +1 moves -1..size onto 0..size+1, so margin cells sit at both ends and (-1, -1,
            // -1) is cell 0.
            return (x + 1) + (sizeX + 2) * ((y + 1) + (sizeY + 2) * (z + 1));
        }

        /** @param fills the shape fills the block; @param whole the block counts as solid, only together with {@code fills}. */
        public void set(int x, int y, int z, boolean fills, boolean whole) {
            int i = index(x, y, z);
            // Every set cell carries BLOCK, so it is nonzero and setting it again only updates its
            // flags without listing the block twice.
            if (cells[i] == 0) {
                if (count == blocks.length) blocks = Arrays.copyOf(blocks, count * 2);
                // The key leaves out the margin, so x, y and z must lie within 0..size-1 here. The
                // list doubles when full, starting from 64.
                blocks[count++] = x + sizeX * (y + sizeY * z);
            }
            cells[i] = (byte) (BLOCK | (fills ? FILLS : 0) | (fills && whole ? WHOLE : 0));
        }

        /**
         * @param x {@code -1..sizeX}
         * @return whether this block is set as whole; anything outside the margin is not solid
         */
        public boolean solid(int x, int y, int z) {
            // Neighbours of blocks on the border reach -1 or size, which the margin covers. Those
            // cells are never set, so they read as not solid.
            if (x < -1 || y < -1 || z < -1 || x > sizeX || y > sizeY || z > sizeZ) return false;
            return (cells[index(x, y, z)] & WHOLE) != 0;
        }

        /**
         * @return the outer edges of every set block, indexed by {@code x + sizeX *
         *     (y + sizeY * z)}. Blocks that were never set stay zero.
         */
        public short[] edges() {
            short[] out = new short[sizeX * sizeY * sizeZ];
            Solid neighbours = this::solid;
            for (int i = 0; i < count; i++) {
                int index = blocks[i];
                // For example, with sizeX 4 and sizeY 3, index 17 gives x 1, y 1, z 1.
                int x = index % sizeX;
                int y = index / sizeX % sizeY;
                int z = index / (sizeX * sizeY);
                // The block itself is judged by FILLS and its neighbours by WHOLE, so a block that
                // fills without being whole gets its own outline while blocks beside it do not
                // count it solid.
                out[index] = (short) OuterEdges.of((cells[index(x, y, z)] & FILLS) != 0, neighbours, x, y, z);
            }
            return out;
        }

        public int blocks() {
            return count;
        }

        /** By {@code x + sizeX * (y + sizeY * z)}. */
        public int block(int i) {
            return blocks[i];
        }
    }
}
