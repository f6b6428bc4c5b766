/*
 * Computes where ability slots sit around a radial wheel and which slot the pointer is over. wheel
 * picks a layout by group count. Two groups fill the left and right halves; one group with nothing
 * shared fills a circle; anything else splits the circle into equal sectors. The first two layouts
 * space a capped number of inner slots by bisection so neighbours are as far apart as the ring
 * allows. They push the rest, and any shared slots, onto an outer ring grown until it clears all
 * slots. hovered maps a pointer offset back to an index into the same spot list.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.util.Radial;

import java.util.ArrayList;
import java.util.List;

public final class AbilityWheel {

	static final int SLOT = 26;

	static final int SLOT_GAP = 6;

	static final int LEAST_RADIUS = 46;

	static final int DEAD_ZONE = 16;

	static final int SHARED = -1;

	static final int OUTER_GAP = 4;

	static final int INNER_PER_SIDE = 4;

	/**
	 * Height that layout passes so room never caps the radius: 1000/2 - 26 = 474, above
	 * MOST_RADIUS.
	 */
	static final int ROOMY = 1000;

	private static final double TAU = Math.PI * 2.0;

	private static final double SCAN = 0.01;

	private static final int MOST_RADIUS = 400;

	private static final int TRIES = 40;

	/**
	 * ring is 0 for the inner ring and 1 for the outer.
	 */
	record Spot(int group, int index, double angle, int ring) {
		Spot(int group, int index, double angle) {
			this(group, index, angle, 0);
		}
	}

	record Radii(int inner, int outer) {
		int of(Spot spot) {
			return spot.ring() == 0 ? inner : outer;
		}

		int most() {
			return Math.max(inner, outer);
		}
	}

	record Wheel(List<Spot> spots, Radii radii) {
	}

	private interface Spacing {

		double at(double radius);
	}

	private AbilityWheel() {}

	static List<Spot> layout(List<Integer> counts) {
		return layout(counts, 0);
	}

	static List<Spot> layout(List<Integer> counts, int shared) {
		return wheel(counts, shared, ROOMY).spots();
	}

	static int radius(List<Integer> counts, int height) {
		return radius(counts, 0, height);
	}

	static int radius(List<Integer> counts, int shared, int height) {
		return radii(counts, shared, height).inner();
	}

	static Radii radii(List<Integer> counts, int shared, int height) {
		return wheel(counts, shared, height).radii();
	}

	static Wheel wheel(List<Integer> counts, int shared, int height) {
		if (counts.size() == 2) {
			return twoSides(counts.get(0), counts.get(1), shared, height);
		}
		if (counts.size() == 1 && shared == 0) {
			return alone(counts.getFirst(), height);
		}
		return evenly(counts, shared, height);
	}

	// Clearance between the edges of two square slots; negative when they overlap.
	static double gap(double first, double firstRadius, double second, double secondRadius) {
		double dx = Math.abs(Radial.x(first, firstRadius) - Radial.x(second, secondRadius)) - SLOT;
		double dy = Math.abs(Radial.y(first, firstRadius) - Radial.y(second, secondRadius)) - SLOT;


		// Squares apart on both axes are nearest at their corners, so the diagonal counts;
		// otherwise the larger axis gap rules. For example, level centres 40 apart give dx 14 and
		// dy -26, so 14.
		return (dx > 0 && dy > 0) ? Math.hypot(dx, dy) : Math.max(dx, dy);
	}

	private static Wheel twoSides(int left, int right, int shared, int height) {
		int inLeft = Math.min(left, INNER_PER_SIDE);
		int inRight = Math.min(right, INNER_PER_SIDE);
		int far = Math.max(inLeft, inRight);
		// An outer ring is needed when either side overflows INNER_PER_SIDE or any slot is shared.
		boolean outer = left > inLeft || right > inRight || shared > 0;


		int inner = Math.min(innerRadius(r -> sideGap(r, far)), room(height, outer));


		double[][] sides = {side(inner, inLeft), side(inner, inRight)};

		// Outer slots reuse the inner side's spacing, but never less than SLOT_GAP.
		double want = Math.max(SLOT_GAP, far > 1 ? sideGap(inner, far) : SLOT_GAP);


		int outerRadius = inner;

		if (outer) {
			// Grows one pixel at a time from just past the inner slots; if nothing clears, the
			// loop stops at MOST_RADIUS.
			for (outerRadius = inner + SLOT + OUTER_GAP; outerRadius < MOST_RADIUS; outerRadius++) {
				if (outerClear(twoSideSpots(sides, left, right, shared, outerRadius, want), inner, outerRadius)) {
					break;
				}
			}
		}

		return new Wheel(twoSideSpots(sides, left, right, shared, outerRadius, want), new Radii(inner, outerRadius));
	}

	private static List<Spot> twoSideSpots(double[][] sides, int left, int right,
			int shared, int outerRadius, double want) {
		List<Spot> spots = new ArrayList<>();
		int[] counts = {left, right};

		for (int group = 0; group < 2; group++) {
			double[] in = sides[group];
			double[] out = around(Math.PI / 2.0, outerRadius, counts[group] - in.length, want);

			for (int i = 0; i < counts[group]; i++) {
				boolean first = i < in.length;
				double bearing = first ? in[i] : out[i - in.length];

				// Side bearings lie between 0 and PI around PI/2; TAU - bearing mirrors group 0
				// onto the other half.
				spots.add(new Spot(group, i,
						group == 0 ? TAU - bearing : bearing, first ? 0 : 1));
			}
		}


		// Shared slots centre on PI, midway between the sides' centres at PI/2 and 3PI/2.
		double[] below = around(Math.PI, outerRadius, shared, want);

		for (int i = 0; i < shared; i++) {
			spots.add(new Spot(SHARED, i, below[i], 1));
		}

		return spots;
	}

	private static boolean outerClear(List<Spot> spots, int inner, int outer) {
		for (int i = 0; i < spots.size(); i++) {
			Spot out = spots.get(i);

			if (out.ring() != 1) {
				continue;
			}

			for (int j = 0; j < spots.size(); j++) {
				Spot other = spots.get(j);

				if (i == j) {
					continue;
				}


				double least = other.ring() == 1 ? SLOT_GAP : OUTER_GAP;

				// The 1e-6 slack lets a gap that meets the limit only up to rounding still pass.
				if (gap(out.angle(), outer, other.angle(), other.ring() == 1 ? outer : inner) < least - 1e-6) {
					return false;
				}
			}
		}

		return true;
	}

	private static double[] around(double center, double radius, int count, double want) {
		if (count <= 0) {
			return new double[0];
		}

		List<Double> after = new ArrayList<>();

		// An odd count puts a slot on the centre. An even count starts where the chord to the
		// mirrored middle slot, 2r sin a, equals want + SLOT.
		double at = count % 2 == 1
				? center
				: center + Math.asin(Math.min(1.0, (want + SLOT) / (2 * radius)));

		after.add(at);


		// Only ceil(count/2) angles are found; the loop below mirrors them through the centre,
		// skipping the centre slot when count is odd. The result rises in angle: count 3 gives [2c
		// - n, c, n] with n = next(c).
		while (after.size() < (count + 1) / 2) {
			at = next(at, radius, want);
			after.add(at);
		}

		double[] angles = new double[count];
		int n = 0;

		for (int i = after.size() - 1; i >= (count % 2 == 1 ? 1 : 0); i--) {
			angles[n++] = 2 * center - after.get(i);
		}

		for (double each : after) {
			angles[n++] = each;
		}

		return angles;
	}

	/**
	 * A 0.01-radian scan brackets the first angle whose slot keeps want clearance from the slot at
	 * from. Forty halvings then narrow it, and the passing end is returned.
	 */
	private static double next(double from, double radius, double want) {
		double lo = from, hi = from;

		for (double t = 0; t < Math.PI; t += SCAN) {
			hi = from + t + SCAN;
			if (gap(from, radius, hi, radius) >= want) {
				break;
			}
			lo = hi;
		}

		for (int i = 0; i < TRIES; i++) {
			double mid = (lo + hi) / 2.0;
			if (gap(from, radius, mid, radius) >= want) {
				hi = mid;
			} else {
				lo = mid;
			}
		}

		return hi;
	}

	private static double[] chain(double radius, int count, double want) {
		double[] angles = new double[count];

		// The first slot and its mirror across angle 0 end up want + SLOT apart between centres;
		// the clamps keep asin in its domain.
		angles[0] = Math.asin(Math.max(0.0, Math.min(1.0, (want + SLOT) / (2 * radius))));

		for (int i = 1; i < count; i++) {
			angles[i] = next(angles[i - 1], radius, want);
		}

		return angles;
	}

	/**
	 * Finds the largest clearance at which count chained slots still end by PI minus the first
	 * angle, filling the half evenly up to both seams. One slot only has its mirror across the
	 * circle to clear: radius 46 gives 92 - 26 = 66.
	 */
	static double sideGap(double radius, int count) {
		if (count <= 1) {
			return 2 * radius - SLOT;
		}

		double lo = -SLOT, hi = 2 * radius;

		for (int i = 0; i < TRIES; i++) {
			double want = (lo + hi) / 2.0;
			double[] angles = chain(radius, count, want);

			if (angles[count - 1] > Math.PI - angles[0]) {
				hi = want;
			} else {
				lo = want;
			}
		}

		return lo;
	}

	static double[] side(double radius, int count) {
		if (count <= 0) {
			return new double[0];
		}

		if (count == 1) {
			return new double[] {Math.PI / 2.0};
		}

		double[] angles = chain(radius, count, sideGap(radius, count));


		double[] even = new double[count];

		for (int i = 0; i < count; i++) {
			// Averaging each angle with its partner's mirror makes the side symmetric about PI/2
			// despite the rounding left by next.
			even[i] = (angles[i] + Math.PI - angles[count - 1 - i]) / 2.0;
		}

		return even;
	}

	private static Wheel alone(int count, int height) {
		int inside = Math.min(count, INNER_ALONE);


		boolean outer = count > INNER_ALONE;
		int inner = Math.min(innerRadius(r -> roundGap(r, inside)), room(height, outer));


		double[] round = round(inner, inside);
		int outerRadius = inner;

		if (outer) {
			for (outerRadius = inner + SLOT + OUTER_GAP; outerRadius < MOST_RADIUS; outerRadius++) {
				if (outerClear(aloneSpots(round, count, outerRadius), inner, outerRadius)) {
					break;
				}
			}
		}

		return new Wheel(aloneSpots(round, count, outerRadius), new Radii(inner, outerRadius));
	}

	private static List<Spot> aloneSpots(double[] round, int count, int outerRadius) {
		List<Spot> spots = new ArrayList<>();
		int rest = count - round.length;

		for (int i = 0; i < count; i++) {
			spots.add(i < round.length
					? new Spot(0, i, round[i]) : new Spot(0, i, TAU * (i - round.length + 0.5) / rest, 1));
		}

		return spots;
	}

	static final int INNER_ALONE = 8;

	private static double[] roundChain(double radius, int count, double want) {
		double[] angles = new double[count];

		for (int i = 1; i < count; i++) {
			angles[i] = next(angles[i - 1], radius, want);
		}

		return angles;
	}

	/**
	 * Finds the largest clearance at which count slots chained from 0 still clear the first slot
	 * again at TAU; a chain reaching TAU is too wide. One slot has no neighbour, so 2r is
	 * returned.
	 */
	static double roundGap(double radius, int count) {
		if (count <= 1) {
			return 2 * radius;
		}

		double lo = -SLOT;


		double hi = 2 * radius;

		for (int i = 0; i < TRIES; i++) {
			double want = (lo + hi) / 2.0;
			double[] angles = roundChain(radius, count, want);

			if (angles[count - 1] >= TAU
					|| gap(angles[count - 1], radius, TAU, radius) < want) {
				hi = want;
			} else {
				lo = want;
			}
		}

		return lo;
	}

	private static double[] round(double radius, int count) {
		if (count <= 0) {
			return new double[0];
		}

		double[] angles = roundChain(radius, count, roundGap(radius, count));
		double[] even = new double[count];


		// The first slot stays at angle 0; the rest are averaged with their mirror image.
		for (int i = 1; i < count; i++) {
			even[i] = (angles[i] + TAU - angles[count - i]) / 2.0;
		}

		return even;
	}

	private static Wheel evenly(List<Integer> counts, int shared, int height) {
		List<Spot> spots = new ArrayList<>();


		List<Integer> all = new ArrayList<>(counts);

		if (shared > 0) {
			all.add(shared);
		}

		for (int group = 0; group < all.size(); group++) {
			int count = all.get(group);
			for (int i = 0; i < count; i++) {
				spots.add(new Spot(group < counts.size() ? group : SHARED, i,
						angle(all.size(), group, i, count)));
			}
		}


		int inner = Math.min(innerRadius(r -> leastGap(spots, r)), room(height, false));
		return new Wheel(spots, new Radii(inner, inner));
	}

	private static int room(int height, boolean outer) {
		// Keeps the wheel within height, taking off another slot plus OUTER_GAP when there is an
		// outer ring, but never going below LEAST_RADIUS. Height 240 gives 94, or 64 with an outer
		// ring. Callers take the smaller of this and the needed radius, so a short screen brings
		// slots closer than SLOT_GAP.
		return Math.max(LEAST_RADIUS, height / 2 - SLOT - (outer ? SLOT + OUTER_GAP : 0));
	}

	private static double leastGap(List<Spot> spots, double radius) {
		// Fewer than two spots leave MAX_VALUE, so any radius passes.
		double least = Double.MAX_VALUE;

		for (int i = 0; i < spots.size(); i++) {
			for (int j = i + 1; j < spots.size(); j++) {
				least = Math.min(least, gap(spots.get(i).angle(), radius, spots.get(j).angle(), radius));
			}
		}

		return least;
	}

	/**
	 * Slots sit in the middle of equal parts of their group's sector. With 2 groups, group 1
	 * holding 2 slots gives PI + PI/4 and PI + 3PI/4. A lone group starts at 0.
	 */
	static double angle(int groups, int group, int index, int count) {
		if (groups == 1) {
			return TAU * index / count;
		}

		double span = TAU / groups;
		return span * group + span * (index + 0.5) / count;
	}

	/**
	 * Returns LEAST_RADIUS if that already keeps SLOT_GAP. Otherwise it halves the range up to
	 * MOST_RADIUS 40 times and rounds the passing end up, which stays MOST_RADIUS if nothing
	 * passes.
	 */
	private static int innerRadius(Spacing spacing) {
		if (spacing.at(LEAST_RADIUS) >= SLOT_GAP) {
			return LEAST_RADIUS;
		}

		double lo = LEAST_RADIUS, hi = MOST_RADIUS;

		for (int i = 0; i < TRIES; i++) {
			double mid = (lo + hi) / 2.0;
			if (spacing.at(mid) >= SLOT_GAP) {
				hi = mid;
			} else {
				lo = mid;
			}
		}

		return (int) Math.ceil(hi);
	}

	static int hovered(List<Spot> spots, double dx, double dy, double dead) {
		return hovered(spots, dx, dy, dead, null);
	}

	/**
	 * Returns -1 for no spots or a pointer within dead; otherwise slots are chosen by angle, and
	 * distance only decides between rings.
	 */
	static int hovered(List<Spot> spots, double dx, double dy, double dead, Radii radii) {
		double distance = Math.hypot(dx, dy);

		if (spots.isEmpty() || distance < dead) {
			return -1;
		}

		double at = Radial.angleOf(dx, dy);


		if (radii != null && radii.outer() > radii.inner()) {
			int inner = nearest(spots, at, 0);
			int outer = nearest(spots, at, 1);

			if (inner < 0) {
				return outer;
			}
			if (outer < 0) {
				return inner;
			}

			// Past the midpoint between rings, an outer slot wins only when the pointer is close to it in angle.
			boolean out = distance > (radii.inner() + radii.outer()) / 2.0;
			// At this angular distance the pointer is half a slot plus SLOT_GAP from the outer
			// centre: radius 76 gives asin(19/76), about 0.25.
			double reachOut = Math.asin(Math.min(1.0, (SLOT / 2.0 + SLOT_GAP) / radii.outer()));

			return (out && apart(at, spots.get(outer)) <= reachOut) ? outer : inner;
		}

		return nearest(spots, at, -1);
	}

	/**
	 * A negative ring accepts either ring; -1 means none is on the requested ring.
	 */
	private static int nearest(List<Spot> spots, double at, int ring) {
		int best = -1;
		double nearest = Double.MAX_VALUE;

		for (int i = 0; i < spots.size(); i++) {
			if (ring >= 0 && spots.get(i).ring() != ring) {
				continue;
			}
			double apart = apart(at, spots.get(i));
			if (apart < nearest) {
				nearest = apart;
				best = i;
			}
		}

		return best;
	}

	private static double apart(double at, Spot slot) {
		// Wraps into -PI..PI before taking the size, so 6.2 and 0.1 come out about 0.18 apart.
		return Math.abs(Math.IEEEremainder(at - slot.angle(), TAU));
	}
}
