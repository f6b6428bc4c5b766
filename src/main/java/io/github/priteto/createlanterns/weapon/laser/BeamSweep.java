package io.github.priteto.createlanterns.weapon.laser;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Sweeps a laser beam across the move between two poses. The move is resolved into a screw: a
 * turn about one axis plus a slide along it, so beams between the poses can be replayed evenly
 * and traced for real.
 */
public final class BeamSweep {
	/** The largest turn, in degrees, between two poses that is still swept. */
	public static final double MOST_TURN = 90.0;

	/** The largest muzzle shift between two poses that is still swept. */
	public static final double MOST_MOVE = 32.0;

	public static final int MOST_BEAMS = 64;

	/** Turns below this angle, in radians, are treated as a pure slide. */
	private static final double STILL = 1e-6;

	/** The smallest squared length a vector needs to count as a direction. */
	private static final double FLAT = 1e-9;

	private static final Vec3 X = new Vec3(1, 0, 0);

	private static final Vec3 Y = new Vec3(0, 1, 0);

	private BeamSweep() {
	}

	/**
	 * A beam pose: the shot line, its up vector, and the reach it drew.
	 */
	public record Pose(Vec3 from, Vec3 aim, @Nullable Vec3 up, double reach) {
	}

	/**
	 * A swept beam and where along the move it lay. share is 0 for the earlier pose and 1 for the
	 * later one.
	 */
	public record Beam(double share, Vec3 from, Vec3 aim, Vec3 up, LaserReach.Hit hit) {
		/**
		 * the length it drew.
		 */
		public double reach() {
			return hit.reach();
		}

		/**
		 * the point it stopped at.
		 */
		public Vec3 end() {
			return from.add(aim.scale(hit.reach()));
		}
	}

	/**
	 * traces a beam from a point along a direction.
	 */
	@FunctionalInterface
	public interface Tracer {
		LaserReach.Hit trace(Vec3 from, Vec3 aim);
	}

	/**
	 * Two beams by index, and how far apart they run.
	 */
	private record Gap(int first, int second, double apart) {
	}

	/**
	 * the turn in degrees between two poses, or NaN when either pose is unusable.
	 */
	public static double turn(Pose was, Pose now) {
		Move move = Move.of(was, now);
		return move == null ? Double.NaN : Math.toDegrees(move.angle);
	}

	/**
	 * The beams swept from one pose to another. The widest gap between neighbouring beams is split
	 * at its middle and traced, until no gap is wider than width or most beams are made.
	 */
	public static List<Beam> between(Pose was, Pose now, double width, double longest, int most, Tracer tracer) {
		Move move = Move.of(was, now);
		// Returns no beams on unusable poses, a turn over MOST_TURN degrees, a muzzle shift over
		// MOST_MOVE, or zero `most`. The `!(width > 0)` form also rejects a NaN width.
		if (move == null || !(width > 0) || most <= 0 || move.angle > Math.toRadians(MOST_TURN) ||
				move.shift.length() > MOST_MOVE) {
			return List.of();
		}

		// These four lists run in parallel: index 0 is the earlier pose and index 1 the later one,
		// and every traced beam appends to all four at the same index.
		List<Vec3> froms = new ArrayList<>(List.of(was.from(), now.from()));
		List<Vec3> aims = new ArrayList<>(List.of(move.aimAt(0), move.aimAt(1)));
		List<Double> shares = new ArrayList<>(List.of(0d, 1d));
		List<Double> reaches = new ArrayList<>(List.of(length(was.reach()), length(now.reach())));

		// The comparator is reversed, so poll() yields the widest gap first.
		PriorityQueue<Gap> gaps = new PriorityQueue<>((one, two) -> Double.compare(two.apart(), one.apart()));
		gaps.add(new Gap(0, 1, apart(froms, aims, reaches, 0, 1)));

		List<Beam> made = new ArrayList<>();
		while (made.size() < most) {
			Gap widest = gaps.poll();
			// A split gap leaves the queue and its two halves take its place. The loop ends when
			// the widest gap is no wider than width, or on a NaN gap.
			if (widest == null || !(widest.apart() > width)) {
				break;
			}
			// This is the midpoint of the gap's shares. The gap 0..1 yields 0.5, then 0..0.5
			// yields 0.25, and so on.
			double share = (shares.get(widest.first()) + shares.get(widest.second())) * 0.5;
			Vec3 from = move.fromAt(share);
			Vec3 aim = move.aimAt(share);
			LaserReach.Hit hit = within(tracer.trace(from, aim), from, aim, longest);

			int index = shares.size();
			shares.add(share);
			froms.add(from);
			aims.add(aim);
			reaches.add(length(hit.reach()));
			// Only the in-between beams are returned. The two end poses are never included, and at
			// most `most` beams are made.
			made.add(new Beam(share, from, aim, move.upAt(share), hit));

			gaps.add(new Gap(widest.first(), index, apart(froms, aims, reaches, widest.first(), index)));
			gaps.add(new Gap(index, widest.second(), apart(froms, aims, reaches, index, widest.second())));
		}
		return List.copyOf(made);
	}

	/**
	 * how far apart two beams run across their shared direction: the larger of the offsets at
	 * their starts and at the longer of their reaches.
	 */
	private static double apart(List<Vec3> froms, List<Vec3> aims, List<Double> reaches, int first, int second) {
		double reach = Math.max(reaches.get(first), reaches.get(second));
		// Turns are capped at 90 degrees, so the two aims are never opposite and their sum never
		// vanishes.
		Vec3 way = aims.get(first).add(aims.get(second)).normalize();
		Vec3 near = froms.get(second).subtract(froms.get(first));
		// This is the offset between the two beam points lying `reach` along each aim.
		Vec3 far = near.add(aims.get(second).subtract(aims.get(first)).scale(reach));
		return Math.max(across(near, way), across(far, way));
	}

	/**
	 * the length of the part of a gap perpendicular to the unit way.
	 */
	private static double across(Vec3 gap, Vec3 way) {
		return gap.subtract(way.scale(gap.dot(way))).length();
	}

	/**
	 * a hit reaching past longest is cut down to a miss at longest.
	 */
	private static LaserReach.Hit within(LaserReach.Hit hit, Vec3 from, Vec3 aim, double longest) {
		// A NaN reach passes through unchanged, and an infinite longest never cuts.
		if (!(hit.reach() > longest)) {
			return hit;
		}
		// A negative longest gives a miss of zero length.
		double reach = Math.max(0d, longest);
		return new LaserReach.Hit(reach, null, from.add(aim.scale(reach)), false);
	}

	/**
	 * a usable reach: non-finite reaches count as zero and negatives clamp to zero.
	 */
	private static double length(double reach) {
		// NaN becomes 0 and -2 becomes 0.
		return Double.isFinite(reach) ? Math.max(0d, reach) : 0d;
	}

	/**
	 * rotates a vector about a unit axis; Rodrigues' formula.
	 */
	private static Vec3 turned(Vec3 vector, Vec3 axis, double angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		return vector.scale(cos)
				.add(axis.cross(vector).scale(sin))
				.add(axis.scale(axis.dot(vector) * (1 - cos)));
	}

	/**
	 * the unit side of an aim, crossed with its up. A shot parallel to the up borrows a world axis
	 * instead.
	 */
	private static Vec3 side(Vec3 aim, Vec3 up) {
		Vec3 side = aim.cross(up);
		if (side.lengthSqr() < 1e-8) {
			// The side falls back to Y unless the aim is mostly vertical, in which case it uses X.
			side = aim.cross(Math.abs(aim.y) < 0.9 ? Y : X);
		}
		return side.normalize();
	}

	/**
	 * the normalized vector, or null when it is missing, non-finite or too short.
	 */
	@Nullable
	private static Vec3 unit(@Nullable Vec3 vector) {
		if (!finite(vector) || vector.lengthSqr() < FLAT) {
			return null;
		}
		return vector.normalize();
	}

	private static boolean finite(@Nullable Vec3 vector) {
		return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
	}

	/**
	 * The move from one pose to another as a screw: a turn about an axis, a slide along it, and
	 * the centre the muzzle turns around.
	 */
	private static final class Move {
		private final Vec3 from;
		private final Vec3 aim;
		private final Vec3 up;
		private final Vec3 axis;
		private final Vec3 centre;
		private final Vec3 slide;
		private final Vec3 shift;
		private final double angle;

		private Move(Vec3 from, Vec3 aim, Vec3 up, Vec3 axis, double angle, Vec3 shift) {
			this.from = from;
			this.aim = aim;
			this.up = up;
			this.axis = axis;
			this.angle = angle;
			this.shift = shift;

			Vec3 along = axis.scale(shift.dot(axis));
			Vec3 across = shift.subtract(along);
			// Below STILL the muzzle just slides along the whole shift, and centre goes unused.
			if (angle < STILL) {
				this.centre = Vec3.ZERO;
				this.slide = shift;
			} else {
				// This is the pivot, relative to `from`, that turning through angle carries onto
				// the shift across the axis. For example, with axis (0,1,0), 90 degrees and across
				// (2,0,0), the centre is (1,0,-1). Turning (-1,0,1) gives (1,0,1), and adding the
				// centre lands on (2,0,0).
				this.centre = across.scale(0.5).add(axis.cross(across).scale(0.5 / Math.tan(angle * 0.5)));
				this.slide = along;
			}
		}

		/**
		 * the move between two poses, or null when either pose is unusable.
		 */
		@Nullable
		private static Move of(Pose was, Pose now) {
			Vec3 first = unit(was.aim());
			Vec3 last = unit(now.aim());
			if (first == null || last == null || !finite(was.from()) || !finite(now.from())) {
				return null;
			}

			Vec3 shift = now.from().subtract(was.from());

			Vec3 lift = unit(was.up());
			Vec3 raised = unit(now.up());
			double sin;
			double cos;
			Vec3 spin;
			if (lift == null || raised == null) {
				// Without both ups only the aim turns, so roll is ignored and Y serves as the up.
				spin = first.cross(last);
				sin = spin.length();
				cos = first.dot(last);
				lift = Y;
			} else {
				// the turn of the whole frame (aim, side, top), so roll counts too
				Vec3 firstSide = side(first, lift);
				Vec3 lastSide = side(last, raised);
				Vec3 firstTop = firstSide.cross(first);
				Vec3 lastTop = lastSide.cross(last);
				// The crosses of matching frame vectors sum to 2·sin·axis, and their dots sum to 1
				// + 2·cos. With no turn the dots sum to 3, which gives cos 1.
				spin = first.cross(last).add(firstSide.cross(lastSide)).add(firstTop.cross(lastTop));
				sin = spin.length() * 0.5;
				cos = (first.dot(last) + firstSide.dot(lastSide) + firstTop.dot(lastTop) - 1) * 0.5;
			}

			// The clamp keeps rounding from going past ±1. sin is never negative, so the angle
			// stays between 0 and 180 degrees.
			double angle = Math.atan2(sin, Math.clamp(cos, -1.0, 1.0));
			// A near-zero spin gives no axis, so Y stands in to keep the axis a unit vector.
			Vec3 axis = spin.lengthSqr() > 1e-18 ? spin.normalize() : Y;
			return new Move(was.from(), first, lift, axis, angle, shift);
		}

		private Vec3 fromAt(double share) {
			if (angle < STILL) {
				return from.add(slide.scale(share));
			}
			// The muzzle turns about from + centre by angle·share, then slides along the axis. At
			// share 1 this lands on the later muzzle.
			return from.add(centre).add(turned(centre.scale(-1), axis, angle * share)).add(slide.scale(share));
		}

		private Vec3 aimAt(double share) {
			// Normalizing keeps rounding from drifting the length away from 1.
			return turned(aim, axis, angle * share).normalize();
		}

		private Vec3 upAt(double share) {
			return turned(up, axis, angle * share).normalize();
		}
	}
}
