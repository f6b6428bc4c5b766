package io.github.priteto.createlanterns.client.title;

import io.github.priteto.createlanterns.client.TitleLogo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Where the title screen's planets stand at a moment: OA on the left, and the
 * other homeworlds on a ring around the screen, kept apart from the rendering.
 */
public final class SkyLayout {
	/** The default logo band, splash foot and footer heights, in GUI units. */
	public static final double LOGO_BAND = 80, SPLASH_FOOT = 102, FOOTER = 22;

	/** Half the width of the middle column kept free for the buttons. */
	public static final double COLUMN = 128;

	/** Seconds the ring takes to go round once. */
	public static final double RING_LAP = 1800;

	/** How far a planet reaches from its centre, as a share of its edge. */
	public static final double REACH = Math.sqrt(3) / 2;

	/** Draw orders: behind the glow, behind OA, and OA itself. */
	public static final int BEFORE_GLOW = 0, BEFORE_OA = 1, OA = 2;

	/** Ring planets' size relative to OA, and the radius of the biggest ring world. */
	private static final double RING_SHARE = 0.42, BIGGEST_RING_WORLD = 700_000;

	/**
	 * @param edge       the planet's edge, in GUI units
	 * @param depth      how far in front of the screen the planet is, from -1.0 to 1.0
	 * @param brightness the brightness the planet is drawn at
	 * @param order      one of {@link #BEFORE_GLOW}, {@link #BEFORE_OA} and {@link #OA}
	 */
	public record Planet(Homeworld world, double x, double y, double edge, double depth, double brightness, double spin, int order) {

		public double reach() {
			return edge * REACH;
		}
	}

	/**
	 * @param diameter OA's diameter, in GUI units
	 */
	public record Sky(Planet oa, List<Planet> ring, double diameter) {
	}

	private SkyLayout() {
	}

	/** The logo band: our logo's own when it is ours, the default otherwise. */
	public static double logoBand(double width, double height, double guiScale, double bar, boolean ours) {
		// TitleLogo.band takes whole GUI units, so width and height are truncated.
		return ours ? TitleLogo.band((int) width, (int) height, guiScale, bar) : LOGO_BAND;
	}

	/** The splash foot: our logo's band when it is ours, the default otherwise. */
	public static double splashFoot(double width, double height, double guiScale, double bar, boolean ours) {
		return ours ? TitleLogo.band((int) width, (int) height, guiScale, bar) : SPLASH_FOOT;
	}

	/** The sky under the default logo band. */
	public static Sky at(double width, double height, double seconds, List<Homeworld> ring) {
		return at(width, height, LOGO_BAND, seconds, ring);
	}

	/**
	 * @param band the height of the logo band above the sky, in GUI units
	 * @param ring the homeworlds on the ring, in ring order
	 */
	public static Sky at(double width, double height, double band, double seconds, List<Homeworld> ring) {
		// OA fills the space left of the button column, between logo band and footer
		double room = Math.max(LOGO_BAND / 2, height - band - FOOTER);
		double left = width / 2 - COLUMN;
		// At 854×480 with band 80: room 378, left 299, so the diameter is min(302.4, max(448.5,
		// 207.9)) = 302.4.
		double diameter = Math.min(0.80 * room, Math.max(1.5 * left, 0.55 * room));
		// Chosen so that reach() of this edge is exactly half the diameter.
		double edge = diameter / Math.sqrt(3);

		// Kept at least a quarter diameter from the left edge; in the example, x = max(147.8,
		// 75.6) = 147.8.
		double x = Math.max(left - diameter / 2, 0.25 * diameter);
		double y = band + 0.52 * room;
		Planet oa = new Planet(Homeworlds.OA, x, y, edge, 0, 1, spin(Homeworlds.OA, seconds), OA);

		// The biggest ring world sets how far the ring keeps from the top and bottom
		double big = edge * BIGGEST_RING_WORLD / 900_000 * RING_SHARE;

		// 0.82 and 1.18 match the ring's size factor at depth -1 (top) and +1 (bottom), because y
		// and depth both follow sin(turn).
		double top = band + REACH * big * 0.82 + 2;
		double bottom = height - FOOTER - 4 - REACH * big * 1.18;
		double middle = (top + bottom) / 2;
		double across = 0.46 * width;
		// Clamped so the ring flattens rather than flips when the window is too short.
		double down = Math.max(0, (bottom - top) / 2);

		List<Planet> planets = new ArrayList<>();
		// An empty ring skips the loop, so there is no division by zero.
		for (int k = 0; k < ring.size(); k++) {
			Homeworld world = ring.get(k);
			// Planets are spaced evenly by k and start half a radian round.
			double turn = 0.5 + 2 * Math.PI * seconds / RING_LAP + 2 * Math.PI * k / ring.size();
			double depth = Math.sin(turn);
			double size = edge * world.radius() / 900_000 * RING_SHARE * (1 + 0.18 * depth);

			planets.add(new Planet(world, width / 2 + across * Math.cos(turn),
					middle + down * Math.sin(turn), size, depth,
					0.82 + 0.18 * depth, spin(world, seconds),
					depth < 0 ? BEFORE_GLOW : BEFORE_OA));
		}

		// Farthest first, so nearer planets draw over them
		planets.sort(Comparator.comparingDouble(Planet::depth));

		return new Sky(oa, planets, diameter);
	}

	/** The angle the world has turned through after these seconds. */
	static double spin(Homeworld world, double seconds) {
		return 2 * Math.PI * seconds / world.turnSeconds();
	}
}
