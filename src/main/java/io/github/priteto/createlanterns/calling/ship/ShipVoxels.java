/*
 * Turns a ship design into a list of block cells over an inclusive box of grid coordinates. lay
 * runs build once, which makes three passes over every cell in x, y, z order. The first pass
 * classes each cell centre through the Frame and the design, the second marks body cells whose six
 * face neighbours are all body as interior, and the third samples eight octant points per
 * remaining cell to pick a shape from ShipShapes. The classification and interior arrays share one
 * flat index, read through centre and isInterior, which treat anything outside the box as empty
 * and not interior.
 */
package io.github.priteto.createlanterns.calling.ship;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A ship design laid over a block grid.
 *
 * <p>Each cell centre is classed as body, part or empty. Body cells whose six face neighbours are all
 * body are interior; the remaining body cells, part cells and empty cells next to the ship are given a
 * shape from the octants of the cell that the design fills.</p>
 */
public final class ShipVoxels {

    // What a cell's centre lies in.
    private static final byte EMPTY = 0, BODY = 1, PART = 2;

    /**
     * Grid origin and cell counts per axis; the box ends are inclusive.
     */
    private final int x0, y0, z0, nx, ny, nz;
    private final byte[] centres;
    /**
     * True only for body cells; written by the second pass of build and read by the third, so the
     * passes must run in that order.
     */
    private final boolean[] interior;
    private final List<Voxel> voxels = new ArrayList<>();

    /** A way from a grid point to a point in the design's own frame. */
    @FunctionalInterface
    public interface Frame {
        /**
         * Writes the design-frame point into out, whose three slots become a Voxel's along, up and
         * across; build reuses one array for every call, so the array must not be held on to.
         */
        void local(double x, double y, double z, double[] out);
    }

    /** What the grid made of a cell. */
    public enum Kind { INTERIOR, SKIN, PART }

    /** One kept cell. */
    public record Voxel(
            int x,
            int y,
            int z,
            Kind kind,
            @Nullable ShipDesign.Paint paint,
            @Nullable BlockState shape,
            // Where the cell centre sits in the design's frame.
            double along,
            double up,
            double across) {}

    private ShipVoxels(int x0, int y0, int z0, int x1, int y1, int z1) {
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        // Bounds are inclusive: x0 = -2 and x1 = 3 give nx = 6 cells.
        this.nx = x1 - x0 + 1;
        this.ny = y1 - y0 + 1;
        this.nz = z1 - z0 + 1;
        this.centres = new byte[nx * ny * nz];
        this.interior = new boolean[nx * ny * nz];
    }

    /**
     * The grid over cells {@code [x0, x1]} by {@code [y0, y1]} by {@code [z0, z1]}.
     */
    public static ShipVoxels lay(ShipDesign design, Frame frame, int x0, int y0, int z0, int x1, int y1, int z1) {
        ShipVoxels grid = new ShipVoxels(x0, y0, z0, x1, y1, z1);
        grid.build(design, frame);
        return grid;
    }

    /** The kept cells. */
    public List<Voxel> voxels() {
        // The list is the grid's own, not a copy.
        return voxels;
    }

    private int index(int x, int y, int z) {
        // Z varies fastest, then y, then x: with ny = 4 and nz = 5, cell (x0+1, y0+2, z0+3) lands
        // at (1*4+2)*5+3 = 33.
        return ((x - x0) * ny + (y - y0)) * nz + (z - z0);
    }

    private boolean inGrid(int x, int y, int z) {
        return x >= x0 && x < x0 + nx && y >= y0 && y < y0 + ny && z >= z0 && z < z0 + nz;
    }

    private byte centre(int x, int y, int z) {
        // Cells outside the box count as empty, so a body cell on the box's edge never becomes
        // interior.
        return inGrid(x, y, z) ? centres[index(x, y, z)] : EMPTY;
    }

    public boolean isInterior(int x, int y, int z) {
        return inGrid(x, y, z) && interior[index(x, y, z)];
    }

    public boolean isSkin(int x, int y, int z) {
        // Only cells whose centre is in the body; empty cells that build keeps as SKIN are not
        // reported here.
        return centre(x, y, z) == BODY && !isInterior(x, y, z);
    }

    private static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private void build(ShipDesign design, Frame frame) {
        double[] p = new double[3];
        // Holds each PART cell's paint from the first pass so the third pass need not sample it
        // again.
        ShipDesign.Paint[] parts = new ShipDesign.Paint[centres.length];

        for (int x = x0; x < x0 + nx; x++)
            for (int y = y0; y < y0 + ny; y++)
                for (int z = z0; z < z0 + nz; z++) {
                    frame.local(x + 0.5, y + 0.5, z + 0.5, p);
                    int i = index(x, y, z);
                    // Body wins over part: a centre in both is classed BODY and no part paint is
                    // stored for it.
                    if (design.inBody(p[0], p[1], p[2])) centres[i] = BODY;
                    else if ((parts[i] = design.paint(p[0], p[1], p[2], false)) != null) centres[i] = PART;
                }

        for (int x = x0; x < x0 + nx; x++)
            for (int y = y0; y < y0 + ny; y++)
                for (int z = z0; z < z0 + nz; z++) {
                    if (centres[index(x, y, z)] != BODY) continue;
                    boolean inside = true;
                    // A neighbour outside the grid reads as EMPTY and so clears inside.
                    for (int[] d : FACES) inside &= centre(x + d[0], y + d[1], z + d[2]) == BODY;
                    interior[index(x, y, z)] = inside;
                }

        double[] q = new double[3];
        for (int x = x0; x < x0 + nx; x++)
            for (int y = y0; y < y0 + ny; y++)
                for (int z = z0; z < z0 + nz; z++) {
                    int i = index(x, y, z);
                    byte centre = centres[i];
                    frame.local(x + 0.5, y + 0.5, z + 0.5, p);

                    if (interior[i]) {
                        voxels.add(new Voxel(x, y, z, Kind.INTERIOR, null, null, p[0], p[1], p[2]));
                        continue;
                    }
                    // Empty cells are kept only when one of the 26 cells around them, diagonals
                    // included, is body or part.
                    if (centre == EMPTY && !nearShip(x, y, z)) continue;

                    int filled = 0, firstBody = -1, firstPart = -1;
                    // Octant bits follow ShipShapes.fills, bit 0 for x, bit 1 for y, bit 2 for z,
                    // so oct 5 samples (x+0.75, y+0.25, z+0.75). Body and part samples both set a
                    // bit, and the lowest octant of each kind is remembered for painting.
                    for (int oct = 0; oct < 8; oct++) {
                        frame.local(x + octantOffset(oct, 0), y + octantOffset(oct, 1), z + octantOffset(oct, 2), q);
                        if (design.inBody(q[0], q[1], q[2])) {
                            filled |= 1 << oct;
                            if (firstBody < 0) firstBody = oct;
                        } else if (design.paint(q[0], q[1], q[2], false) != null) {
                            filled |= 1 << oct;
                            if (firstPart < 0) firstPart = oct;
                        }
                    }

                    if (centre == BODY) {
                        ShipDesign.Paint paint = design.paint(p[0], p[1], p[2], true);
                        // A body cell stays a full block when its paint is missing or unshaped, or
                        // when it sits against an interior cell; with canOvershoot, best itself
                        // falls back to the full block when no shape is within one octant.
                        BlockState shape = paint != null && paint.shaped() && !touchesInterior(x, y, z)
                                ? ShipShapes.best(filled, true)
                                : ShipShapes.whole();
                        voxels.add(new Voxel(x, y, z, Kind.SKIN, paint, shape, p[0], p[1], p[2]));
                    } else if (centre == PART) {
                        // Not null here, since the first pass classes a cell PART only after
                        // storing a non-null paint.
                        ShipDesign.Paint paint = parts[i];
                        voxels.add(new Voxel(x, y, z, Kind.PART, paint,
                                paint.shaped() ? ShipShapes.best(filled, true) : ShipShapes.whole(), p[0], p[1], p[2]));
                    } else if (filled != 0) {
                        // Without overshoot, fewer than four filled octants or no shape within one
                        // octant gives null, and the cell is dropped.
                        BlockState shape = ShipShapes.best(filled, false);
                        if (shape == null) continue;
                        // Paint comes from the lowest body octant if any, else the lowest part
                        // octant, and the voxel's kind follows that choice; missing or unshaped
                        // paint drops the cell.
                        boolean bodySample = firstBody >= 0;
                        int oct = bodySample ? firstBody : firstPart;
                        frame.local(x + octantOffset(oct, 0), y + octantOffset(oct, 1), z + octantOffset(oct, 2), q);
                        ShipDesign.Paint paint = design.paint(q[0], q[1], q[2], bodySample);
                        if (paint != null && paint.shaped())
                            voxels.add(new Voxel(x, y, z, bodySample ? Kind.SKIN : Kind.PART, paint, shape, p[0], p[1], p[2]));
                    }
                }
    }

    private static double octantOffset(int oct, int axis) {
        // Same 0.25 and 0.75 sample points as ShipShapes.fills, so the masks from both line up.
        return ((oct >> axis) & 1) == 0 ? 0.25 : 0.75;
    }

    private boolean nearShip(int x, int y, int z) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) if (centre(x + dx, y + dy, z + dz) != EMPTY) return true;
        return false;
    }

    /** Whether any face neighbour is an interior cell. */
    private boolean touchesInterior(int x, int y, int z) {
        for (int[] d : FACES) if (isInterior(x + d[0], y + d[1], z + d[2])) return true;
        return false;
    }
}
