package io.github.priteto.createlanterns.client.title;

import java.util.Random;

/**
 * The title screen's stars: a fixed pool of stars in a wedge of a ring whose
 * centre sits above the screen, turning slowly in three layers.
 */
public final class Starfield {
	/** How many stars there are in all. */
	public static final int POOL = 6000;

	/** The ring's centre above the screen, and its inner and outer radius, in screen heights. */
	public static final double POLE = 1.2, INNER = 1.2, OUTER = 2.9;

	/** Half the angle of the wedge the stars fill. */
	public static final double WEDGE = Math.toRadians(60);

	/** Seconds the far layer takes to go round once. */
	public static final double FAR_TURN = 3600;

	/** The layers, far to near. */
	public static final int FAR = 0, MIDDLE = 1, NEAR = 2;

	/** Each layer's speed relative to the far one. */
	private static final double[] SPEED = {1.0, 1.25, 1.6};

	/** Each layer's lowest and highest brightness. */
	private static final float[][] BRIGHTNESS = {{0.25f, 0.55f}, {0.4f, 0.85f}, {0.7f, 1.0f}};

	/** The colours a few stars are tinted towards. */
	private static final int[] LIGHTS = {0x3DFF74, 0xFFD52E, 0xFF3A2E, 0x3D9BFF, 0xDA4DFF, 0xFF8A1E, 0x9A92AA};

	/** The wedge's area, in square screen heights. */
	private static final double WEDGE_AREA = WEDGE * (OUTER * OUTER - INNER * INNER);

	/**
	 * Fixed seed, so the sky is the same on every launch.
	 */
	public static final Starfield SKY = new Starfield(20_261_114);

	private final float[] radius = new float[POOL], angle = new float[POOL], brightness = new float[POOL],
			period = new float[POOL], phase = new float[POOL];

	private final int[] colour = new int[POOL];

	private final byte[] layer = new byte[POOL];

	private final boolean[] cross = new boolean[POOL];

	private final boolean[] twinkles = new boolean[POOL];

	Starfield(long seed) {
		Random random = new Random(seed);
		for (int i = 0; i < POOL; i++) {
			// Spread evenly over the wedge's area
			radius[i] = (float) Math.sqrt(INNER * INNER + random.nextDouble() * (OUTER * OUTER - INNER * INNER));
			angle[i] = (float) ((random.nextDouble() * 2 - 1) * WEDGE);
			double pick = random.nextDouble();
			// Roughly 60% far, 30% middle and 10% near.
			layer[i] = (byte) (pick < 0.60 ? FAR : pick < 0.90 ? MIDDLE : NEAR);

			float[] range = BRIGHTNESS[layer[i]];
			brightness[i] = range[0] + random.nextFloat() * (range[1] - range[0]);
			// Only near stars get a cross, one in three of them.
			cross[i] = layer[i] == NEAR && random.nextInt(3) == 0;

			// Mostly cool white, some warm white, a few tinted
			double tone = random.nextDouble();
			// About 80% cool white, 10% warm white, and 10% white mixed 45% toward one of LIGHTS.
			colour[i] = tone < 0.80 ? 0xDDE6FF : tone < 0.90 ? 0xFFE9C4 : mix(0xFFFFFF, LIGHTS[random.nextInt(LIGHTS.length)], 0.45f);

			// One star in four twinkles, with a period of 2 to 6 seconds.
			twinkles[i] = random.nextInt(4) == 0;
			period[i] = 2 + random.nextFloat() * 4;
			phase[i] = (float) (random.nextDouble() * Math.PI * 2);
		}
	}

	/** How many stars should be seen on a screen of this size. */
	public static int target(double width, double height) {
		// At 854×480 this is 585; it is clamped to between 80 and 2,500.
		return (int) Math.clamp(width * height / 700.0, 80, 2_500);
	}

	/** How many of the pool to walk so that about {@link #target} of them fall on the screen. */
	public int poolFor(double width, double height) {
		// The screen's share of the wedge's area in pixels, WEDGE_AREA × height². At 854×480 the
		// share is about 0.244, so 2,400 of the pool are walked to show 585.
		double share = Math.min(1.0, width / (WEDGE_AREA * height));
		return (int) Math.min(POOL, Math.ceil(target(width, height) / share));
	}

	/** The star's angle after these seconds, wrapped back into the wedge. */
	public double angleAt(int star, double seconds) {
		double turned = angle[star] + 2 * Math.PI * seconds / FAR_TURN * SPEED[layer[star]];
		double span = 2 * WEDGE;
		double shifted = (turned + WEDGE) % span;
		// Java's % keeps the sign of the dividend, so a negative remainder is shifted up. The
		// result lies in [-WEDGE, WEDGE).
		return (shifted < 0 ? shifted + span : shifted) - WEDGE;
	}

	public double x(int star, double width, double height, double seconds) {
		// Angle 0 is straight below the pole, at the screen's horizontal centre.
		return width / 2 + radius[star] * height * Math.sin(angleAt(star, seconds));
	}

	public double y(int star, double width, double height, double seconds) {
		// At angle 0 the inner radius lands on y = 0 and the outer one at 1.7 screen heights.
		return -POLE * height + radius[star] * height * Math.cos(angleAt(star, seconds));
	}

	/** The star's brightness, dimmed by up to 35% while it twinkles. */
	public float brightness(int star, double seconds) {
		if (!twinkles[star]) {
			return brightness[star];
		}
		// The dimming swings between 0 and 35%.
		return brightness[star] * (float) (1
				- 0.35 * (0.5 + 0.5 * Math.sin(2 * Math.PI * seconds / period[star] + phase[star])));
	}

	public int colour(int star) {
		return colour[star];
	}

	public boolean cross(int star) {
		return cross[star];
	}

	/** A GUI coordinate snapped to a whole pixel. */
	public static int snap(double gui, double scale) {
		// floor, not a cast, so negative coordinates round down rather than toward zero.
		return (int) Math.floor(gui * scale);
	}

	/** Mixes two RGB colours, t of the way from the first to the second. */
	static int mix(int from, int to, float t) {
		// For example, 0xFF mixed 0.45 toward 0x3D gives 255 - 194 × 0.45 = 167.7, which rounds to
		// 168.
		int y = Math.round((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * t);
		int g = Math.round((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * t);
		int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
		return y << 16 | g << 8 | b;
	}
}
