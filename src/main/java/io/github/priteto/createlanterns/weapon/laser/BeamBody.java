package io.github.priteto.createlanterns.weapon.laser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class BeamBody
{
    /** How far past its length a beam that lands reaches into what it hits. */
    public static final double BITE = 1.0;

    /** How much the test figure is shrunk by, so a cell the beam only grazes is not counted. */
    public static final double EDGE = 0.01;

    /** Most cells one piece of a beam may cover, its cross-section times its length. */
    public static final int PIECE_CELLS = 1024;

    /** The longest one piece of a beam may be. */
    public static final int LONGEST_PIECE = 16;

    /** The body of a beam that is not there. */
    public static final BeamBody NONE = new BeamBody(null, null, 0.0);

    private static final double FLAT = 1.0e-9;
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);

    /** A beam's centre line and its unit directions. */
    private record Line(Vec3 from, Vec3 aim, Vec3 up, Vec3 side, Vec3 top, double length, double end, LaserBeam.Shape shape, double piece)
    {
    }

    /**
     * Where a beam's test solid is: a box turned to the beam.
     */
    public record Box(Vec3 centre, Vec3 aim, Vec3 side, Vec3 top, double half, double wide, double tall)
    {
        /**
         * The axis-aligned brick around the box.
         */
        public AABB bounds()
        {
            double x = half * Math.abs(aim.x) + wide * Math.abs(side.x) + tall * Math.abs(top.x);
            double y = half * Math.abs(aim.y) + wide * Math.abs(side.y) + tall * Math.abs(top.y);
            double z = half * Math.abs(aim.z) + wide * Math.abs(side.z) + tall * Math.abs(top.z);
            return new AABB(centre.x - x, centre.y - y, centre.z - z, centre.x + x, centre.y + y, centre.z + z);
        }
    }

    /** A run of block positions along one grid axis, from the first of them onward. */
    @FunctionalInterface
    public interface Run
    {
        /**
         * along is axis 0, 1 or 2 for x, y or z. The run covers length cells from (x, y, z) upward
         * on that axis.
         */
        void cells(int along, int x, int y, int z, int length);
    }

    @Nullable
    private final Line line;
    @Nullable
    private final Vec3 knot;
    private final double knotRadius;

    private BeamBody(@Nullable Line line, @Nullable Vec3 knot, double knotRadius)
    {
        this.line = line;
        this.knot = knot;
        this.knotRadius = knotRadius;
    }

    /**
     * The body of a beam of this shape from here to this length along this way, reaching a bite further when it lands.
     */
    public static BeamBody of(Vec3 from, Vec3 aim, Vec3 up, double length, LaserBeam.Shape shape, boolean lands)
    {
        // A negative or non-finite length gives a beam of length zero rather than no beam.
        double reach = Double.isFinite(length) ? Math.max(0.0, length) : 0.0;
        if (!finite(from) || !finite(aim) || aim.lengthSqr() < FLAT)
        {
            return NONE;
        }
        Vec3 way = aim.normalize();
        Vec3 lift = finite(up) ? up : Y;
        Vec3 side = way.cross(lift);
        // When aim runs along up the cross product vanishes. Fall back to world up, or to world X
        // for a near-vertical aim.
        if (side.lengthSqr() < 1.0e-8)
        {
            side = way.cross(Math.abs(way.y) < 0.9 ? Y : X);
        }
        side = side.normalize();
        Vec3 top = side.cross(way).normalize();
        // Piece length keeps each piece's cell count within PIECE_CELLS. A widest half size of 3
        // gives 8 * 8 = 64 cells across and pieces of 16. A half size of 7.5 gives 289 across and
        // pieces of 3.
        double wide = Math.max(shape.halfWidth(), Math.max(shape.neckWide(), shape.neckTall()));
        double across = (2.0 * wide + 2.0) * (2.0 * wide + 2.0);
        double piece = Math.clamp(Math.floor(PIECE_CELLS / across), 1.0, LONGEST_PIECE);
        // A landing beam's end runs BITE past its length.
        return new BeamBody(new Line(from, way, lift, side, top, reach, reach + (lands ? BITE : 0.0), shape, piece), null, 0.0);
    }

    /** The body of just a knot. */
    public static BeamBody knot(Vec3 point, double radius)
    {
        return finite(point) && radius > 0.0 && Double.isFinite(radius) ? new BeamBody(null, point, radius) : NONE;
    }

    /** This body with a knot hung on it, or this body unchanged if the knot is not valid. */
    public BeamBody withKnot(Vec3 point, double radius)
    {
        return finite(point) && radius > 0.0 && Double.isFinite(radius) ? new BeamBody(line, point, radius) : this;
    }

    public boolean beam()
    {
        return line != null;
    }

    /** Where the beam stops, without the bite. */
    public double length()
    {
        return line == null ? 0.0 : line.length;
    }

    /** Where the beam's body stops, bite included. */
    public double end()
    {
        return line == null ? 0.0 : line.end;
    }

    /** How long one of this beam's pieces is. */
    public double piece()
    {
        // A body with no beam still reports a nonzero piece, so dividing by it is defined.
        return line == null ? LONGEST_PIECE : line.piece;
    }

    /** How many of this beam's pieces cover it up to this length. */
    public int pieces(double until)
    {
        // An end of 40 with pieces of 16 needs 3 pieces. A NaN or non-positive length needs none.
        return line == null || !(until > 0.0) ? 0 : Mth.ceil(Math.min(until, line.end) / line.piece);
    }

    @Nullable
    public Vec3 knot()
    {
        return knot;
    }

    public double knotRadius()
    {
        return knotRadius;
    }

    /** How wide the beam is this far from its muzzle, clamped at the beam's length. */
    private double wideAt(double along)
    {
        // Inside the bite the beam keeps the size it has at its length.
        return line == null ? 0.0 : line.shape.wideAt(Math.min(along, line.length));
    }

    /** How tall the beam is this far from its muzzle, clamped at the beam's length. */
    private double tallAt(double along)
    {
        return line == null ? 0.0 : line.shape.tallAt(Math.min(along, line.length));
    }

    /**
     * The larger of the beam's width and height at its end.
     */
    private double widest()
    {
        return line == null ? 0.0 : Math.max(wideAt(line.end), tallAt(line.end));
    }

    /** This body run along a new line, keeping its length, shape and bite. */
    public BeamBody moved(Vec3 from, Vec3 aim, Vec3 up)
    {
        if (line == null) return NONE;
        // Whether the beam landed is read back from its end exceeding its length.
        return of(from, aim, up, line.length, line.shape, line.end > line.length);
    }

    public Vec3 from()
    {
        return line == null ? Vec3.ZERO : line.from;
    }

    public Vec3 aim()
    {
        return line == null ? Z : line.aim;
    }

    public Vec3 up()
    {
        return line == null ? Y : line.up;
    }

    /**
     * This beam's boxes over the part of it from the first length to the second, cut along the taper and at the
     * beam's length, each sized to the beam at its far end.
     */
    public List<Box> boxes(double start, double stop)
    {
        List<Box> boxes = new ArrayList<>();
        if (line == null) return boxes;
        double first = Math.max(0.0, start);
        double last = Math.min(line.end, stop);
        if (!(last > first)) return boxes;
        List<Double> cuts = new ArrayList<>();
        cuts.add(first);
        LaserBeam.Shape shape = line.shape;
        // Cuts at each tenth of the taper, so every box covers a short stretch of the changing
        // size.
        if (shape.tapers())
        {
            for (int step = 1; step <= 10; step++)
            {
                double at = shape.taper() * step / 10.0;
                if (at > first && at < last) cuts.add(at);
            }
        }
        // A cut at the length keeps the bite in its own box.
        if (line.length > first && line.length < last) cuts.add(line.length);
        cuts.add(last);
        cuts.sort(Double::compare);
        for (int at = 1; at < cuts.size(); at++)
        {
            double from = cuts.get(at - 1);
            double to = cuts.get(at);
            // Duplicate cuts would otherwise give empty boxes.
            if (to - from < FLAT) continue;
            Vec3 centre = line.from.add(line.aim.scale((from + to) * 0.5));
            boxes.add(new Box(centre, line.aim, line.side, line.top, (to - from) * 0.5, wideAt(to), tallAt(to)));
        }
        return boxes;
    }

    /** The brick around all of this beam's boxes over a span, or null if there are none. */
    @Nullable
    public AABB bounds(double start, double stop)
    {
        AABB all = null;
        for (Box box : boxes(start, stop))
        {
            all = all == null ? box.bounds() : all.minmax(box.bounds());
        }
        return all;
    }

    /**
     * The lengths along this beam that could reach into the brick, widened by the beam's largest size, or null if
     * the beam cannot reach it.
     */
    @Nullable
    public double[] span(AABB box)
    {
        if (line == null) return null;
        // One extra block keeps cells the beam only partly reaches.
        double grow = widest() + 1.0;
        AABB reached = box.inflate(grow);
        Vec3 first = line.from;
        Vec3 last = line.from.add(line.aim.scale(line.end));
        // Rejects the brick when neither end nor the segment between them touches its grown
        // bounds.
        if (!reached.contains(first) && reached.clip(first, last).isEmpty() && !reached.contains(last))
        {
            return null;
        }
        double nearest = Double.POSITIVE_INFINITY;
        double farthest = Double.NEGATIVE_INFINITY;
        // The brick's corners, projected on the aim, bound the stretch of beam that can reach it.
        for (int corner = 0; corner < 8; corner++)
        {
            Vec3 at = new Vec3((corner & 1) == 0 ? box.minX : box.maxX, (corner & 2) == 0 ? box.minY : box.maxY,
                    (corner & 4) == 0 ? box.minZ : box.maxZ);
            double along = at.subtract(line.from).dot(line.aim);
            nearest = Math.min(nearest, along);
            farthest = Math.max(farthest, along);
        }
        double start = Math.max(0.0, nearest - grow);
        double stop = Math.min(line.end, farthest + grow);
        return stop > start ? new double[]{start, stop} : null;
    }

    /** Whether a test box stands in this cell, by a separating-axis test. */
    public static boolean touches(Box box, int x, int y, int z)
    {
        Vec3 apart = new Vec3(x + 0.5, y + 0.5, z + 0.5).subtract(box.centre);
        for (Vec3 normal : normals(box))
        {
            double size = normal.length();
            if (size < FLAT) continue;
            // Separated along this axis, so the box and the cell share no space.
            if (Math.abs(apart.dot(normal)) >= reach(box, normal, size))
            {
                return false;
            }
        }
        return true;
    }

    /** Whether a ball of this radius at this point reaches into the cell. */
    public static boolean touchesBall(Vec3 point, double radius, int x, int y, int z)
    {
        double dx = gap(point.x, x);
        double dy = gap(point.y, y);
        double dz = gap(point.z, z);
        // Shrinking by EDGE leaves out grazed cells. A NaN or too-small radius touches nothing.
        double within = radius - EDGE;
        return within > 0.0 && dx * dx + dy * dy + dz * dz < within * within;
    }

    /**
     * Every cell this test box stands in, as runs along whichever grid axis is closest to the beam's.
     */
    public static void columns(Box box, Run run)
    {
        Vec3[] normals = normals(box);
        double[][] axes = new double[normals.length][];
        double[] reaches = new double[normals.length];
        int kept = 0;
        for (Vec3 normal : normals)
        {
            double size = normal.length();
            if (size < FLAT) continue;
            double reach = reach(box, normal, size);
            // A box with no room on some axis holds no cell, so no run is reported.
            if (!(reach > 0.0))
            {
                return;
            }
            axes[kept] = new double[]{normal.x, normal.y, normal.z};
            reaches[kept++] = reach;
        }
        double[] centre = {box.centre.x, box.centre.y, box.centre.z};
        // Runs go along the grid axis the aim leans on most. Ties fall to x, then y.
        int along = Math.abs(box.aim.x) >= Math.abs(box.aim.y) && Math.abs(box.aim.x) >= Math.abs(box.aim.z) ? 0 :
                (Math.abs(box.aim.y) >= Math.abs(box.aim.z) ? 1 : 2);
        int first = (along + 1) % 3;
        int second = (along + 2) % 3;
        double firstReach = reach(box, axis(first), 1.0);
        double secondReach = reach(box, axis(second), 1.0);
        // Cell n counts only when its centre n + 0.5 lies strictly within centre ± reach. A centre
        // of 5.0 with reach 1.0 gives cells 4 and 5.
        int firstLow = Mth.floor(centre[first] - firstReach - 0.5) + 1;
        int firstHigh = Mth.ceil(centre[first] + firstReach - 0.5) - 1;
        int secondLow = Mth.floor(centre[second] - secondReach - 0.5) + 1;
        int secondHigh = Mth.ceil(centre[second] + secondReach - 0.5) - 1;
        int[] cell = new int[3];
        for (int one = firstLow; one <= firstHigh; one++)
        {
            for (int two = secondLow; two <= secondHigh; two++)
            {
                double low = Double.NEGATIVE_INFINITY;
                double high = Double.POSITIVE_INFINITY;
                boolean empty = false;
                // Each axis limits the run to an interval of offsets along the run's axis. The
                // overlap of those intervals is the run.
                for (int each = 0; each < kept && !empty; each++)
                {
                    double[] normal = axes[each];
                    double offset = (one + 0.5 - centre[first]) * normal[first] + (two + 0.5 - centre[second]) * normal[second];
                    double ahead = normal[along];
                    double reach = reaches[each];
                    // An axis lying across the run either passes the whole column or none of it.
                    if (Math.abs(ahead) < FLAT)
                    {
                        empty = Math.abs(offset) >= reach;
                        continue;
                    }
                    double near = (-reach - offset) / ahead;
                    double far = (reach - offset) / ahead;
                    low = Math.max(low, Math.min(near, far));
                    high = Math.min(high, Math.max(near, far));
                    empty = low >= high;
                }
                if (empty) continue;
                // This applies the same strict test as the column bounds, now along the run.
                int start = Mth.floor(low + centre[along] - 0.5) + 1;
                int stop = Mth.ceil(high + centre[along] - 0.5) - 1;
                if (start > stop) continue;
                cell[along] = start;
                cell[first] = one;
                cell[second] = two;
                run.cells(along, cell[0], cell[1], cell[2], stop - start + 1);
            }
        }
    }

    /**
     * A ball's cells as vertical runs, one per column it covers.
     */
    public static void ball(Vec3 point, double radius, Run run)
    {
        double within = radius - EDGE;
        if (!(within > 0.0) || !finite(point)) return;
        // These are the columns overlapping the shrunken ball's footprint. Columns the ball misses
        // are dropped by the flat test below.
        int lowX = Mth.floor(point.x - within);
        int highX = Mth.ceil(point.x + within) - 1;
        int lowZ = Mth.floor(point.z - within);
        int highZ = Mth.ceil(point.z + within) - 1;
        for (int x = lowX; x <= highX; x++)
        {
            double dx = gap(point.x, x);
            for (int z = lowZ; z <= highZ; z++)
            {
                double dz = gap(point.z, z);
                double flat = within * within - dx * dx - dz * dz;
                if (flat <= 0.0) continue;
                double rise = Math.sqrt(flat);
                // Cells run from the one whose top clears the ball's bottom to the one whose
                // bottom is below the ball's top. A centre y of 10.5 with rise 1.2 gives cells 9
                // to 11.
                int low = Mth.floor(point.y - rise - 1.0) + 1;
                int high = Mth.ceil(point.y + rise) - 1;
                if (low <= high) run.cells(1, x, low, z, high - low + 1);
            }
        }
    }

    /** The axes a test box is questioned about: its three faces, the grid's three faces, and its aim crossed with each grid axis. */
    private static Vec3[] normals(Box box)
    {
        // The cross products vanish when the aim lies on a grid axis. Callers skip them by their
        // length.
        return new Vec3[]{
                box.aim, box.side, box.top,
                X, Y, Z,
                box.aim.cross(X), box.aim.cross(Y), box.aim.cross(Z)
        };
    }

    private static Vec3 axis(int index)
    {
        return index == 0 ? X : (index == 1 ? Y : Z);
    }

    /** How far the box and a cell together reach along this axis, less a little so a cell the box only grazes is not counted. */
    private static double reach(Box box, Vec3 normal, double size)
    {
        double held = box.half * Math.abs(box.aim.dot(normal)) + box.wide * Math.abs(box.side.dot(normal)) + box.tall * Math.abs(box.top.dot(normal));
        // The box's and the cell's half-extents projected on the normal, scaled by its length like
        // the dot products they are compared with. EDGE is subtracted in the same scale.
        return held + 0.5 * (Math.abs(normal.x) + Math.abs(normal.y) + Math.abs(normal.z)) - EDGE * size;
    }

    /** How far a point is from standing in a cell along one axis. */
    private static double gap(double at, int cell)
    {
        // Zero when the point is inside the cell.
        return Math.max(0.0, Math.max(cell - at, at - (cell + 1.0)));
    }

    private static boolean finite(@Nullable Vec3 vector)
    {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
