package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.ring.LightZone;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the light zone auras as pixel-art faces.
 *
 * @see PixelFaces
 */
public final class PixelZones {
    /** One texel, a sixteenth of a block; bars widen in these steps. */
    private static final float TEXEL = 0.0625F;
    /** Half the thickness of a hoop band. @see #hoop */
    private static final float HOOP_HALF = 0.0625F;
    /** Half the width of the sanctuary's floor band. @see #sanctuary */
    private static final float RING_HALF = 0.1875F;
    /** How far inside the sanctuary's edge its inner glow band reaches. */
    private static final float RING_GLOW = 0.4375F;
    /** The sanctuary wall's pane count. @see #sanctuary */
    private static final int PANES = 32;
    /** Grid density of the dome panels. @see #dome */
    private static final float DOME_CELLS = 4.0F;
    /** Grid density of the dome's foot band. @see #dome */
    private static final float FOOT_CELLS = 8.0F;

    /** Alpha scale of the dome by day. */
    private static final float DAY_SHOWN = 0.4F;
    /** Alpha scale of the dome by night. */
    private static final float NIGHT_SHOWN = 0.85F;
    /** Half the width of the dome's foot band. */
    private static final float FOOT_HALF = 0.6F;
    /** Alpha of the night dome's inner seam layer. */
    private static final float NIGHT_SEAM = 0.25F;

    /** Stroke width as a share of the requested width. @see #logo */
    private static final float LOGO_STROKE = 0.7F;
    /** Alpha of the outer halo stroke. @see #halo */
    private static final float LOGO_HALO = 0.5F;
    /** Grid cells wanted across one stroke. */
    private static final float LOGO_CELLS_ACROSS = 5.0F;
    /** The finest and coarsest grids a stroke can have. */
    private static final float LOGO_FINEST = 16.0F;
    private static final float LOGO_COARSEST = 4.0F;
    /** Base draw distance; each zone adds twice its radius. */
    private static final double SEEN_PAST = 96.0;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /** How many zones of each kind, by ordinal, drew this frame. @see #drawn */
    private static final int[] DRAWN = new int[LightZone.Kind.values().length];

    private PixelZones() {
    }

    /**
     * Draws every shown zone in range and counts which ones drew.
     */
    public static void render(VertexConsumer consumer, Camera camera, float partialTick) {
        // Cleared before the early return, so drawn() reports zero for every kind when there is no
        // level or pixel art is off.
        Arrays.fill(DRAWN, 0);
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !PixelArt.on()) {
            return;
        }
        Vec3 cam = camera.getPosition();
        for (LightZone zone : LightZone.shown(level)) {
            // Age in ticks, with the partial tick for smooth motion; it is negative when the
            // zone's start lies ahead of the game time, and such zones are skipped.
            float age = level.getGameTime() - zone.start() + partialTick;
            float left = zone.life() - age;
            if (left <= 0.0F || age < 0.0F) {
                continue;
            }
            // The range grows with the zone: radius 10 gives 96 + 20 = 116 blocks. Squared
            // distances are compared, so no square root is taken.
            double far = SEEN_PAST + zone.radius() * 2.0;
            if (zone.distanceToSqr(cam) > far * far || !Fx.seen(zone.getBoundingBoxForCulling())) {
                continue;
            }
            Vec3 base = zone.position().subtract(cam);
            // A switch expression must cover every Kind, so a new kind fails to compile until it
            // gets a case here.
            boolean drew = switch (zone.kind()) {
                case CAGE -> cage(consumer, zone, base, age, left);
                case SANCTUARY -> sanctuary(consumer, zone, base, age, left);
                case DAY, NIGHT -> dome(consumer, zone, base, age, left);
                case RED_RING -> redRing(consumer, zone, base, age, left);
            };
            if (drew) {
                // Only zones that actually drew are counted; one faded to 0.01 or below is not.
                DRAWN[zone.kind().ordinal()]++;
            }
        }
    }

    /** How many zones of {@code kind} drew during the last render. */
    public static int drawn(LightZone.Kind kind) {
        return DRAWN[kind.ordinal()];
    }

    /** The cage: its bars with outlines, and three hoops that drop into place. */
    private static boolean cage(VertexConsumer consumer, LightZone zone, Vec3 base, float age, float left) {
        float shown = LightZoneRenderer.cageShown(age, left);
        if (shown <= 0.01F) {
            return false;
        }
        Spectrum light = zone.light();
        PixelFaces.Pen pen = PixelFaces.Pen.of(consumer, light, shown);
        // The hoops land over 5 ticks, so drop falls from 4 blocks to 0.
        float landed = Ease.inCubic(Ease.clamp01(age / 5.0F));
        float r = zone.radius();
        float drop = 4.0F * (1.0F - landed);
        float shoulder = 2.8F;
        // Moves the bars from world space into camera-relative space.
        Vec3 shift = base.subtract(zone.position());

        List<LightZoneRenderer.Bar> bars = LightZoneRenderer.cageBars(zone, age);
        for (int index = 0; index < bars.size(); index++) {
            LightZoneRenderer.Bar bar = bars.get(index);
            Vec3 from = bar.from().add(shift);
            Vec3 to = bar.to().add(shift);
            // Horizontal direction from the zone centre to the bar's start, with y zeroed.
            Vec3 out = new Vec3(bar.from().x - zone.getX(), 0.0, bar.from().z - zone.getZ());
            // 29 is odd and so shares no factor with 64, so the first 64 bars all get different
            // seeds: 0, 29/64, 58/64, 23/64 and so on.
            PixelFaces.Pen seeded = pen.seeded(index * 29 % 64 / 64.0F);
            // Snaps the half-width to whole texels, never below HOOP_HALF. For example, 0.09 gives
            // 1.44 texels, rounded to 1, which is 0.0625; 0.1 gives 1.6, rounded to 2, which is
            // 0.125.
            double half = Math.max(HOOP_HALF, Math.round(bar.half() / TEXEL) * TEXEL);
            PixelFaces.bar(seeded, from, to, out, half, 3, false);
            // The outline is one texel wider than the body on each side and is drawn after it.
            PixelFaces.bar(seeded, from, to, out, half + TEXEL, 3, true);
        }
        Vec3 foot = base.add(0.0, drop, 0.0);
        // Lifted by HOOP_HALF so the lowest band rests on the ground instead of straddling it.
        hoop(pen, foot.add(0.0, HOOP_HALF, 0.0), r);
        hoop(pen.seeded(0.3F), foot.add(0.0, shoulder, 0.0), r);
        hoop(pen.seeded(0.6F), foot.add(0.0, 3.5, 0.0), r * 0.3F);
        return true;
    }

    /** A hoop band and its outline. */
    private static void hoop(PixelFaces.Pen pen, Vec3 centre, float radius) {
        PixelFaces.hoop(pen, centre, radius, HOOP_HALF, HOOP_HALF, false);
        PixelFaces.hoop(pen, centre, radius, HOOP_HALF * 2.0F, HOOP_HALF * 2.0F, true);
    }

    /** The sanctuary: a breathing wall of panes that rises and widens, with a floor band and an
        inner glow band. */
    private static boolean sanctuary(VertexConsumer consumer, LightZone zone, Vec3 base, float age, float left) {
        float shown = LightZoneRenderer.sanctuaryShown(age, left);
        if (shown <= 0.01F) {
            return false;
        }
        float risen = Ease.outCubic(Ease.clamp01(age / 8.0F));
        // Over 8 ticks the radius grows from 40% to 100% of the zone's, and the wall grows from 0
        // to 1.4 blocks.
        float r = zone.radius() * (0.4F + 0.6F * risen);
        float wall = 1.4F * risen;
        // Alpha swings between 0.7 and 1.0, with one breath about every 42 ticks (2π / 0.15).
        float breathe = 0.85F + 0.15F * Mth.sin(age * 0.15F);
        Vec3 ground = base.add(0.0, 0.06, 0.0);
        PixelFaces.Pen pen = PixelFaces.Pen.of(consumer, zone.light(), shown * breathe);
        PixelFaces.panes(pen, ground, r, wall, PANES, 0.0, 7, true);
        // The floor band, drawn twice, sits just above the ground.
        Vec3 floor = ground.add(0.0, 0.01, 0.0);
        for (int pass = 0; pass < 2; pass++) {
            PixelFaces.disc(pen, floor, r - RING_HALF, r + RING_HALF, 3, false);
        }
        // The inner glow band.
        PixelFaces.disc(pen.shown(0.8F), ground, r - RING_GLOW, r - RING_HALF, 0, false);
        // The floor band's outline.
        PixelFaces.disc(pen, floor, r - RING_HALF - TEXEL, r + RING_HALF + TEXEL, 3, true);
        return true;
    }

    /**
     * The day and night domes: a slowly turning grid of panels that spreads out, an inner seam
     * layer at night, and a foot band on the ground.
     */
    private static boolean dome(VertexConsumer consumer, LightZone zone, Vec3 base, float age, float left) {
        boolean night = zone.kind() == LightZone.Kind.NIGHT;
        float shown = LightZoneRenderer.domeShown(age, left);
        if (shown <= 0.01F) {
            return false;
        }
        // The dome spreads over 16 ticks starting from radius 0, which is why the foot band's
        // inner edge is clamped below.
        float spread = Ease.outCubic(Ease.clamp01(age / 16.0F));
        float r = zone.radius() * spread;
        Spectrum light = zone.light();
        // Alpha swings between 0.7 and 1.0.
        float pulse = 0.85F + 0.15F * Mth.sin(age * 0.08F);
        // 0.002 radians per tick, so a full turn takes about 3142 ticks.
        float turn = age * 0.002F;

        PixelFaces.Pen pen = night
                ? PixelFaces.Pen.of(consumer, light, NIGHT_SHOWN * shown * pulse)
                : dayPen(consumer, light, DAY_SHOWN * shown * pulse);
        PixelFaces.Pen panes = pen.coarse(DOME_CELLS);
        int rings = 6;
        int panels = 18;
        for (int ring = 0; ring < rings; ring++) {
            // Six rings of 15° each climb from the ground to the top, and 18 panels of 20° each go
            // around.
            float b0 = ring * Mth.HALF_PI / rings;
            float b1 = (ring + 1) * Mth.HALF_PI / rings;
            for (int i = 0; i < panels; i++) {
                float a0 = i * Mth.TWO_PI / panels + turn;
                float a1 = (i + 1) * Mth.TWO_PI / panels + turn;
                PixelFaces.quad(panes.seeded((ring * 7 + i * 13) % 32 / 32.0F),
                        LightZoneRenderer.pointOnDome(base, r, a0, b0),
                        LightZoneRenderer.pointOnDome(base, r, a1, b0),
                        LightZoneRenderer.pointOnDome(base, r, a1, b1),
                        LightZoneRenderer.pointOnDome(base, r, a0, b1),
                        15, false);
            }
        }
        // At night a fainter second layer just inside the dome.
        if (night) {
            PixelFaces.Pen seam = panes.shown(NIGHT_SEAM);
            for (int ring = 0; ring < rings; ring++) {
                float b0 = ring * Mth.HALF_PI / rings;
                float b1 = (ring + 1) * Mth.HALF_PI / rings;
                // The seam layer sits 1.5% inside the outer panels.
                float inner = r * 0.985F;
                for (int i = 0; i < panels; i++) {
                    float a0 = i * Mth.TWO_PI / panels + turn;
                    float a1 = (i + 1) * Mth.TWO_PI / panels + turn;
                    PixelFaces.quad(seam.seeded((ring * 11 + i * 5) % 32 / 32.0F),
                            LightZoneRenderer.pointOnDome(base, inner, a0, b0),
                            LightZoneRenderer.pointOnDome(base, inner, a1, b0),
                            LightZoneRenderer.pointOnDome(base, inner, a1, b1),
                            LightZoneRenderer.pointOnDome(base, inner, a0, b1),
                            15, false);
                }
            }
        }
        // The foot band and its outline, brighter by day.
        PixelFaces.Pen foot = pen.coarse(FOOT_CELLS).shown(night ? 1.0F : 2.0F).filled();
        Vec3 ground = base.add(0.0, 0.1, 0.0);
        // Keeps the inner radius from going negative while the dome is small. For example, at r =
        // 0.3 the inner radius is 0 and the outer is 0.9.
        PixelFaces.disc(foot, ground, Math.max(0.0, r - FOOT_HALF), r + FOOT_HALF, 3, false);
        PixelFaces.disc(foot, ground, Math.max(0.0, r - FOOT_HALF - 0.125), r + FOOT_HALF + 0.125, 3, true);
        return true;
    }

    /** The day dome's pen: the palette's secondary colour with a white rim. */
    private static PixelFaces.Pen dayPen(VertexConsumer consumer, Spectrum light, float alpha) {
        Spectrum.Palette palette = light.light();
        return new PixelFaces.Pen(consumer, palette.secondary(), 0xFFFFFF, alpha, 0.0F, false,
                LOGO_FINEST);
    }

    /** The red ring: a spinning logo on the ground, four bracket arcs, a ring of small logos, a
        tilted logo above and seven floaters, pulsing and flashing white around tick 90. */
    private static boolean redRing(VertexConsumer consumer, LightZone zone, Vec3 base, float age, float left) {
        float shown = LightZoneRenderer.domeShown(age, left);
        if (shown <= 0.01F) {
            return false;
        }
        float spread = Ease.outBack(Ease.clamp01(age / 16.0F));
        float r = zone.radius() * spread;
        float turn = LightZone.spin(age);
        float drift = age * 0.01F;
        // The spin gained over the next tick; fast reaches 1 at 0.3 radians per tick.
        float speed = LightZone.spin(age + 1.0F) - turn;
        float fast = Ease.clamp01(speed / 0.3F);
        // Peaks at 1 at tick 90 and falls linearly to 0 at ticks 84 and 96.
        float flash = Math.max(0.0F, 1.0F - Math.abs(age - 90.0F) / 6.0F);
        // Pulse swings between 0.56 and 1.0.
        float pulse = 0.78F + 0.22F * Mth.sin(age * 0.3F);
        // The width scales with radius above 19.2 blocks: r = 16 gives 1.6 × 0.6 = 0.96, and r =
        // 64 gives 3.2. The flash adds up to half again.
        float thick = 1.6F * Math.max(0.6F, r / 32.0F) * (1.0F + 0.5F * flash);
        // Capped at 1 before fading, so the flash cannot push alpha past full.
        float alpha = Math.min(1.0F, (0.8F + 0.2F * fast) * pulse + flash) * shown;
        int body = 0xE00C0C;
        // The rim turns white within 4.2 ticks of tick 90.
        int rim = flash > 0.3F ? 0xFFFFFF : 0xFF5030;
        PixelFaces.Pen pen = new PixelFaces.Pen(consumer, body, rim, alpha, 0.0F, true, LOGO_FINEST).filled();

        Quaternionf flat = new Quaternionf();
        Vec3 ground = base.add(0.0, 0.15, 0.0);
        float out = turn + drift;
        float back = -turn * 0.6F - drift;

        // The central logo.
        logo(pen, ground, flat, r * 0.9F, out, LOGO_STROKE * thick);

        // Four bracket arcs turning the other way, the last one faint.
        for (int q = 0; q < 4; q++) {
            // Each bracket is trimmed by 0.06 radians at both ends, which leaves 0.12-radian gaps
            // between them.
            float from = back + q * Mth.HALF_PI + 0.06F;
            float to = back + (q + 1) * Mth.HALF_PI - 0.06F;
            arc(q == 3 ? pen.shown(0.15F) : pen.seeded(q * 0.25F), ground, flat, r * 0.98F, from, to,
                    0.9F * thick);
        }

        // Twelve small logos around the edge.
        for (int i = 0; i < 12; i++) {
            // The ring of small logos turns backward at half the central logo's rate.
            float at = -out * 0.5F + i * Mth.TWO_PI / 12;
            Vec3 spot = point(ground, flat, r * 0.94F, at);
            logo(pen.seeded(i / 12.0F), spot, flat, r * 0.035F, out * 2.0F, 0.15F * thick);
        }

        // A gently tilting logo above the centre.
        Quaternionf tilted = new Quaternionf().rotateX(0.18F * Mth.sin(age * 0.04F))
                .rotateZ(0.18F * Mth.cos(age * 0.035F));
        // The tilt stays within 0.18 radians on each axis.
        logo(pen.shown(0.9F).seeded(0.5F), base.add(0.0, r * 0.45F, 0.0), tilted, r * 0.4F, -turn * 0.8F, 0.45F * thick);

        // Seven floating logos, each with its own brightness.
        for (int i = 0; i < 7; i++) {
            LightZoneRenderer.Floater f = LightZoneRenderer.floater(base, r, turn, drift, age, alpha, i);
            // The floater's own brightness replaces the shared alpha.
            PixelFaces.Pen own = new PixelFaces.Pen(consumer, body, rim, f.lit(), i / 7f, true, LOGO_FINEST).filled();
            logo(own, f.at(), f.turned(), f.size(), f.own(), 0.3F * thick);
        }
        return true;
    }

    /** The grid density for a stroke: starting at the coarsest, doubled while more cells are
        wanted across it, up to the finest. */
    private static float density(float width) {
        // Cells wanted per block; the floor on width avoids dividing by zero. For example, width
        // 0.5 wants 10 cells, so the density goes from 4 to 8 and stops because 16 > 10; width 0.1
        // wants 50 and is capped at 16.
        float wanted = LOGO_CELLS_ACROSS / Math.max(width, 0.001F);
        float density = LOGO_COARSEST;
        while (density * 2.0F <= wanted && density < LOGO_FINEST) {
            density *= 2.0F;
        }
        return density;
    }

    /** A point on a circle in the turned plane. */
    private static Vec3 point(Vec3 centre, Quaternionf turned, float radius, float angle) {
        return at(centre, turned, Mth.cos(angle) * radius, Mth.sin(angle) * radius);
    }

    /** The point at {@code x}, {@code z} in the turned plane. */
    private static Vec3 at(Vec3 centre, Quaternionf turned, float x, float z) {
        Vector3f at = turned.transform(new Vector3f(x, 0.0F, z));
        return centre.add(at.x(), at.y(), at.z());
    }

    /** The turned plane's normal. */
    private static Vec3 normal(Quaternionf turned) {
        Vector3f up = turned.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        return new Vec3(up.x(), up.y(), up.z());
    }

    private static void arc(PixelFaces.Pen pen, Vec3 centre, Quaternionf turned, float radius, float from, float to,
            float width) {
        // Never thinner than one texel.
        float stroke = Math.max(TEXEL, width * 0.7F);
        // 24 to 128 segments per full turn (three per block of radius), scaled by the arc's share
        // of a turn, and never fewer than 4. For example, radius 10 over a quarter turn gives 30 ×
        // 0.25 = 7.5, which rounds to 8.
        int segments = Math.max(4, Math.round(
                Math.clamp(radius * 3.0F, 24.0F, 128.0F) * (to - from) / Mth.TWO_PI));
        // segments + 1 points, so both end angles are included.
        Vec3[] points = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            points[i] = point(centre, turned, radius, from + (to - from) * i / segments);
        }
        PixelFaces.Pen drawn = pen.coarse(density(stroke));
        Vec3 normal = normal(turned);
        PixelFaces.stroke(drawn, points, normal, stroke, false, 3, false);
        halo(drawn, points, normal, stroke);
    }

    /** Two outline strokes around a stroke, two and four cells wider, the outer one fainter. */
    private static void halo(PixelFaces.Pen pen, Vec3[] points, Vec3 normal, float stroke) {
        // Widths in grid cells are converted to blocks: at density 8, the inner halo is 0.25
        // blocks wider and the outer one 0.5.
        PixelFaces.stroke(pen, points, normal, stroke + 2.0F / pen.density(), false, 3, true);
        PixelFaces.stroke(pen.shown(0.5F), points, normal, stroke + 4.0F / pen.density(), false,
                3, true);
    }

    /** The logo: two arcs and four mirrored pairs of curves, in unit coordinates. */
    private static void logo(PixelFaces.Pen pen, Vec3 centre, Quaternionf turned, float radius, float spin, float width) {
        float stroke = Math.max(TEXEL, width * 0.7F);
        PixelFaces.Pen drawn = pen.coarse(density(stroke));
        Vec3 normal = normal(turned);
        Logo logo = new Logo(centre, turned, radius, spin);
        logo.arc(drawn, normal, stroke, 1.0908308F, 2.050762F);
        logo.arc(drawn, normal, stroke, 2.2514749F, 7.1733036F);

        // The first pair of curves starts where the first arc begins on the unit circle.
        float capU = Mth.cos(1.0908308F);
        float capV = Mth.sin(1.0908308F);
        float sideU = Mth.cos(0.8901179F);
        float sideV = Mth.sin(0.8901179F);
        // side takes the values -1 and +1, mirroring each curve across the v axis.
        for (int side = -1; side <= 1; side += 2) {
            // The bend is the midpoint of the two ends, so this curve and the next are straight
            // segments.
            logo.curve(drawn, normal, stroke, side * capU, capV, side * capU * 0.5F, (capV + 0.655F) * 0.5F, 0.0F,
                    0.655F);
            logo.curve(drawn, normal, stroke, side * sideU, sideV, side * (sideU + 0.172F) * 0.5F, (sideV + 0.529F) * 0.5F,
                    side * 0.172F, 0.529F);
            logo.curve(drawn, normal, stroke, side * 0.172F, 0.529F, side * 0.618F, 0.12F, side * 0.766F, -0.643F);
            logo.curve(drawn, normal, stroke, 0.0F, 0.361F, side * 0.53F, -0.19F, side * 0.695F, -0.719F);
        }
    }

    /** A logo's placement: centre, plane, scale and spin; draws arcs and quadratic curves given
        in unit coordinates. */
    private record Logo(Vec3 centre, Quaternionf turned, float radius, float spin) {
        Vec3 at(float u, float v) {
            // Spins the unit point, then scales it by radius, before placing it in the plane.
            float cos = Mth.cos(spin);
            float sin = Mth.sin(spin);
            return PixelZones.at(centre, turned, (u * cos - v * sin) * radius, (u * sin + v * cos) * radius);
        }

        void arc(PixelFaces.Pen pen, Vec3 normal, float stroke, float from, float to) {
            int segments = Math.max(4, Math.round(
                    Math.clamp(radius * 3.0F, 24.0F, 128.0F) * (to - from) / Mth.TWO_PI));
            Vec3[] points = new Vec3[segments + 1];
            for (int i = 0; i <= segments; i++) {
                float angle = from + (to - from) * i / segments;
                points[i] = at(Mth.cos(angle), Mth.sin(angle));
            }
            PixelFaces.stroke(pen, points, normal, stroke, false, 3, false);
            PixelZones.halo(pen, points, normal, stroke);
        }

        void curve(PixelFaces.Pen pen, Vec3 normal, float stroke, float fromU, float fromV, float bendU, float bendV,
                float toU, float toV) {
            // 8 to 48 segments, 1.5 per block of radius.
            int segments = Math.clamp(Math.round(radius * 1.5F), 8, 48);
            Vec3[] points = new Vec3[segments + 1];
            for (int i = 0; i <= segments; i++) {
                // A quadratic Bézier curve: it starts at from, ends at to, and is pulled toward
                // bend without passing through it.
                float t = i / (float) segments;
                float u = 1.0F - t;
                points[i] = at(
                        u * u * fromU + 2.0F * u * t * bendU + t * t * toU,
                        u * u * fromV + 2.0F * u * t * bendV + t * t * toV);
            }
            PixelFaces.stroke(pen, points, normal, stroke, false, 3, false);
            PixelZones.halo(pen, points, normal, stroke);
        }
    }
}
