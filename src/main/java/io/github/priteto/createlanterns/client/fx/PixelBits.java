package io.github.priteto.createlanterns.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.render.PixelArt;
import io.github.priteto.createlanterns.client.render.PixelFaces;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Pixel-art primitives for motes: every shape is built from whole-texel
 * faces on the block pixel grid instead of textured quads.
 */
final class PixelBits {
	/** One texel of a block's 16-pixel grid, and the camera distance
		below which motes are not drawn. */
	private static final float TEXEL = 0.0625f, NEAREST = 0.3f;
	/** A pop closer to the camera than POP_HIDDEN is not drawn; closer
		than POP_NEAR it shrinks. */
	private static final float POP_HIDDEN = 1.5f, POP_NEAR = 2.5f;

	/** How far smoke's edge and body are darkened. */
	private static final float SMOKE_EDGE = 0.3f, SMOKE_SHADE = 0.5f;

	/** The arc of a crescent in radians, drawn in
		{@link #CRESCENT_STEPS} segments. */
	private static final float CRESCENT = 2.4f;
	/**
	 * Six segments join seven points, 0.4 radians apart.
	 */
	private static final int CRESCENT_STEPS = 6;

	/** Radius of a glowing or smoky mote, per unit of size. */
	private static final float GLOW_REACH = 0.6f;
	/** Outer radius and hole radius of a ring, per unit of size. */
	private static final float RING_REACH = 0.75f, RING_HOLE = 0.19f;
	/** Outer radius and width of a shock ring, per unit of size, and the
		most width it may have. */
	private static final float SHOCK_REACH = 0.92f, SHOCK_WIDTH = 0.1f, SHOCK_WIDEST = 0.75f;
	/** Radius of a shock's centre dot, and the opacity it is drawn at. */
	private static final float SHOCK_DOT = 0.19f, SHOCK_DOT_SHOWN = 0.5f;

	/** A pop's heart relative to its size, and the largest the heart may
		be; the hot core relative to the heart. */
	private static final float POP_BODY = 0.7f, POP_HEART_MOST = 1;
	private static final float POP_CORE = 0.5f;
	/** Thickness, reach and taper of a pop's rays; POP_RAY_MOST caps the
		reach beyond the heart. */
	private static final float POP_THICK = 0.8f, POP_REACH = 1.1f, POP_TAPER = 0.15f;
	private static final float POP_RAY_MOST = 1.5f;

	/** One eighth of a turn, the step rolls are snapped to. */
	private static final float EIGHTH = Mth.PI / 4;

	private static final int WHITE = 0xFFFFFF;
	/**
	 * Reference axes for building a basis around a pulse's normal.
	 */
	private static final Vec3 UP = new Vec3(0, 1, 0), EAST = new Vec3(1, 0, 0);

	private PixelBits() {}

	/** The camera-relative point, snapped to the pixel grid. */
	static Vec3 at(double x, double y, double z, Vec3 cam) {
		// Snapped before the camera is subtracted, so motes sit on the world's pixel grid however
		// the camera moves.
		return new Vec3(PixelArt.snapped(x) - cam.x,
			PixelArt.snapped(y) - cam.y, PixelArt.snapped(z) - cam.z);
	}

	/** A pen in the given colour, or in darkness and ash for dark motes. */
	static PixelFaces.Pen pen(VertexConsumer out, int color, float alpha,
		boolean dark, float seed) {
		// A dark pen ignores the given colour.
		if (dark) return new PixelFaces.Pen(out, PixelArt.darkness(), PixelArt.ash(),
			PixelArt.stepped(alpha), seed, true, 16);
		return new PixelFaces.Pen(out, color, PixelArt.hot(color),
			PixelArt.stepped(alpha), seed, false, 16);
	}

	/** The filled pen for a small bit; dark pens take the dim ash as
		their hot colour. */
	private static PixelFaces.Pen bit(PixelFaces.Pen body) {
		PixelFaces.Pen pen = body.filled();
		if (!pen.dark()) return pen;
		return pen.coloured(pen.primary(), PixelArt.dimAsh());
	}

	/**
	 * A floating mote drawn as its sprite's pixel shape, facing the
	 * camera along {@code left} and {@code up}.
	 */
	static void mote(VertexConsumer out, Fx.Sprite sprite, Vec3 at,
		Vector3f left, Vector3f up, float size, float roll,
		int colour, float alpha, boolean dark, float seed) {
		// at is camera-relative, so this skips motes within 0.3 of the eye.
		if (size <= 0 || at.lengthSqr() < NEAREST * NEAREST) return;
		PixelFaces.Pen pen = bit(pen(out, colour, alpha, dark, seed));
		// The stepped alpha may round to zero; nothing is drawn then.
		if (pen.alpha() <= 0) return;
		// The right vector is left negated.
		Vec3 right = new Vec3(-left.x(), -left.y(), -left.z());
		Vec3 raise = new Vec3(up.x(), up.y(), up.z());

		switch (sprite) {
			case GLOW -> round(pen, at, right, raise, 0.55f * size);
			case SPARK -> round(pen, at, right, raise, 0.45f * size);

			case FLAME, TONGUE -> flame(pen, at, right, raise,
				0.9f * size, (sprite == Fx.Sprite.TONGUE ? 1.9f : 1.5f) * size);
			case GLINT, STAR -> {
				float arm = sprite == Fx.Sprite.STAR ? 0.85f * size : 0.7f * size;
				// Large stars get two-texel bars.
				float floor = sprite == Fx.Sprite.STAR && size > 0.2f
					? 0.125f : TEXEL;
				plus(pen, at, right, raise, arm, floor);
			}
			case EMBER -> square(pen, at, right, raise, 0.9f * size, false);
			case SHARD -> {
				// Odd eighth-turn steps draw the square turned on its corner.
				int step = Math.floorMod(Math.round(roll / EIGHTH), 2);
				square(pen, at, right, raise, 1.1f * size, step == 1);
			}
			case WISP -> crescent(pen, at, right, raise, roll,
				GLOW_REACH * size, Math.max(TEXEL, size * 0.25f));
			case RAY -> ray(pen, at, right, raise, roll, size, 0,
				size > 0.6f ? 0.125f : TEXEL, 0.5f);
			// Smoke and billows are darkened by SMOKE_SHADE; dust keeps its colour.
			case SMOKE, BILLOW -> smoke(out, at, right, raise, GLOW_REACH * size,
				Spectrum.Palette.mix(colour, 0, SMOKE_SHADE), alpha, seed);
			case DUST -> smoke(out, at, right, raise, GLOW_REACH * size, colour, alpha, seed);

			case RING -> ring(pen, at, right, raise, RING_REACH * size,
				0.56f * size);

			// Unlike other sprites, a shock ring uses the unfilled pen.
			case SHOCK -> ring(pen(out, colour, alpha, dark, seed), at, right, raise,
				SHOCK_REACH * size,
				Math.max(TEXEL, SHOCK_WIDTH * size));

			// Centred on the point, running from -size to size, untapered, with the roll snapped
			// to an eighth.
			case STREAK -> ray(pen, at, right, raise, stepped(roll),
				size, -size, TEXEL, 1);
		}
	}

	/**
	 * A flat pulse: lying on the surface with the given {@code normal},
	 * or facing the camera when there is none.
	 */
	static void pulse(VertexConsumer out, Fx.Sprite sprite, Vec3 at, @Nullable Vector3f normal,
		Vector3f left, Vector3f up, float size, int colour, float alpha, boolean dark, float seed) {
		if (size <= 0) return;
		PixelFaces.Pen pen = pen(out, colour, alpha, dark, seed);
		if (pen.alpha() <= 0) return;
		Vec3 a, b;
		// Without a normal the pulse lies in the camera plane.
		if (normal == null) {
			a = new Vec3(-left.x(), -left.y(), -left.z());
			b = new Vec3(up.x(), up.y(), up.z());
		} else {
			Vec3 n = new Vec3(normal.x(), normal.y(), normal.z()).normalize();
			// EAST replaces UP when the normal is nearly vertical, where the cross product with UP
			// would collapse.
			a = (Math.abs(n.y) < 0.99 ? UP : EAST).cross(n).normalize();
			b = n.cross(a).normalize();
		}
		switch (sprite) {
			// Only camera-facing pulses use the filled pen.
			default -> PixelFaces.disc(normal == null ? pen.filled() : pen, at, a, b,
				RING_HOLE * size, Math.max(TEXEL, RING_REACH * size), 3, false);
			case GLOW -> PixelFaces.disc(pen.filled(), at, a, b,
				0, Math.max(TEXEL, GLOW_REACH * size), 2, false);
			case SHOCK -> {
				float outer = Math.max(TEXEL, SHOCK_REACH * size);
				// Width kept between three texels and SHOCK_WIDEST; size 4 gives outer 3.68, width
				// 0.4, inner 3.28.
				float width = Mth.clamp(SHOCK_WIDTH * size,
					0.1875f, SHOCK_WIDEST);
				PixelFaces.disc(pen, at, a, b, Math.max(0, outer - width), outer, 3, false);
				// A fainter dot in the centre.
				PixelFaces.disc(pen.shown(SHOCK_DOT_SHOWN), at, a, b, 0,
					Math.max(TEXEL, SHOCK_DOT * size), 2, false);
			}
		}
	}

	/**
	 * A pop: a filled heart with four tapered rays and a hot core. It
	 * shrinks when close to the camera and is pulled toward the camera by
	 * up to its size.
	 */
	static void pop(VertexConsumer out, Vec3 at, Vector3f left, Vector3f up, float size,
		int body, int rim, float alpha, boolean dark, float seed) {
		// at is camera-relative, so this is the distance to the eye.
		float near = (float) at.length();
		if (size <= 0 || near < POP_HIDDEN) return;
		// Shrinks linearly inside POP_NEAR; at distance 2.0 the size is scaled by 0.8.
		if (near < POP_NEAR) size *= near / POP_NEAR;
		// Pulled in by at most half the distance, and near is at least 1.5 here, so there is no
		// division by zero; size 1 at distance 4 lands at 0.75 of the way.
		Vec3 spot = at.scale(1.0 - Math.min(size, near * 0.5f) / near);
		// Lit pops take rim as their hot colour.
		PixelFaces.Pen pen = (dark
			? pen(out, body, alpha, true, seed)
			: new PixelFaces.Pen(out, body, rim, PixelArt.stepped(alpha), seed, false, 16))
			.filled();
		if (pen.alpha() <= 0) return;
		Vec3 right = new Vec3(-left.x(), -left.y(), -left.z());
		Vec3 raise = new Vec3(up.x(), up.y(), up.z());
		// The rays first, so they lie under the heart.
		float outer = Math.max(TEXEL, size);
		float heart = Math.max(TEXEL, Math.min(POP_BODY * outer, POP_HEART_MOST));
		// Rays are at least two texels thick.
		float thick = Math.max(2 * TEXEL, PixelArt.texels(POP_THICK * heart));
		float reach = heart + Math.min(POP_REACH * outer, POP_RAY_MOST);
		// Four rays at quarter turns.
		for (int i = 0; i < 4; i++)
			ray(pen, spot, right, raise, i * Mth.HALF_PI, reach, 0, thick, POP_TAPER);
		round(pen, spot, right, raise, heart);
		// The core is drawn last so it lies on top of the heart.
		round(dark ? pen : pen.coloured(PixelArt.hot(rim), WHITE),
			spot, right, raise, Math.max(TEXEL, POP_CORE * heart));
	}

	/**
	 * A streak from {@code tail} to {@code head}, turned toward the
	 * camera; lit streaks are drawn in their hot colour.
	 */
	static void streak(VertexConsumer out, Vec3 tail, Vec3 head, float width,
		int colour, float alpha, boolean dark, float seed) {
		// Only the head is checked against the camera.
		if (head.lengthSqr() < NEAREST * NEAREST) return;
		PixelFaces.Pen pen = bit(pen(out, colour, alpha, dark, seed));
		if (pen.alpha() <= 0) return;
		Vec3 way = head.subtract(tail);
		Vec3 toward = head.add(tail).scale(0.5);
		// Skipped when the streak has no length or its midpoint is at the eye, since the midpoint
		// gives the facing.
		if (way.lengthSqr() < 1e-8 || toward.lengthSqr() < 1e-8) return;
		double thick = PixelArt.texels(Math.max(TEXEL, width));
		PixelFaces.Pen bright = dark ? pen : pen.coloured(PixelArt.hot(pen.primary()), pen.hot());
		// Half the thickness goes to each side of the line.
		PixelFaces.flat(bright, tail, head, toward.normalize(), 0.5 * thick, 0.5 * thick, 15, false);
	}

	/** A single darkened puff of smoke. */
	static void puff(VertexConsumer out, Vec3 at, Vector3f left, Vector3f up, float size, int colour,
		float alpha, float seed) {
		if (size <= 0 || at.lengthSqr() < NEAREST * NEAREST) return;
		smoke(out, at, new Vec3(-left.x(), -left.y(), -left.z()), new Vec3(up.x(), up.y(), up.z()),
			GLOW_REACH * size, Spectrum.Palette.mix(colour, 0, SMOKE_SHADE), alpha, seed);
	}

	/** A round, filled cloud with a darkened edge. */
	private static void smoke(VertexConsumer out, Vec3 at, Vec3 right,
		Vec3 up, float radius, int colour, float alpha, float seed) {
		PixelFaces.Pen pen = new PixelFaces.Pen(out, colour,
			Spectrum.Palette.mix(colour, 0, SMOKE_EDGE), PixelArt.stepped(alpha),
			seed, true, 16).filled();
		if (pen.alpha() <= 0) return;
		round(pen, at, right, up, radius);
	}

	/** A disc facing along {@code right} and {@code up}. */
	static void round(PixelFaces.Pen pen, Vec3 at, Vec3 right, Vec3 up, float radius) {
		// Too small for a disc: a single texel.
		if (radius < 0.75f * TEXEL) {
			square(pen, at, right, up, TEXEL, false);
			return;
		}
		PixelFaces.disc(pen, at, right, up, 0, radius, 2, false);
	}

	/** A ring; drawn as a full disc when the hole would vanish. */
	static void ring(PixelFaces.Pen pen, Vec3 at, Vec3 right, Vec3 up,
		float outer, float hole) {
		// The second argument is the band width; inner radius is outer minus it. Size 1 from mote
		// gives 0.75 outer, 0.56 wide, 0.19 inner.
		if (outer <= hole) {
			round(pen, at, right, up, outer);
			return;
		}
		PixelFaces.disc(pen, at, right, up, outer - hole, outer, 3, false);
	}

	/** A square of whole texels, optionally turned on its corner. */
	static void square(PixelFaces.Pen pen, Vec3 at, Vec3 right, Vec3 up,
		float size, boolean spin) {
		double side = PixelArt.texels(size);
		Vec3 across = right, rise = up;
		// Turned an eighth so the corners point up, down and sideways.
		if (spin) {
			across = right.add(up).normalize();
			rise = up.subtract(right).normalize();
		}
		PixelFaces.face(pen, at.subtract(rise.scale(side * 0.5)), across, rise,
			side, side, side, 15, false, false);
	}

	/** A plus of two whole-texel bars. */
	static void plus(PixelFaces.Pen pen, Vec3 at, Vec3 right, Vec3 up, float size, float thick) {
		double arm = PixelArt.texels(Math.max(TEXEL, size));
		// Arms no longer than the bar's thickness collapse to one square.
		if (arm <= thick) {
			square(pen, at, right, up, thick, false);
			return;
		}
		// Two bars, each 2 * arm long, centred on the point.
		PixelFaces.face(pen, at.subtract(right.scale(arm)), up, right,
			thick, thick, 2.0 * arm, 15, false, false);
		PixelFaces.face(pen, at.subtract(up.scale(arm)), right, up,
			thick, thick, 2.0 * arm, 15, false, false);
	}

	/** A flame: a column narrowing from {@code wide} to a fifth of that. */
	static void flame(PixelFaces.Pen pen, Vec3 at, Vec3 right, Vec3 up, float wide, float tall) {
		double width = PixelArt.texels(Math.max(TEXEL, wide));
		double height = PixelArt.texels(Math.max(TEXEL, tall));
		// Starts 0.4 of the height below the point, so three fifths of the flame rises above it.
		PixelFaces.face(pen, at.subtract(up.scale(height * 0.4)), right, up,
			width, width * 0.2, height, 15, false, false);
	}

	/**
	 * A tapered ray pointing at {@code angle}, from {@code from} to
	 * {@code reach} along it.
	 */
	static void ray(PixelFaces.Pen pen, Vec3 at, Vec3 right, Vec3 up,
		float angle, float reach, float from, float thick, float taper) {
		// Angle 0 points along right; across is way turned a quarter.
		Vec3 way = right.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
		Vec3 across = right.scale(-Mth.sin(angle)).add(up.scale(Mth.cos(angle)));
		double length = PixelArt.texels(Math.max(TEXEL, reach - from));
		double wide = PixelArt.texels(Math.max(TEXEL, thick));
		PixelFaces.face(pen, at.add(way.scale(from)),
			across, way, wide, wide * taper, length, 15, false, false);
	}

	/**
	 * A crescent: a stroke of one width along an arc of
	 * {@link #CRESCENT} radians starting at {@code angle}.
	 */
	static void crescent(PixelFaces.Pen pen, Vec3 at, Vec3 right, Vec3 up,
		float angle, float radius, float thick) {
		// The radius is not snapped to texels; only the stroke width is.
		double reach = Math.max(TEXEL, radius);
		double wide = PixelArt.texels(Math.max(TEXEL, thick));
		Vec3[] points = new Vec3[CRESCENT_STEPS + 1];
		for (int i = 0; i <= CRESCENT_STEPS; i++) {
			float a = angle + CRESCENT * i / CRESCENT_STEPS;
			points[i] = at.add(right.scale(Mth.cos(a) * reach))
				.add(up.scale(Mth.sin(a) * reach));
		}
		PixelFaces.stroke(pen, points, right.cross(up), wide, false, 15, false);
	}

	/** The angle snapped to the nearest eighth of a turn. */
	private static float stepped(float angle) {
		// 1.0 radian is 1.27 eighths, rounds to 1 and gives about 0.785.
		return Math.round(angle / EIGHTH) * EIGHTH;
	}
}
