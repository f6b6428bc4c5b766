package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.util.Radial;

import java.util.ArrayList;
import java.util.List;

/**
 * Small pixel shapes, returned as runs, pieces or spots. Positions are top-left in the
 * shape's own coordinates.
 */
public final class PixelShapes {

  public enum Facing {
    UP, DOWN, LEFT, RIGHT
  }

  /** One horizontal run of pixels: {@code length} pixels from {@code x}, one pixel tall, at row {@code y}. */
  public record Run(int x, int y, int length) {}

  /** A rectangle of art copied to {@code (x, y)}, from {@code (u, v)} in the art. */
  public record Piece(int x, int y, int width, int height, int u, int v) {}

  /** Upper bound for ring radii and clear half-widths. */
  static final int MOST_RADIUS = 4096;

  private PixelShapes() {}

  /** A pixelated straight line from {@code (x0,y0)} to {@code (x1,y1)} inclusive. */
  public static List<Run> line(int x0, int y0, int x1, int y1) {
    List<Run> runs = new ArrayList<>();
    int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
    int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
    // err tracks the distance from the ideal line, with dy kept negative so one err decides both
    // steps; a step moves x, y or both. line(0,0,3,1) gives runs (0,0,2) and (2,1,2).
    int err = dx + dy, x = x0, y = y0;
    int runY = y, runL = x, runR = x;
    while (x != x1 || y != y1) {
      int e2 = 2 * err;
      if (e2 >= dy) {
        err += dy;
        x += sx;
      }
      if (e2 <= dx) {
        err += dx;
        y += sy;
      }
      // A pixel on the same row that extends the run at either end joins it; any row change starts
      // a new run. Both end points are included, and equal ends give one run of length 1.
      if (y == runY && (x == runR + 1 || x == runL - 1)) {
        runL = Math.min(runL, x);
        runR = Math.max(runR, x);
      } else {
        runs.add(new Run(runL, runY, runR - runL + 1));
        runY = y;
        runL = runR = x;
      }
    }
    runs.add(new Run(runL, runY, runR - runL + 1));
    return runs;
  }

  /** The disc's mask: which pixels of a {@code diameter} square lie inside the circle. */
  public static boolean[][] discMask(int diameter) {
    boolean[][] mask = new boolean[Math.max(0, diameter)][Math.max(0, diameter)];
    // Doubled coordinates keep pixel centres whole: pixel i's centre lies 2i + 1 - diameter
    // half-pixels from the middle, tested against the doubled radius squared. Longs keep the
    // squares from overflowing. Diameter 4 drops only the four corners, since 3² + 3² = 18 > 16.
    long limit = (long) diameter * diameter;
    for (int row = 0; row < diameter; row++) {
      long y = 2L * row + 1L - diameter;
      for (int column = 0; column < diameter; column++) {
        long x = 2L * column + 1L - diameter;
        mask[row][column] = x * x + y * y <= limit;
      }
    }
    return mask;
  }

  /** A filled pixel disc of {@code diameter}. */
  public static List<Run> disc(int diameter) {
    return runs(discMask(diameter));
  }

  /** A one-pixel circle outline: the {@link #discMask} pixels with a side neighbour outside the disc. */
  public static List<Run> circle(int diameter) {
    boolean[][] disc = discMask(diameter);
    boolean[][] edge = new boolean[diameter][diameter];
    for (int row = 0; row < diameter; row++) {
      for (int column = 0; column < diameter; column++) {
        // Only the four side neighbours count, and a pixel on the mask's border is always edge
        // since reads past the ends are empty.
        edge[row][column] = disc[row][column] && (!inside(disc, row - 1, column)
            || !inside(disc, row + 1, column) || !inside(disc, row, column - 1)
            || !inside(disc, row, column + 1));
      }
    }
    return runs(edge);
  }

  /** A ring: the disc of {@code diameter} with an inner disc {@code thickness} in from its edge removed. */
  public static List<Run> ring(int diameter, int thickness) {
    return runs(ringMask(diameter, thickness));
  }

  /**
   * The part of a ring whose angle, as {@link Radial#angleOf} gives it, lies in
   * {@code [from, to)} radians.
   */
  public static List<Run> arc(int diameter, int thickness, double from, double to) {
    boolean[][] ring = ringMask(diameter, thickness);
    for (int row = 0; row < diameter; row++) {
      for (int column = 0; column < diameter; column++) {
        if (ring[row][column]) {
          // Also test one full turn on, so an arc running past the seam wraps around.
          double angle = Radial.angleOf(2.0 * column + 1.0 - diameter, 2.0 * row + 1.0 - diameter);
          ring[row][column] = (angle >= from && angle < to)
              || (angle + 2 * Math.PI >= from && angle + 2 * Math.PI < to);
        }
      }
    }
    return runs(ring);
  }

  /**
   * The inner disc, diameter less twice the thickness, sits thickness pixels in on each side so
   * both share a centre: diameter 10, thickness 2 clears a 6-wide disc at offset 2.
   */
  private static boolean[][] ringMask(int diameter, int thickness) {
    boolean[][] mask = discMask(diameter);
    int hole = diameter - 2 * thickness; // no thickness or no hole left keeps the whole disc
    if (thickness <= 0 || hole <= 0) return mask;
    boolean[][] inner = discMask(hole);
    for (int row = 0; row < hole; row++) {
      for (int column = 0; column < hole; column++) {
        if (inner[row][column]) mask[row + thickness][column + thickness] = false;
      }
    }
    return mask;
  }

  /** A mask read past its ends is empty. */
  private static boolean inside(boolean[][] mask, int row, int column) {
    return row >= 0 && row < mask.length && column >= 0 && column < mask[row].length
        && mask[row][column];
  }

  /** Scan a mask into horizontal runs, row by row. */
  private static List<Run> runs(boolean[][] mask) {
    List<Run> runs = new ArrayList<>();
    for (int row = 0; row < mask.length; row++) {
      int start = -1; // the first pixel of an open run, or -1 between runs
      // Runs one column past the row's end so a run touching the right edge still closes.
      for (int column = 0; column <= mask[row].length; column++) {
        boolean on = column < mask[row].length && mask[row][column];
        if (on && start < 0) start = column;
        if (!on && start >= 0) {
          runs.add(new Run(start, row, column - start));
          start = -1;
        }
      }
    }
    return runs;
  }

  /**
   * A chevron: two one-pixel branches {@code halfSpan} long, meeting at an apex
   * {@code halfSpan} from the open side, pointing {@code point}.
   */
  public static List<Run> chevron(int halfSpan, Facing point) {
    List<Run> runs = new ArrayList<>();
    // The apex at out 0 is a single pixel. Half-span 2 pointing UP gives (2,0), (1,1), (3,1),
    // (0,2), (4,2), inside a square 2 * halfSpan + 1 wide.
    for (int out = 0; out <= halfSpan; out++) {
      int across = halfSpan - out;
      int mirror = halfSpan + out;
      switch (point) {
        case UP -> pair(runs, across, mirror, out);
        case DOWN -> pair(runs, across, mirror, halfSpan - out);
        case LEFT -> {
          runs.add(new Run(out, across, 1));
          if (mirror != across) runs.add(new Run(out, mirror, 1));
        }
        case RIGHT -> {
          runs.add(new Run(halfSpan - out, across, 1));
          if (mirror != across) runs.add(new Run(halfSpan - out, mirror, 1));
        }
      }
    }
    return runs;
  }

  /**
   * A filled arrowhead {@code span} pixels deep from flat to apex, {@code 2 * span - 1} wide at
   * its flat, pointing {@code point}.
   */
  public static List<Run> arrowhead(int span, Facing point) {
    List<Run> runs = new ArrayList<>();
    // Span 3 pointing UP gives runs (2,0,1), (1,1,3), (0,2,5). LEFT and RIGHT build each column
    // from one-pixel runs. Span 0 or less gives no runs.
    for (int step = 0; step < span; step++) {
      int out = span - 1 - step;
      switch (point) {
        case UP -> runs.add(new Run(out, step, 2 * step + 1)); // apex at the top
        case DOWN -> runs.add(new Run(step, step, 2 * out + 1)); // apex at the bottom
        case LEFT -> {
          for (int y = out; y <= span - 1 + step; y++) runs.add(new Run(step, y, 1));
        }
        case RIGHT -> {
          for (int y = step; y <= 2 * (span - 1) - step; y++) runs.add(new Run(step, y, 1));
        }
      }
    }
    return runs;
  }

  private static void pair(List<Run> runs, int leftX, int rightX, int y) {
    if (leftX == rightX) runs.add(new Run(leftX, y, 1));
    else {
      runs.add(new Run(leftX, y, 1));
      runs.add(new Run(rightX, y, 1));
    }
  }

  /**
   * Nine-slice copies for art of {@code (artWidth, artHeight)} drawn at {@code (width, height)}:
   * corners keep their pixels, while edges and middle repeat their {@code border}-inset parts of
   * the art. Repeated pieces are clipped at the target's edge. Art drawn at its own size is one
   * whole copy.
   */
  public static List<Piece> nineSlice(int artWidth, int artHeight, int border, int width, int height) {
    List<Piece> pieces = new ArrayList<>();
    if (width <= 0 || height <= 0) return pieces;
    if (width == artWidth && height == artHeight) {
      pieces.add(new Piece(0, 0, width, height, 0, 0));
      return pieces;
    }
    // Clamping to half the target size keeps the target cuts in order; the same clamped border
    // cuts the art. Art 16x16, border 3, drawn 40x20: columns 3, 34 and 3 wide, the 34 filled from
    // the art's middle 10 as 10, 10, 10 and a clipped 4.
    int artBorderX = Math.max(0, Math.min(border, width / 2));
    int artBorderY = Math.max(0, Math.min(border, height / 2));
    int[] targetX = {0, artBorderX, width - artBorderX, width};
    int[] artX = {0, artBorderX, artWidth - artBorderX, artWidth};
    int[] targetY = {0, artBorderY, height - artBorderY, height};
    int[] artY = {0, artBorderY, artHeight - artBorderY, artHeight};
    for (int row = 0; row < 3; row++) {
      for (int column = 0; column < 3; column++) {
        tile(pieces, targetX[column], targetY[row],
            targetX[column + 1] - targetX[column],
            targetY[row + 1] - targetY[row],
            artX[column], artY[row],
            artX[column + 1] - artX[column],
            artY[row + 1] - artY[row]);
      }
    }
    return pieces;
  }

  private static void tile(List<Piece> pieces, int x, int y, int width, int height,
      int artX, int artY, int artWidth, int artHeight) {
    // This also keeps the loops finite: a zero art step would never advance dx or dy.
    if (width <= 0 || height <= 0 || artWidth <= 0 || artHeight <= 0) return;
    for (int dx = 0; dx < width; dx += artWidth) {
      for (int dy = 0; dy < height; dy += artHeight) {
        // Every copy starts at the art piece's top-left, so a clipped last copy shows only its
        // top-left part.
        pieces.add(new Piece(
            x + dx,
            y + dy,
            Math.min(artWidth, width - dx),
            Math.min(artHeight, height - dy),
            artX,
            artY));
      }
    }
  }

  /** Slot centres for {@code slots} around a ring of the given radius, at {@link Radial#sectorCenter}
   *  angles. Mirrored left-right: a slot whose twin is already placed copies it with x negated. */
  public static List<Spot> ringSlots(int slots, int radius) {
    List<Spot> spots = new ArrayList<>(Math.max(0, slots));
    for (int slot = 0; slot < slots; slot++) {
      // With slots 0 or less the loop never runs, so this never divides by zero. Copying the twin
      // instead of recomputing keeps both sides equal pixel for pixel: of 4 slots, slot 3 copies
      // slot 1.
      int mirror = (slots - slot) % slots; // the twin slot, placed earlier when its index is lower
      if (mirror < slot) {
        Spot twin = spots.get(mirror);
        spots.add(new Spot(-twin.x(), twin.y()));
      } else {
        double angle = Radial.sectorCenter(slot, slots);
        int sx = round(Radial.x(angle, radius));
        int sy = round(Radial.y(angle, radius));
        spots.add(new Spot(sx, sy));
      }
    }
    return spots;
  }

  /** A screen position. */
  public record Spot(int x, int y) {}

  /**
   * The smallest ring radius from {@code minimum} up, below {@link #MOST_RADIUS}, at which the
   * slots' centres stand {@link #apart} by at least {@code size + gap}.
   */
  public static int ringRadius(int slots, int size, int gap, int minimum) {
    int radius = Math.max(0, minimum);
    while (radius < MOST_RADIUS && !apart(ringSlots(slots, radius), size + gap)) radius++;
    return radius;
  }

  /**
   * The horizontal half-width a centred rectangle of half-height {@code rectHalfHeight} can have
   * while staying {@code gap} clear of every {@code size}-square centred at one of the spots.
   * Squares beyond the rectangle's height don't limit it; a square straddling the vertical centre
   * line within its height leaves no room, 0.
   */
  public static int clearHalfWidth(List<Spot> spots, int size, int rectHalfHeight, int gap) {
    int half = MOST_RADIUS;
    for (Spot spot : spots) {
      int top = spot.y() - size / 2;
      int bottom = top + size;
      int left = spot.x() - size / 2;
      int right = left + size;
      // Skips squares that, widened by gap, lie wholly above or below the rectangle. With no spots
      // the result is MOST_RADIUS.
      if (bottom + gap <= -rectHalfHeight || top - gap >= rectHalfHeight) continue;
      // Size 16 at x 40 with gap 2 gives left 32, so half at most 30.
      if (left >= 0) half = Math.min(half, left - gap);
      else if (right <= 0) half = Math.min(half, -right - gap);
      else return 0; // straddling the centre line reaches over any rectangle
    }
    return Math.max(0, half);
  }

  /** Is every pair of centres at least {@code min} apart on one axis or the other? */
  static boolean apart(List<Spot> spots, int min) {
    for (int i = 0; i < spots.size(); i++) {
      for (int j = i + 1; j < spots.size(); j++) {
        Spot a = spots.get(i);
        Spot b = spots.get(j);
        // Squares of side size, gap apart, stay clear when their centres differ by size + gap on
        // either axis.
        if (Math.abs(a.x() - b.x()) < min && Math.abs(a.y() - b.y()) < min) return false;
      }
    }
    return true;
  }

  /**
   * Rounds halves away from zero on both sides, so 2.5 gives 3 and -2.5 gives -3 where Math.round
   * gives -2; mirrored values stay mirrored.
   */
  public static int round(double value) {
    long magnitude = Math.round(Math.abs(value));
    return (int) (value < 0 ? -magnitude : magnitude);
  }
}
