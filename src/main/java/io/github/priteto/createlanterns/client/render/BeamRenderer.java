package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingBeams;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.PointLights;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws laser beams, charging orbs and flares: the rifle's shots, shoulder shots and ring beams.
 *
 * <p>A beam is a stretched cuboid made of three layers (body, core and hot heart) inside a
 * shell, with glow billboards along it, at the muzzle and where it lands.
 */
public final class BeamRenderer {

    /** Beams whose nearest point is further than this from the eye are skipped. */
    public static final double VIEW_DISTANCE = 256.0;

    /** Ticks a shot takes to drain out of the barrel. */
    public static final float DRAIN_TICKS = 4.0f;

    /** Ticks the landing spot takes to fade. */
    public static final float SPOT_FADE_TICKS = 5.0f;

    /** Ticks a beam takes to open to full length and width. */
    public static final float OPEN_TICKS = 4.0f;

    /** Blocks between the lights laid along a beam. */
    public static final double LIGHT_STEP = 3.0;

    /** Blocks from the muzzle to the first light. */
    public static final double LIGHT_FIRST = 2.0;

    /** How far from the eye lights are laid along a beam. */
    public static final double LIGHTS_SEEN = 48.0;

    /** The centre of the unit cross-section the beam is built in. */
    static final float CENTRE = 0.5f;

    /** Where the muzzle sits along the pose's z axis. */
    static final float MUZZLE = -1.0f;

    /** Joints laid across each soft end. */
    private static final int SOFT_STEPS = 4;

    /** Joints laid across a colour change. */
    private static final int PAINT_STEPS = 8;

    /** Joints laid along a prism beam. */
    private static final int PRISM_JOINTS = 16;

    /** How far ahead of the muzzle the charging orb sits. */
    private static final float ORB_AHEAD = 0.5f;

    /** Extra distance ahead for a full overcharge. */
    private static final float ORB_FURTHER = 0.45f;

    /** The orb's size with no charge. */
    private static final float ORB_SMALL = 0.10f;

    /** The orb's size at a full charge. */
    private static final float ORB_FULL = 0.42f;

    /** The orb's bright core at a full charge, as a share of the orb. */
    private static final float ORB_CORE = 0.62f;

    /** The orb's bright core with no charge, as a share of the orb. */
    private static final float ORB_HEART = 0.20f;

    /** Ticks the opening swell of a beam lasts after it has opened. */
    private static final float PUNCH_TICKS = 8.0f;

    /** Ticks before release over which the charge gathers in. */
    private static final float GATHER_TICKS = 6.0f;

    /** The core layer's width as a share of the body. */
    private static final float CORE_SHARE = 0.42f;

    /** How much a full overcharge grows the orb and the opening swell. */
    private static final float OVER_GROWTH = 0.35f;

    /** Rays drawn around a charging orb at least. */
    private static final int RAYS = 3;

    /** Further rays as the charge fills. */
    private static final int FILLED_RAYS = 5;

    /** Further rays for overcharge. */
    private static final int MORE_RAYS = 9;

    /** Ticks one ray lives. */
    private static final float RAY_TICKS = 4.0f;

    /** How far a ray travels out over its life. */
    private static final float RAY_TRAVEL = 1.4f;

    /** The body layer's alpha. */
    private static final float SLAB_ALPHA = 0.90f;

    /** The shell's alpha before overcharge. */
    private static final float SHELL_ALPHA = 0.20f;

    /** The shell's width over the body's. */
    private static final float SHELL_WIDER = 1.06f;

    /** How much overcharge widens the shell and raises its alpha. */
    private static final float SHELL_HOTTER = 0.12f;

    /** How fast the beam texture scrolls, per tick. */
    private static final float FLOW_PER_TICK = 0.06f;

    private static final float FAR_GLOW = 2.0f;
    private static final float FAR_GLOW_MOST = 4.5f;
    private static final float FAR_GLOW_HOTTER = 0.25f;

    /** The largest glow around a charging orb. */
    private static final float HALO_MOST = 1.5f;

    /**
     * The muzzle's bright core as a share of its glow.
     */
    private static final float MUZZLE_CORE = 0.6f;

    /** The bore's box across the barrel. */
    private static final float BORE_LOW = 0.3225f;
    private static final float BORE_HIGH = 0.6775f;

    /** The bore's box along the barrel. */
    private static final float BORE_FRONT = -0.96f;
    private static final float BORE_BACK = 1.53f;

    /** The barrel's half sizes and its back end. */
    private static final float BARREL_WIDE = 0.3375f;
    private static final float BARREL_TALL = 0.2f;
    private static final float BARREL_BACK = 1.625f;

    /** The barrel fill's alpha with no charge. */
    private static final float BARREL_DIM = 0.45f;

    /** The bore's glow alpha. */
    private static final float BORE_GLOW = 0.55f;

    /** Half the length of the band that runs up the bore while charging. */
    private static final float BAND = 0.18f;

    /** Ticks the landing spot takes to heat up. */
    private static final float HEAT_TICKS = 40.0f;

    /** How far the landing spot is lifted off the struck surface. */
    private static final float FACE_LIFT = 0.04f;

    /** Blocks between the haze billboards along a beam. */
    private static final float HALO_STEP = 2.5f;

    /** The haze billboard's size over the beam's width. */
    private static final float HALO_WIDER = 2.8f;

    /** The largest haze billboard. */
    private static final float HALO_MOST_WIDE = 4.5f;

    /** How far from the eye haze billboards are drawn. */
    private static final float HALO_SEEN = 256.0f;

    /** Blocks at each end of the shell given their own texture span. */
    private static final float RIM = 3.0f;

    /** Blocks between the joints of a prism beam. */
    private static final float PRISM_STEP = 4.0f;

    /** How much of the prism hue is mixed into the shell. */
    private static final float PRISM_SHARE = 0.6f;

    /**
     * The shell's alpha on dark beams.
     */
    private static final float DARK_SHELL_ALPHA = 0.35f;
    /**
     * How far a dark shell's lit colour is lightened towards white.
     */
    private static final float ASH = 0.3f;
    /**
     * The colours a melting landing spot heats from and towards.
     */
    private static final int MELT_COLOUR = 0xFF5A14;
    private static final int MOLTEN_COLOUR = 0xFFE6B0;
    /**
     * The heart of a melting spot or flare.
     */
    private static final int WHITE_HOT = 0xFFF4E0;
    private static final int WHITE = 0xFFFFFF;
    /**
     * Ticks the muzzle flash orb takes to collapse.
     */
    private static final float COLLAPSE_TICKS = 3.0f;
    /**
     * The share the orb shrinks by as the charge gathers in.
     */
    private static final float TIGHTEN = 0.3f;
    /**
     * The share of the shell texture each rim takes.
     */
    private static final float RIM_SHARE = 0.09f;
    /**
     * A flare's glow size over the flare's size.
     */
    private static final float FLARE_GLOW = 2.6f;
    /**
     * The largest flare glow before the distance scaling.
     */
    private static final float GLOW_MOST = 5.0f;
    /**
     * The most a flare's glow grows with distance.
     */
    private static final float FLARE_FAR = 1.5f;
    /**
     * A necked beam's far-end fade as a share of its outer width while it opens.
     */
    private static final float MIN_FADE = 0.5f;
    /**
     * How far behind its tail a joined beam starts, in neck widths.
     */
    private static final float RUN_BACK = 0.75f;
    /**
     * How far past its tail a joined beam is fully in, in neck widths.
     */
    private static final float RISE = 0.25f;
    /**
     * The share of the joined fade lengths the shell rims use.
     */
    private static final float RIM_JOIN = 0.3f;
    /**
     * Outer widths over which a join starts to dive into the next beam.
     */
    private static final float DIVE = 2.0f;

    /** The nearest a colour change starts before the join. */
    private static final float CHANGE_LEAST = 2.5f;

    /** How many beam widths before the join a colour change starts. */
    private static final float CHANGE_WIDTHS = 4.0f;

    /**
     * The smallest muzzle glow.
     */
    private static final float MOUTH_LEAST = 0.25f;
    /**
     * The smallest landing spot.
     */
    private static final float SPOT_LEAST = 0.3f;

    private BeamRenderer() {
    }

    /**
     * The holder is initialised on first use, so the 4096-byte buffer is only made when something
     * is first drawn.
     */
    private static final class Buffers {
        private static final MultiBufferSource.BufferSource SOURCE = MultiBufferSource.immediate(new ByteBufferBuilder(4096));
    }

    /**
     * The colours one beam is drawn with: the body, its lit and shaded sides, the core and the hot heart.
     */
    public record Colours(int body, int lit, int shaded, int core, int hot, float prism, boolean dark) {

        public static final Colours RIFLE = new Colours(0x47FFFA, 0x95FFFB, 0x37B98B, 0xD6FBFF, 0xF4FFFF, 0.0f, false);

        /** The colours of a light's palette. */
        public static Colours of(Spectrum light) {
            Spectrum.Palette palette = light.palette();
            // A light with no look has no prism.
            float prism = light.look() == null ? 0.0f : light.look().prism();
            // Dark lights use their deepest colour for the shaded side, core and hot heart alike.
            if (light.dark()) {
                int deepest = palette.abyss();
                return new Colours(palette.shadow(), LaserBeam.toward(palette.shadow(), palette.secondary(), 0.35f), deepest,
                        deepest, deepest, prism, true);
            }
            int primary = palette.primary();
            return new Colours(
                    primary,
                    LaserBeam.toward(primary, WHITE, 0.42f),
                    LaserBeam.toward(primary, palette.secondary(), 0.6f),
                    palette.hot(),
                    LaserBeam.toward(palette.hot(), WHITE, 0.7f),
                    prism,
                    false
            );
        }

        /**
         * The colours of the registered light with this hard light, or ones built from the plain colour
         * when there is none.
         */
        public static Colours of(int rgb, boolean dark) {
            // Alpha bits are dropped before matching against registered hard lights and before
            // building colours.
            int core = rgb & 0xFFFFFF;
            Spectrum light = lightOf(core, dark);
            if (light != null) {
                return of(light);
            }
            if (dark) {
                int deepest = scaled(core, 0.25f);
                return new Colours(core, LaserBeam.toward(core, WHITE, 0.15f), deepest, deepest, deepest, 0.0f, true);
            }
            return new Colours(
                    core,
                    LaserBeam.toward(core, WHITE, 0.42f),
                    scaled(core, 0.7f),
                    LaserBeam.toward(core, WHITE, 0.78f),
                    LaserBeam.toward(core, WHITE, 0.94f),
                    0.0f,
                    false
            );
        }

        /**
         * The colour of a face whose normal points {@code up} by this much: towards the body colour
         * facing up, towards the shaded colour facing down.
         */
        public int shaded(float up) {
            // Facing straight up gives the body colour, straight down the shaded one, and a side
            // face (up 0) the lit colour.
            float lift = Math.clamp(up, -1.0f, 1.0f);
            int lit = lift >= 0.0f ? body : shaded;
            return LaserBeam.toward(this.lit, lit, Math.abs(lift));
        }

        /** Blends every colour of two sets; the dark flag switches at half way. */
        public static Colours blend(Colours from, Colours to, float share) {
            // Records compare by value, so equal sets skip the HSV round trip, which could shift
            // channels by rounding.
            if (share <= 0.0f || from.equals(to)) {
                return from;
            }
            if (share >= 1.0f) {
                return to;
            }
            return new Colours(
                    blend(from.body, to.body, share),
                    blend(from.lit, to.lit, share),
                    blend(from.shaded, to.shaded, share),
                    blend(from.core, to.core, share),
                    blend(from.hot, to.hot, share),
                    Mth.lerp(share, from.prism, to.prism),
                    share < 0.5f ? from.dark : to.dark
            );
        }

        /**
         * Blends two colours in HSV, taking the hue the short way round the wheel.
         */
        public static int blend(int from, int to, float share) {
            if (from == to || share <= 0.0f) {
                return from;
            }
            if (share >= 1.0f) {
                return to;
            }
            float[] left = hsv(from);
            float[] right = hsv(to);

            // The hues are averaged as 2D vectors weighted by saturation, which takes the short
            // way round the wheel. Opposite full hues at share 0.5 cancel: red to cyan gives x =
            // 0.5·1 + 0.5·(−1) = 0.
            float x = (1.0f - share) * left[1] * Mth.cos(left[0]) + share * right[1] * Mth.cos(right[0]);
            float y = (1.0f - share) * left[1] * Mth.sin(left[0]) + share * right[1] * Mth.sin(right[0]);

            float strength = Mth.sqrt(x * x + y * y);
            float saturation = (1.0f - share) * left[1] + share * right[1];
            float value = (1.0f - share) * left[2] + share * right[2];

            // When the vectors cancel, the hue is meaningless, so the result is a grey of the
            // mixed value. Saturation still comes from the linear mix, not from the vector's
            // length.
            float hue = strength < 1E-4f ? 0.0f : (float) Math.atan2(y, x);
            float chroma = strength < 1E-4f ? 0.0f : saturation;
            return rgb(hue, chroma, value);
        }

        /**
         * Splits a colour into hue, saturation and value, hue in radians with red at zero.
         */
        private static float[] hsv(int rgb) {
            float red = ((rgb >> 16) & 0xFF) / 255.0f;
            float green = ((rgb >> 8) & 0xFF) / 255.0f;
            float blue = (rgb & 0xFF) / 255.0f;

            float most = Math.max(red, Math.max(green, blue));
            float least = Math.min(red, Math.min(green, blue));
            float spread = most - least;

            float hue = 0.0f;
            if (spread > 0.0f) {
                // The red sector spans −1 to 1, so hues with more blue than green come out
                // negative. rgb wraps them back.
                if (most == red) {
                    hue = (green - blue) / spread;
                } else if (most == green) {
                    hue = 2.0f + (blue - red) / spread;
                } else {
                    hue = 4.0f + (red - green) / spread;
                }
            }
            return new float[]{
                    hue * (float) Math.PI / 3.0f,
                    most <= 0.0f ? 0.0f : spread / most,
                    most,
            };
        }

        /** The colour with this hue (in radians), saturation and value. */
        static int rgb(float hue, float saturation, float value) {
            // atan2 hues can be negative, so the sector is wrapped twice into [0, 6). A hue of
            // −π/3 gives −1, then 5, the magenta-to-red sector.
            float turn = (float) (((hue / (float) (Math.PI / 3.0)) % 6.0 + 6.0) % 6.0);
            float chroma = value * Math.clamp(saturation, 0.0f, 1.0f);
            // The second-largest channel climbs and falls across each sector. At turn 0.5 it is
            // half the chroma; at turns 0 and 2 it is 0.
            float side = chroma * (1.0f - Math.abs(turn % 2.0f - 1.0f));
            float base = value - chroma;
            float red;
            float green;
            float blue;
            switch ((int) turn) {
                case 0: red = chroma; green = side; blue = 0.0f; break;
                case 1: red = side; green = chroma; blue = 0.0f; break;
                case 2: red = 0.0f; green = chroma; blue = side; break;
                case 3: red = 0.0f; green = side; blue = chroma; break;
                case 4: red = side; green = 0.0f; blue = chroma; break;
                default: red = chroma; green = 0.0f; blue = side; break;
            }
            return channel(red + base) << 16 | channel(green + base) << 8 | channel(blue + base);
        }

        private static int channel(float value) {
            // Rounds to the nearest byte and clamps, so sums that drift slightly past 1.0 still
            // give 255.
            return Math.clamp(Math.round(value * 255.0f), 0, 255);
        }

        /** An even mix of all the given colours, or the rifle's when there are none. */
        public static Colours mix(List<Colours> all) {
            if (all.isEmpty()) {
                return RIFLE;
            }
            Colours mixed = all.get(0);
            for (int index = 1; index < all.size(); index++) {
                // A share of 1/(index+1) keeps a running even mix. The second set gets 1/2 and the
                // third 1/3, so for n sets each weighs 1/n in value, saturation and prism.
                mixed = blend(mixed, all.get(index), 1.0f / (index + 1));
            }
            return mixed;
        }

        public int heated(int rgb, float over) {
            return LaserBeam.toward(rgb, hot, over);
        }

        /** The shell's colour. */
        int sheath() {
            // A dark shell is the lit colour lightened; a bright shell is the body colour.
            return dark ? LaserBeam.toward(lit, WHITE, ASH) : body;
        }

        /** The colour with every channel scaled. */
        private static int scaled(int rgb, float by) {
            return channel(((rgb >> 16) & 0xFF) / 255.0f * by) << 16
                 | channel(((rgb >> 8) & 0xFF) / 255.0f * by) << 8
                 | channel((rgb & 0xFF) / 255.0f * by);
        }

        /** The registered light with this hard light and darkness, or null when there is none. */
        @Nullable
        private static Spectrum lightOf(int rgb, boolean dark) {
            try {
                for (DeferredHolder<Spectrum, Spectrum> band : GLRegistries.BANDS) {
                    Spectrum light = band.get();
                    // Only an exact 24-bit match with the same darkness counts. The first match in
                    // registry order wins.
                    if (light.hardLight() == rgb && light.dark() == dark) {
                        return light;
                    }
                }
                return null;
            } catch (RuntimeException | LinkageError unbound) {
                // The registry may not be bound yet.
                return null;
            }
        }
    }

    /**
     * The colours along a beam: {@code from} up to {@code changeFrom}, {@code to} past {@code changeTo},
     * eased between.
     */
    public record Paint(Colours from, Colours to, float changeFrom, float changeTo, boolean melts) {

        public static final Paint RIFLE = new Paint(Colours.RIFLE, Colours.RIFLE, 0.0f, 0.0f, true);

        public static Paint of(Colours colours) {
            return of(colours, true);
        }

        /** One colour all along; {@code melts} gives the landing spot molten colours rather than the beam's. */
        public static Paint of(Colours colours, boolean melts) {
            // The shared RIFLE paint is reused whenever it would be equal to a new one.
            return colours == Colours.RIFLE && melts ? RIFLE : new Paint(colours, colours, 0.0f, 0.0f, melts);
        }

        public static Paint change(Colours from, Colours to, float changeFrom, float changeTo, boolean melts) {
            // Equal colours at both ends collapse to a plain paint, so changes() stays false and
            // no change joints are cut.
            return from.equals(to) ? of(from, melts) : new Paint(from, to, changeFrom, changeTo, melts);
        }

        /** Whether the colour changes along the beam. */
        public boolean changes() {
            // The identity test short-circuits the record comparison in the common case where both
            // ends are one object.
            return from != to && !from.equals(to);
        }

        /** The colours this far along the beam. */
        public Colours at(float along) {
            if (!changes()) {
                return from;
            }
            float share;
            // An empty or reversed range switches colour at once at changeFrom rather than easing.
            if (changeTo <= changeFrom) {
                share = along < changeFrom ? 0.0f : 1.0f;
            } else {
                share = Ease.smoothstep(changeFrom, changeTo, along);
            }
            return Colours.blend(from, to, share);
        }
    }

    /**
     * How a beam's ends are shaped: a joined start that fades in from behind, and a joining end that
     * fades out into the next beam.
     */
    public record Ends(boolean joined, float back, float rise, float overFrom, float ramp, boolean joins, float before,
            float past, float rim, float inset) {
        public static final Ends HARD = new Ends(false, 0.0f, 0.0f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    /** Everything needed to draw one shot: a charging orb or a firing beam. */
    public record Shot(Matrix4f pose, @Nullable Matrix4f barrel, Matrix4f orb, boolean firing, float age, float charged,
            float over, float flow, float half, float neckWide, float neckTall, float taper, float shell, float ball,
            float near, float far, float open, boolean lands, long seed, float beat, float gather, float blast,
            float tail, float softness, float drain, float spot, Ends ends, Paint paint, float shown, float mouth,
            float slope, float slopeEnd) {

        /**
         * The width widens from the neck to the full half width over the taper, plus any slope
         * held after slopeEnd. It never goes below zero.
         */
        public float wideAt(float along) {
            return Math.max(0.0f,
                    (float) LaserBeam.widen(neckWide, half, along, taper) + slope * Math.min(along, slopeEnd));
        }

        public float tallAt(float along) {
            return Math.max(0.0f,
                    (float) LaserBeam.widen(neckTall, half, along, taper) + slope * Math.min(along, slopeEnd));
        }

        /**
         * A joined start is never softened.
         */
        float soft(float along) {
            return ends.joined() ? 1.0f : (float) LaserBeam.soft(along, tail, softness);
        }

        public boolean tapers() {
            // A beam tapers only when its full half width exceeds the narrower side of its neck. A
            // neck of Float.MAX_VALUE never tapers.
            return half > Math.min(neckWide, neckTall);
        }

        public boolean shows() {
            // A shot shows only while firing, with at least 0.01 of beam past the tail, a
            // non-empty drawn span and a visible width.
            return firing && near - far - tail > 0.01f && end() - start() > 0.01f && half > 0.01f;
        }

        public float glow() {
            return tallAt(0.0f) * shell;
        }

        public float start() {
            // A joined start begins ends.back() before the tail, so it can fade in from behind.
            return ends.joined() ? tail - ends.back() : tail;
        }

        public float end() {
            return near - far + ends.past();
        }

        public float length() {
            return near - far;
        }

        float lit() {
            // Joined beams are always fully lit; others brighten as they open.
            return ends.joined() ? 1.0f : open;
        }

        float showing(float along) {
            float showing = ends.joined() ? BeamRenderer.startFade(along, tail, ends.back(), ends.rise()) : 1.0f;
            return ends.joins() ? showing * BeamRenderer.endFade(along, near - far, ends.before(), ends.past())
                    : showing;
        }

        float rimShown(float along) {
            float showing = ends.joined() ? BeamRenderer.startFade(along, tail, RIM_JOIN * ends.back(), ends.rise()) : 1.0f;
            return ends.joins()
                    ? showing * BeamRenderer.endFade(along, near - far + RIM_JOIN * ends.past() - ends.inset(), ends.rim(), 0.0f)
                    : showing;
        }

        float overAt(float along) {
            return ends.joined() ? BeamRenderer.overAt(along, ends.overFrom(), over, ends.ramp()) : over;
        }

        float texture(float along, float share) {
            // Texture v counts beam widths, so the texture keeps its shape as the beam lengthens.
            // With along 4, half 0.5 and share 1, v is 4.
            return along / (2.0f * (ends.joined() ? wideAt(along) : half) * share);
        }

        float stretch(float from, float to, float share) {
            // Joined beams use the piece's mean width, so v stays even across a taper. Others use
            // the fixed full width.
            return ends.joined() ? (to - from) / (share * (wideAt(from) + wideAt(to)))
                    : (to - from) / (2.0f * half * share);
        }

        boolean dark() {
            return paint.from().dark();
        }

        @Nullable
        public Matrix4f barrel() {
            return barrel;
        }
    }

    /** A flare drawn at a point rather than out of a barrel. */
    public record Flare(Matrix4f orb, float size, float over, float age, long seed, Colours colours, boolean melts) {
    }

    /**
     * A frame's shots and flares: the near ones drawn with the fog as it is, the far ones with the
     * fog's start pushed out.
     */
    public record Frame(List<Shot> near, List<Shot> far, List<Flare> nearFlares, List<Flare> farFlares) {
    }

    /**
     * Gathers the rifle's, the shoulder shots' and the rings' beams and draws them.
     */
    public static void render(Camera camera, float partialTick) {
        Frame frame = LaserRifleRenderer.gather(camera, partialTick);
        ShoulderShots.gather(frame, camera, partialTick);

        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            frame.near().addAll(RingBeams.shots(level, camera.getPosition(), partialTick));
            frame.nearFlares().addAll(RingBeams.flares(level, camera.getPosition(), partialTick));
        }

        // The camera's axes, which every billboard faces along.
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();

        draw(frame.near(), frame.nearFlares(), left, up);
        ShoulderShots.charging(camera, partialTick, left, up);
        // Fog state is only touched when there is something far to draw.
        if (frame.far().isEmpty() && frame.farFlares().isEmpty()) {
            return;
        }

        // Far shots skip ordinary distance fog; fluid fog and fog nearer than the render distance still apply.
        float fogStart = RenderSystem.getShaderFogStart();
        if (camera.getFluidInCamera() == FogType.NONE
                && RenderSystem.getShaderFogEnd() >= Minecraft.getInstance().gameRenderer.getRenderDistance()) {
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        }

        // Restoring in finally keeps the global fog start from staying pushed out if drawing
        // throws.
        try {
            draw(frame.far(), frame.farFlares(), left, up);
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
        }
    }

    /**
     * The shot to draw for a fired beam, or null when it is empty or out of view.
     */
    @Nullable
    public static Shot shot(Beam beam, Vec3 eye) {
        Vec3 way = beam.to().subtract(beam.from());
        double length = way.length();
        // The negated test also rejects NaN lengths, widths and shown values.
        if (!(length > 1.0e-4 && beam.halfWidth() > 0.0 && beam.shown() > 0.0f)) {
            return null;
        }
        Vec3 aim = way.scale(1.0 / length);

        // Distances are compared squared to avoid a square root.
        if (LaserBeam.nearest(beam.from(), aim, length, eye).distanceToSqr(eye) > VIEW_DISTANCE * VIEW_DISTANCE) {
            return null;
        }

        float over = Mth.clamp(beam.strength(), 0.0f, 1.0f);
        // A beam with no opening time is drawn fully open.
        boolean swells = beam.opens() > 0.0f;
        // With no opening time, shaped is 12, which equals OPEN_TICKS + PUNCH_TICKS, so the beam
        // is fully open and past its swell. Otherwise a beam reaches OPEN_TICKS at age == opens;
        // with opens 8 and age 4, shaped is 2.
        float shaped = swells ? beam.age() * OPEN_TICKS / beam.opens() : 12.0f;

        float open = opened(shaped);
        float half = drawnHalf(beam.halfWidth(), shaped, beam.age(), over, swells);
        float shell = shell(over);
        boolean tapers = beam.neck() < beam.halfWidth();
        // With no taper the neck is Float.MAX_VALUE, so tapers() stays false and the mouth below
        // uses the half width.
        float neck = tapers ? (float) Math.max(0.0, beam.neck()) : Float.MAX_VALUE;
        float taper = tapers ? (float) LaserBeam.taper(Math.max(0.0, beam.neck()), beam.halfWidth()) : 0.0f;
        // The muzzle glow is at least MOUTH_LEAST (0.25) wide, however thin the beam.
        float mouth = Math.max(MOUTH_LEAST, Math.min(neck, half) * shell);

        Matrix4f pose = pose(beam.from(), aim, eye);
        // A fired beam's orb sits at the beam's pose, though with a ball of 0 it is not drawn.
        Matrix4f orb = pose;
        return new Shot(
                pose,
                /* barrel */ null,
                orb,
                /* firing */ true,
                beam.age(),
                /* charged */ 1.0f + 3.0f * over,
                over,
                ((beam.age() * FLOW_PER_TICK) % 1.0f),
                half,
                neck,
                neck,
                taper,
                shell,
                /* ball */ 0.0f,
                /* near */ -1.0f,
                /* far */ -1.0f - (float) length * open,
                /* open */ open,
                beam.lands(),
                mix(beam.id()),
                /* beat */ 0.0f,
                /* gather */ 0.0f,
                /* blast */ (float) Math.max(SPOT_LEAST, 2.0 * beam.halfWidth()),
                /* tail */ Math.max(0.0f, beam.tail()),
                /* softness */ (float) LaserBeam.tailLength(beam.halfWidth()),
                /* drain */ Mth.clamp(beam.drain(), 0.0f, 1.0f),
                /* spot */ Mth.clamp(beam.spot(), 0.0f, 1.0f),
                Ends.HARD,
                Paint.of(beam.colours(), false),
                /* shown */ Mth.clamp(beam.shown(), 0.0f, 1.0f),
                /* mouth */ mouth,
                /* slope */ 0.0f,
                /* slopeEnd */ 0.0f
        );
    }

    /**
     * A flare at a point in the world.
     */
    public static Flare flare(Vec3 at, Vec3 eye, float size, float strength, float age, long seed, Colours colours) {
        return flare(at, eye, size, strength, age, seed, colours, false);
    }

    /** A flare at a point in the world; {@code melts} gives it the molten heart rather than the colours' own. */
    public static Flare flare(Vec3 at, Vec3 eye, float size, float strength, float age, long seed, Colours colours,
                              boolean melts) {
        float spin = 1.0f + 1.5f * strength;
        Matrix4f orb = new Matrix4f()
                // Relative to the eye, as the rest of the frame is.
                .translate((float) (at.x - eye.x), (float) (at.y - eye.y), (float) (at.z - eye.z))
                .rotateY(age * 0.21f * spin)
                .rotateX(age * 0.13f * spin)
                .rotateZ(0.6f);
        return new Flare(orb, size, strength, age, seed, colours, melts);
    }

    /**
     * Puts a beam's point lights into {@code into}: up to {@code most} along the part of the beam near
     * the eye, and one at the landing spot if it lands. Returns how many were put.
     */
    public static int lights(
            Map<UUID, List<PointLights.Light>> into,
            long key,
            long beamIndex,
            long spotIndex,
            Vec3 from,
            Vec3 aim,
            double reach,
            double tail,
            boolean lands,
            int level,
            int spotLevel,
            int most,
            Vec3 eye
    ) {
        int given = 0;

        LaserBeam.Span seen = LaserBeam.within(from, aim, reach - 1.0, eye, LIGHTS_SEEN);
        // The first light is the first multiple of LIGHT_STEP (counted from LIGHT_FIRST) at or
        // past both the visible start and the tail. A visible start of 10 gives step ceil((10 − 2)
        // / 3) = 3, a light 11 blocks out.
        int step = (int) Math.max(0.0, Math.ceil((Math.max(seen.start(), tail) - LIGHT_FIRST) / LIGHT_STEP));
        while (LIGHT_FIRST + step * LIGHT_STEP <= seen.end() && given < most) {
            double along = LIGHT_FIRST + step * LIGHT_STEP;
            // Lights stop short of the last block before the landing point.
            if (along >= reach - 1.0) {
                break;
            }
            // The index grows with the step, not the count, so a light at a given distance keeps
            // its UUID as the visible window slides along the beam.
            light(into, key, beamIndex + step, from.add(aim.scale(along)), level);
            step++;
            given++;
        }

        // The landing light is added even when most lights along the beam are already used, so the
        // total can be most + 1.
        if (lands) {
            light(into, key, spotIndex, from.add(aim.scale(reach - 0.5)), spotLevel);
            given++;
        }
        return given;
    }

    /** Puts one light at a point. */
    public static void light(
            Map<UUID, List<PointLights.Light>> into,
            long key,
            long index,
            Vec3 at,
            int level
    ) {
        // put replaces any list already held under the same key and index.
        into.put(new UUID(key, index), List.of(new PointLights.Light(at.x, at.y, at.z, level)));
    }

    /**
     * Draws one thin streak between two points: a wide one in the body colour when {@code ink},
     * otherwise a thin one in the hot colour.
     */
    public static void thread(
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            float width,
            Colours colours,
            float alpha,
            boolean ink
    ) {
        thread(consumer, a, b, width, colours.body(), colours.hot(), alpha, ink);
    }

    private static void thread(
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            float width,
            int inkColour,
            int hotColour,
            float alpha,
            boolean ink
    ) {
        if (ink) {
            Fx.line(consumer, a, b, width * 1.8f, Fx.Sprite.STREAK, inkColour, 0.9f * alpha);
        } else {
            Fx.line(consumer, a, b, width * 0.7f, Fx.Sprite.STREAK, hotColour, 0.5f * alpha);
        }
    }

    /**
     * Draws the given shots and flares, pass by pass: the bore glow, the beam bodies, the hot hearts,
     * the shells and orbs, the overcharge cages, the rays and dark glows, then the bright glows.
     */
    public static void draw(List<Shot> shots, List<Flare> flares, Vector3f left, Vector3f up) {
        // Nothing is fetched or flushed for an empty frame.
        if (shots.isEmpty() && flares.isEmpty()) {
            return;
        }

        MultiBufferSource.BufferSource buffers = Buffers.SOURCE;
        // The glowing bore inside the barrel, and while charging the band running up it.
        VertexConsumer glow = buffers.getBuffer(GLRenderTypes.hardlight(false));
        for (Shot shot : shots) {
            // There is no bore glow without a barrel, once fully drained, or for dark shots.
            if (shot.barrel() == null || shot.drain() >= 1.0f || shot.dark()) {
                continue;
            }
            Colours colours = shot.paint().from();
            float filled = Math.min(1.0f, shot.charged());
            // A charging bore brightens from 0.25 to 1 as it fills. A firing one is always at 1.
            float lit = shot.firing() ? 1.0f : 0.25f + 0.75f * filled;

            Cuboid.hardlight(
                    glow,
                    shot.barrel(),
                    BORE_LOW, BORE_LOW, BORE_FRONT,
                    BORE_HIGH, BORE_HIGH, Mth.lerp(shot.drain(), BORE_BACK, BORE_FRONT),
                    Spectrum.Palette.argb(colours.heated(colours.body(), 0.4f * shot.over()), BORE_GLOW * lit * shot.shown())
            );
            if (shot.firing()) {
                continue;
            }

            // The band's phase wraps every 1 / speed ticks and runs from back to front. Its speed
            // grows from 0.03 to 0.18 per tick; a full charge with no overcharge takes 12.5 ticks
            // a lap.
            float front = Mth.lerp(shot.age() * (0.03f + 0.05f * filled + 0.10f * shot.over()) % 1.0f,
                    BORE_BACK - BAND, BORE_FRONT + BAND);
            Cuboid.hardlight(
                    glow,
                    shot.barrel(),
                    BORE_LOW, BORE_LOW, front - BAND,
                    BORE_HIGH, BORE_HIGH, front + BAND,
                    Spectrum.Palette.argb(colours.core(), (0.60f + 0.35f * filled) * shot.shown())
            );
        }

        // Ending each batch draws it now, so the passes land in the order listed above and later
        // ones blend over earlier ones.
        buffers.endBatch(GLRenderTypes.hardlight(false));

        // Beam bodies and cores, the charge filling the barrel, and the orb.
        VertexConsumer trunk = buffers.getBuffer(GLRenderTypes.beam(true));
        for (Shot shot : shots) {
            Colours colours = shot.paint().from();

            float charged = shot.firing() ? 1.0f : Math.min(1.0f, shot.charged());
            if (shot.firing()) {
                if (shot.barrel() != null && shot.drain() < 1.0f) {
                    float back = drained(shot);
                    // The drained length is subtracted in widths, so the barrel texture stays put
                    // as the back end moves forward instead of sliding with it. At drain 0 the
                    // shift is zero.
                    float flowed = shot.flow() - (BARREL_BACK - back) / (2.0f * BARREL_WIDE);
                    slab(
                            trunk,
                            shot.barrel(),
                            BARREL_WIDE, BARREL_TALL,
                            back, MUZZLE,
                            flowed,
                            SLAB_ALPHA * shot.shown(), 0.10f * shot.over(), colours
                    );

                    // 0.2835 is twice the hot slab's 0.14175 half width. The flow is doubled like
                    // the core layer's.
                    float hotFlowed = shot.flow() * 2.0f - (BARREL_BACK - back) / 0.2835f;
                    slab(
                            trunk,
                            shot.barrel(),
                            0.14175f, 0.084f,
                            back, MUZZLE,
                            hotFlowed,
                            Math.min(1.0f, 0.55f + 0.4f * shot.over()) * shot.shown(), 0.6f, colours
                    );
                }
                if (shot.shows()) {
                    beamLayer(trunk, shot, Layer.BODY);
                    beamLayer(trunk, shot, Layer.CORE);
                }
            } else if (shot.barrel() != null) {
                // The charge fills the barrel from the back towards the muzzle.
                float filled = Mth.lerp(charged, BARREL_BACK, MUZZLE);
                // The charge slab is skipped until it reaches 0.01 in from the back, about 0.4%
                // charged, which avoids a sliver at the barrel's back.
                if (filled < 1.615f) {
                    slab(
                            trunk,
                            shot.barrel(),
                            BARREL_WIDE, BARREL_TALL,
                            BARREL_BACK, filled,
                            shot.flow() * (1.0f + shot.over()),
                            Mth.lerp(charged, BARREL_DIM, SLAB_ALPHA) * (0.80f + 0.20f * shot.beat()) * shot.shown(),
                            0.2f * shot.over(),
                            colours
                    );
                }
            }

            if (shot.ball() > 0.005f) {
                slab(
                        trunk,
                        new Matrix4f(shot.orb()).translate(-CENTRE, -CENTRE, 0.0f),
                        shot.ball(), shot.ball(),
                        -shot.ball(), shot.flow(),
                        Mth.lerp(charged, 0.55f, 0.85f) * shot.shown(),
                        0.2f * shot.over(),
                        colours
                );
            }
        }

        buffers.endBatch(GLRenderTypes.beam(true));

        // The hot heart of overcharged firing beams.
        VertexConsumer seam = buffers.getBuffer(GLRenderTypes.beam(false));
        for (Shot shot : shots) {
            // The hot heart is drawn only on firing, overcharged, bright shots.
            if (!shot.firing() || shot.over() <= 0.0f || shot.dark()) {
                continue;
            }
            if (shot.barrel() != null && shot.drain() < 1.0f) {
                float back = drained(shot);
                // This matches Layer.HOT's share, so the barrel's heart lines up with the beam's.
                float share = 0.18f + 0.10f * shot.over();
                float flowed = shot.flow() * 3.0f - (BARREL_BACK - back) / (2.0f * BARREL_WIDE * share);
                slab(
                        seam,
                        shot.barrel(),
                        BARREL_WIDE * share, BARREL_TALL * share,
                        back, MUZZLE,
                        flowed,
                        0.6f * shot.over() * shot.shown(), 1.0f, shot.paint().from()
                );
            }
            if (!shot.shows()) {
                continue;
            }
            beamLayer(seam, shot, Layer.HOT);
        }

        buffers.endBatch(GLRenderTypes.beam(false));

        // The shells of bright beams, and the orb's outer box and core.
        VertexConsumer shell = buffers.getBuffer(GLRenderTypes.hardlight(false));
        for (Shot shot : shots) {
            if (shot.shows() && !shot.dark()) {
                beamShell(shell, shot);
            }

            if (shot.ball() <= 0.005f) {
                continue;
            }
            Colours colours = shot.paint().from();
            float filled = shot.firing() ? 1.0f : Math.min(1.0f, shot.charged());
            // The orb's bright core grows from 20% to 62% of the orb as it fills, and by a further
            // quarter at full overcharge.
            float core = shot.ball() * Mth.lerp(filled, ORB_HEART, ORB_CORE) * (1.0f + 0.25f * shot.over());
            Cuboid.hardlight(
                    shell,
                    shot.orb(),
                    -shot.ball(), -shot.ball(), -shot.ball(), shot.ball(), shot.ball(), shot.ball(),
                    Spectrum.Palette.argb(colours.heated(colours.body(), 0.5f * shot.over()), 0.35f * shot.shown())
            );
            Cuboid.hardlight(
                    shell,
                    shot.orb(),
                    -core, -core, -core, core, core, core,
                    Spectrum.Palette.argb(colours.heated(colours.core(), shot.over()), Math.min(1.0f, 0.30f + 0.65f * filled + 0.3f * shot.gather()) * shot.shown())
            );
        }

        buffers.endBatch(GLRenderTypes.hardlight(false));

        // The shells of dark beams, and the jittering cage around an overcharged orb.
        VertexConsumer cage = buffers.getBuffer(GLRenderTypes.hardlight(true));
        for (Shot shot : shots) {
            if (shot.shows() && shot.dark()) {
                beamShell(cage, shot);
            }

            // The cage is drawn only around charging orbs with some overcharge and a visible ball.
            if (shot.firing() || shot.over() <= 0.0f || shot.ball() <= 0.005f) {
                continue;
            }
            // (long) truncates the age, so the draw changes once per tick and holds steady between
            // frames of the same tick. The multiplier spreads consecutive ticks apart before
            // scrambling.
            long decide = mix(shot.seed() + (long) shot.age() * -7046029254386353131L);
            // Past 0.6 overcharge the cage flickers out on some ticks.
            if (shot.over() > 0.60f && ((decide >>> 24) & 7L) == 0L) {
                continue;
            }
            float turn = 1.0f + 2.5f * shot.over();
            float one = shot.ball() * (1.25f + 0.25f * Mth.sin(shot.age() * 1.30f));
            Matrix4f around = new Matrix4f(shot.pose())
                    .translate(0.5f, 0.5f, -1.0f - ahead(shot.over()))
                    .rotateY(-shot.age() * 0.33f * turn)
                    .rotateZ(-shot.age() * 0.19f * turn)
                    .rotateX(0.4f);
            // Each axis reads its own byte of the draw (bits 0, 8 and 16), so the three sizes
            // jitter independently.
            float x = one * kick(decide, 0, shot.over());
            float y = one * kick(decide, 8, shot.over());
            float z = one * kick(decide, 16, shot.over());
            Cuboid.hardlight(
                    cage,
                    around,
                    -x, -y, -z, x, y, z,
                    Spectrum.Palette.argb(shot.paint().from().body(), (0.45f + 0.35f * shot.over()) * shot.shown())
            );
        }

        buffers.endBatch(GLRenderTypes.hardlight(true));

        VertexConsumer threads = buffers.getBuffer(GLRenderTypes.fx(true));
        for (Shot shot : shots) {
            if (shot.firing()) {
                continue;
            }
            // The orb's origin in eye-relative space. Its length is the distance from the eye.
            Vector3f at = shot.orb().transformPosition(new Vector3f());
            rays(threads, shot, new Vec3(at.x(), at.y(), at.z()), at.length(), true);
        }
        for (Flare flare : flares) {
            Vector3f at = flare.orb().transformPosition(new Vector3f());
            rays(threads, rays(flare), new Vec3(at.x(), at.y(), at.z()), at.length(), true);
        }
        // Dark shots and flares draw their glows in this pass too.
        for (Shot shot : shots) {
            if (shot.dark()) {
                glows(threads, shot, left, up);
            }
        }
        for (Flare flare : flares) {
            if (flare.colours().dark()) {
                flareGlows(threads, flare, left, up);
            }
        }

        buffers.endBatch(GLRenderTypes.fx(true));

        VertexConsumer glows = buffers.getBuffer(GLRenderTypes.fx(false));
        for (Shot shot : shots) {
            if (!shot.dark()) {
                glows(glows, shot, left, up);
            }
        }
        for (Flare flare : flares) {
            if (!flare.colours().dark()) {
                flareGlows(glows, flare, left, up);
            }
        }

        buffers.endBatch(GLRenderTypes.fx(false));
    }

    /** The glow billboards of one shot: barrel, orb, muzzle, haze along the beam and the landing spot. */
    private static void glows(VertexConsumer glows, Shot shot, Vector3f left, Vector3f up) {
        Colours start = shot.paint().from();
        boolean dark = start.dark();
        VertexConsumer fx = glows;
        // Dark shots glow in one fixed colour whatever their palette.
        int colour = dark ? 0x0A0812 : start.heated(start.body(), 0.50f * shot.over());
        int core = dark ? 0x0A0812 : start.heated(start.core(), shot.over());

        // The muzzle and barrel glows fade out as the shot drains.
        float mouth = 1.0f - shot.drain();
        float shown = shot.shown();

        // The overcharged barrel glows along its length.
        if (shot.over() > 0.0f && shot.barrel() != null && mouth > 0.0f) {
            // Three glows sit along the barrel at z −0.5, 0.5 and 1.5, each pulsing with its own
            // phase.
            for (int cell = 0; cell < RAYS; cell++) {
                Vector3f body = shot.barrel().transformPosition(new Vector3f(0.5f, 0.5f, -0.5f + cell));
                Fx.billboard(fx, body.x(), body.y(), body.z(), left, up, (1.10f + 0.30f * shot.over()), 0.0f, Fx.Sprite.GLOW, colour, 0.16f * shot.over() * mouth * (0.85f + 0.15f * Mth.sin(shot.age() * 0.9f + cell)) * shown);
            }
        }

        if (!shot.firing()) {
            Vector3f at = shot.orb().transformPosition(new Vector3f());
            float filled = Math.min(1.0f, shot.charged());

            // Grown with distance so the orb stays visible from afar.
            float away = at.length();
            // The glow is capped at HALO_MOST, then scaled by distance: 0.85 within about 7
            // blocks, up to 2.5 at 20 blocks or more.
            float wide = Math.min(shot.ball() * (2.2f + 1.2f * shot.over()), HALO_MOST) * Mth.clamp(away / 8.0f, 0.85f, 2.5f)
                    * (1.0f + 0.25f * shot.beat());

            float bright = Math.min(1.0f, 0.20f + 0.35f * filled + 0.25f * shot.over() + 0.20f * shot.beat() + 0.3f * shot.gather());
            Fx.billboard(fx, at.x(), at.y(), at.z(), left, up, wide, 0.0f, Fx.Sprite.GLOW, colour, bright * 0.50f * shown);
            // The second copy is turned 45° so the two form a star.
            Fx.billboard(fx, at.x(), at.y(), at.z(), left, up, wide, Mth.HALF_PI / 2, Fx.Sprite.GLOW, colour, bright * 0.50f * shown);

            Fx.billboard(fx, at.x(), at.y(), at.z(), left, up, shot.ball() * 0.9f, 0.0f, Fx.Sprite.GLOW, core, Math.min(1.0f, 0.15f + 0.45f * filled + 0.3f * shot.over() + 0.3f * shot.gather()) * shown);

            // Dark orbs draw their ink rays only in the earlier pass.
            if (!dark){
                rays(glows, shot, new Vec3(at.x(), at.y(), at.z()), away, false);
            }

            return;
        }

        // A joined beam continues another, so it has no muzzle of its own.
        if (mouth > 0.0f && shot.ends().joined() == false) {
            Vector3f at = shot.pose().transformPosition(new Vector3f(0.5f, 0.5f, -1.0f));
            float muzzleGlow = shot.mouth();
            float bright = 0.45f + 0.30f * shot.over();
            Fx.billboard(fx, at.x(), at.y(), at.z(), left, up, muzzleGlow, 0.0f, Fx.Sprite.GLOW, colour, bright * mouth * shown);
            Fx.billboard(fx, at.x(), at.y(), at.z(), left, up, muzzleGlow * MUZZLE_CORE, 0.0f, Fx.Sprite.GLOW, core, (bright + 0.25f) * mouth * shown);
        }

        if (shot.ball() > 0.005f) {
            Vector3f ball = shot.orb().transformPosition(new Vector3f());
            Fx.billboard(fx, ball.x(), ball.y(), ball.z(), left, up, shot.ball() * 0.9f, 0.0f, Fx.Sprite.GLOW, core, Math.min(1.0f, 0.60f + 0.30f * shot.over()) * shown);
        }

        // Haze billboards along the beam, only within reach of the eye.
        boolean changes = shot.paint().changes();
        float haze = (0.10f + 0.08f * shot.over()) * shot.lit() * shown;

        // The eye in beam space, where the axis runs through x = y = 0.5 and along −z.
        Vector3f eye = new Matrix4f(shot.pose()).invert().transformPosition(new Vector3f());
        float aside = (eye.x - CENTRE) * (eye.x - CENTRE) + (eye.y - CENTRE) * (eye.y - CENTRE);
        // The part of the axis within HALO_SEEN of the eye is ±spread around the eye's foot on the
        // axis. If the eye is further from the axis than that, there is no haze.
        float room = HALO_SEEN * HALO_SEEN - aside;
        if (room > 0.0f) {
            float spread = Mth.sqrt(room);
            float down = -1.0f - eye.z;

            // Steps cover only that window, past the tail and never the muzzle itself. With the
            // eye on the axis at the muzzle, steps 1 to 102 are drawn.
            int step = Math.max(Math.max(1, Mth.ceil(shot.tail() / HALO_STEP)), Mth.ceil((down - spread) / HALO_STEP));
            int last = Mth.floor((down + spread) / HALO_STEP);
            for (; step <= last; step++) {
                float along = -1.0f - step * HALO_STEP;
                // out is the distance from the muzzle: step × HALO_STEP.
                float out = shot.near() - along;
                // Haze stops half a block short of the far end.
                if (along <= shot.far() + CENTRE) {
                    break;
                }
                if (out <= shot.tail()) {
                    continue;
                }

                Vector3f on = shot.pose().transformPosition(new Vector3f(0.5f, 0.5f, along));
                // The haze is never wider than the distance past the tail, so it does not spill
                // back behind it.
                float wide = Math.min(Math.min(shot.wideAt(out) * HALO_WIDER, HALO_MOST_WIDE), out - shot.tail());
                int at = changes && !dark ? glowColour(shot.paint().at(out), shot.over()) : colour;
                Fx.billboard(fx, on.x(), on.y(), on.z(), left, up, wide, 0.0f, Fx.Sprite.GLOW, at, haze);
            }
        }

        // The landing spot takes the colours at the beam's far end.
        if (shot.lands() && !(shot.spot() <= 0.0f)) {
            // Without a change, the end colours are the start colours.
            Colours last = changes ? shot.paint().at(shot.length()) : start;
            int bloomColour = dark ? 0x0A0812 : changes ? glowColour(last, shot.over()) : colour;
            Vector3f end = shot.pose().transformPosition(new Vector3f(0.5f, 0.5f, shot.far()));
            // The flat spot waits until the beam has fully opened and reached the surface.
            if (shot.open() >= 1.0f) {
                // A spot lying flat facing back along the beam, lifted a little off the surface.
                Vector3f back = shot.pose().transformDirection(new Vector3f(0.0f, 0.0f, 1.0f)).normalize();
                Vector3f face = new Vector3f(back).mul(FACE_LIFT).add(end);

                // It heats up over the shot's age.
                float heat = Mth.clamp(shot.age() / HEAT_TICKS, 0.0f, 1.0f);
                float spot = shot.blast() * (0.45f + 0.35f * heat);
                // A melting spot runs from the melt colour to the molten one; otherwise from the
                // end colours' body to core.
                int burn = dark ? 0x0A0812 : shot.paint().melts() ? Spectrum.Palette.mix(MELT_COLOUR, MOLTEN_COLOUR, heat * (0.40f + 0.60f * shot.over())) : Spectrum.Palette.mix(last.body(), last.core(), heat * (0.4f + 0.6f * shot.over()));
                int heart = dark ? 0x0A0812 : shot.paint().melts() ? WHITE_HOT : last.hot();
                Fx.planar(fx, face.x(), face.y(), face.z(), back, spot, Fx.Sprite.GLOW, burn, (0.50f + 0.35f * heat) * shot.spot() * shown);
                Fx.planar(fx, face.x(), face.y(), face.z(), back, spot * 0.4f, Fx.Sprite.GLOW, heart, (0.45f + 0.40f * heat) * shot.spot() * shown);
            }

            // The bloom is twice the end width, capped at 4.5, grown by up to a quarter with
            // overcharge and pulsing by 8%.
            float landed = Math.min(shot.wideAt(shot.near() - shot.far()) * FAR_GLOW, FAR_GLOW_MOST) * (1.0f + FAR_GLOW_HOTTER * shot.over()) * (1.0f + 0.08f * Mth.sin(shot.age() * 1.7f));
            float seen = end.length();

            // Pulled towards the eye and shrunk so the bloom is not cut by the struck surface.
            float keep = 1.0f - Math.min(landed, seen * 0.5f) / Math.max(seen, 0.001f);
            Vector3f bloom = new Vector3f(end).mul(keep);
            Fx.billboard(fx, bloom.x(), bloom.y(), bloom.z(), left, up, landed * keep, 0.0f, Fx.Sprite.GLOW, bloomColour, (0.45f + 0.20f * shot.over()) * shot.spot() * shown);

            Fx.billboard(fx, bloom.x(), bloom.y(), bloom.z(), left, up, landed * keep * 0.5f, 0.0f, Fx.Sprite.GLOW, (dark ? 0x0A0812 : last.hot()), 0.75f * shot.spot() * shown);
        }
    }

    /** The glow colour of a set of colours at this overcharge. */
    private static int glowColour(Colours colours, float over) {
        return colours.heated(colours.body(), 0.50f * over);
    }

    /**
     * A flare's glows: two crossed billboards, a heart, and its rays unless it is dark.
     */
    private static void flareGlows(VertexConsumer glows, Flare flare, Vector3f left, Vector3f up) {
        Vector3f at = flare.orb().transformPosition(new Vector3f());
        float away = at.length();
        // The flare grows with distance from 0.85 up to FLARE_FAR (1.5) times.
        float far = Mth.clamp(away / 8.0f, 0.85f, FLARE_FAR);
        float beat = 0.85f + 0.15f * Mth.sin(flare.age() * 1.1f);

        float wide = Math.min(flare.size() * FLARE_GLOW, GLOW_MOST) * far * beat;
        float keep = toward(wide, away);
        Colours colours = flare.colours();
        boolean dark = colours.dark();
        int colour = dark ? 0x0A0812 : colours.heated(colours.body(), 0.50f * flare.over());
        int heart = dark ? 0x0A0812 : flare.melts() ? WHITE_HOT : colours.hot();

        Fx.billboard(glows, at.x() * keep, at.y() * keep, at.z() * keep, left, up, wide * keep, 0.0f, Fx.Sprite.GLOW, colour, 0.85f * 0.50f);
        Fx.billboard(glows, at.x() * keep, at.y() * keep, at.z() * keep, left, up, wide * keep, Mth.HALF_PI / 2, Fx.Sprite.GLOW, colour, 0.85f * 0.50f);
        Fx.billboard(glows, at.x() * keep, at.y() * keep, at.z() * keep, left, up, flare.size() * 1.3f * keep, 0.0f, Fx.Sprite.GLOW, heart, 1.0f);

        if (dark) {
            return;
        }

        rays(glows, rays(flare), new Vec3(at.x(), at.y(),at.z()), away, false);
    }

    /** How far towards the eye to pull a billboard of this size so it is not cut by what is behind it. */
    private static float toward(float size, float away) {
        // For example, a size 2 at 10 blocks gives 0.8. Sizes larger than half the distance still
        // only pull halfway.
        return 1.0f - Math.min(size, away / 2.0f) / Math.max(away, 0.001f);
    }

    /**
     * A charging shot standing in for a flare, so its rays can be drawn the same way.
     */
    private static Shot rays(Flare flare) {
        // The orb serves as the pose, so ray directions turn with the flare. A charge of 1 gives
        // the full-charge ray count, and gather 0 keeps rays at full length.
        return new Shot(
                flare.orb(), null, flare.orb(),
                /* firing */ false, flare.age(),
                1.0f, flare.over(),
                /* flow */ 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f,
                SHELL_WIDER, flare.size(),
                -1.0f, -1.0f, 1.0f, false,
                flare.seed(),
                0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f,
                Ends.HARD,
                Paint.of(flare.colours(), flare.melts()),
                /* shown */ 1.0f,
                0.0f, 0.0f, 0.0f
        );
    }

    /** How far ahead of the muzzle the orb sits at this overcharge. */
    private static float ahead(float over) {
        // From 0.5 ahead with no overcharge to 0.95 at full.
        return ORB_AHEAD + ORB_FURTHER * over;
    }

    /** One axis's scale for the cage, jittered by the overcharge. */
    private static float kick(long decide, int leg, float over) {
        // At full overcharge an axis scales between 0.86 and 1.14. With no overcharge it stays at
        // 1.
        return 1.0f + 0.14f * over * jitter(decide, leg);
    }

    /**
     * Eight bits of the value from this shift, mapped to -1..1.
     */
    private static float jitter(long decide, int shift) {
        // The byte 0 maps to -1 and 255 maps to 1. For example, 191 gives 191 / 127.5 - 1 ≈ 0.5.
        return ((decide >>> shift) & 0xFF) / 127.5f - 1.0f;
    }

    /**
     * A rifle shot with no tail, drain or neck, its width taken from the power.
     */
    public static Shot build(
            Matrix4f pose,
            @Nullable Matrix4f barrel,
            boolean firing,
            float age,
            float charged,
            float power,
            double reach,
            boolean lands,
            long seed,
            double blast,
            int chargeTicks,
            boolean swells,
            LaserRifleRenderer.Join join,
            Colours colours,
            boolean melts
    ) {
        return build(
                pose,
                barrel,
                firing,
                age,
                charged,
                power,
                reach,
                lands,
                seed,
                blast,
                chargeTicks,
                /* shaped */ age,
                /* tail */ 0.0f,
                /* drain */ 0.0f,
                /* spot */ 1.0f,
                LaserBeam.halfWidth(power),
                /* neck */ 0.0,
                /* hottest */ 0.0f,
                swells,
                join,
                colours,
                melts
        );
    }

    /**
     * A charging orb when not {@code firing}, otherwise a firing beam shaped by its clocks, its neck
     * and how it joins the next beam.
     */
    public static Shot build(
            Matrix4f pose,
            @Nullable Matrix4f barrel,
            boolean firing,
            float age,
            float charged,
            float power,
            double reach,
            boolean lands,
            long seed,
            double blast,
            int chargeTicks,
            float shaped,
            float tail,
            float drain,
            float spot,
            double steady,
            double neck,
            float hottest,
            boolean swells,
            LaserRifleRenderer.Join join,
            Colours colours,
            boolean melts
    ) {
        float flow = (age * FLOW_PER_TICK) % 1.0f;
        // A firing shot's overcharge comes from its power, a charging one's from its charge.
        float over = LaserBeam.overcharge(firing ? power : charged);
        float spin = 1.0f + 2.5f * over;

        if (!firing) {
            // At least one tick, so the share below never divides by zero.
            float ticks = Math.max(1.0f, chargeTicks);
            float share = Mth.clamp(age / ticks, 0.0f, 1.0f);
            float filled = Math.min(1.0f, charged);

            // A pulse that quickens as the charge fills.
            float beat = (float) Math.pow(0.5f + 0.5f * Mth.sin(ticks * share * (0.15f + 0.77f * share)), 4.0);

            // The orb tightens over the last ticks before release.
            float gather = Ease.smoothstep(1.0f - GATHER_TICKS / ticks, 1.0f, share);
            // outBack overshoots slightly in the first 4 ticks, the beat swells it by up to 14%,
            // and the gather shrinks it by up to 30%.
            float half = Mth.lerp(filled, ORB_SMALL, ORB_FULL)
              * (1.0f + OVER_GROWTH * over)
              * Ease.outBack(Math.min(1.0f, age / 4.0f))
              * (1.0f + (0.06f + 0.08f * over) * beat)
              * (1.0f - TIGHTEN * gather);

            Matrix4f orb = new Matrix4f(pose)
                    .translate(0.5f, 0.5f, -1.0f - ahead(over))
                    .rotateY(age * 0.21f * spin)
                    .rotateX(age * 0.13f * spin)
                    .rotateZ(0.6f);

            // near and far are both −1, so a charging shot has no beam length and never shows.
            return new Shot(
                    pose, barrel, orb, /* firing */ false, age, charged, over, flow,
                    half, half, half, 0.0f, SHELL_WIDER, half, -1.0f, -1.0f, 1.0f, false,
                    seed, beat, gather, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, Ends.HARD,
                    Paint.of(colours, melts), 1.0f, half * SHELL_WIDER, 0.0f, 0.0f
            );
        }

        boolean square = neck > 0.0f;
        float open = opened(shaped);
        float half = square ? combinedHalf(steady, age, over) : drawnHalf(steady, shaped, age, over, swells);
        float shell = shell(over);

        // A beam with a neck starts at the neck's width; a plain one at a fixed muzzle size.
        double narrow = Math.min(neck, steady);
        float overFrom = square ? overFrom(narrow, over, hottest) : over;
        double start = square ? narrow * shell(overFrom) : 0.0;
        // Both are stored inside the shell, because the mouth below multiplies by the shell again.
        // A plain beam's muzzle is a fixed 0.3 by 0.1875 box.
        float neckWide = (float) (square ? start : 0.3) / shell;
        float neckTall = (float) (square ? start : 0.1875) / shell;

        float taper = (float) (square ? LaserBeam.taper(narrow, steady) : LaserBeam.taper(steady));
        float end = -1.0f - (float) reach * open;

        // A flash orb at the muzzle that collapses as a plain beam leaves.
        float ball = square || tail > 0.0f || drain > 0.0f ? 0.0f : ORB_FULL * (1.0f + OVER_GROWTH * over) * 0.7f * (1.0f - Ease.smoothstep(0.0f, COLLAPSE_TICKS, age));
        // Adding the charge time carries the turn on from where a full charge left the charging
        // orb.
        float turned = chargeTicks + age;
        Matrix4f orb = new Matrix4f(pose)
                .translate(0.5f, 0.5f, -1.0f - ahead(over))
                .rotateY(turned * 0.21f * spin)
                .rotateX(turned * 0.13f * spin)
                .rotateZ(0.6f);
        boolean joins = join.joins();
        float outer = (float) steady * shell;

        // A necked beam that joins nothing fades its far end in while it opens.
        float front = square && !joins ? MIN_FADE * outer * (1.0f - open) : 0.0f;
        float past = joins ? fadePast(outer, join.past(), join.inset()) : 0.0f;

        Ends ends = new Ends(square, square ? runBack(narrow) : 0.0f, square ? rise(narrow) : 0.0f, overFrom, square ? taper : 0.0f,
                joins || front > 0.0f,
                joins ? fadeBefore(outer, join.past(), join.inset()) : front,
                past,
                joins ? 0.5f * outer : front,
                joins ? join.inset() : 0.0f
        );

        // A beam that has not opened past the muzzle has zero length.
        float length = end > -1.0f ? 0.0f : -1.0f - end;

        // A beam joining one of another colour changes towards it before the join.
        Paint paint = joins && join.into() != null ? Paint.change(
                colours,
                join.into(),
                Math.max(square ? tail - ends.back() : tail, length - ends.before() - Math.max(CHANGE_LEAST, CHANGE_WIDTHS * outer)),
                length + past,
                melts
        ) : Paint.of(colours, melts);
        // The mouth glow is the shell width at the beam's start.
        float mouth = (float) LaserBeam.widen(neckTall, half, 0.0, taper) * shell;
        return new Shot(
                pose, barrel, orb, /* firing */ true, age, power, over, flow, half,
                neckWide, neckTall, taper, shell, ball, /* near */ -1.0f, end, open, lands, seed, 0.0f, 0.0f,
                (float) blast, tail, (float) LaserBeam.tailLength(steady), drain, spot,
                ends, paint, /* shown */ 1.0f, mouth, 0.0f, 0.0f
        );
    }

    /**
     * How far open a beam is, eased over {@link #OPEN_TICKS}.
     */
    static float opened(float shaped) {
        return Ease.outCubic(Mth.clamp(shaped / OPEN_TICKS, 0.0f, 1.0f));
    }

    /** The drawn half width of a live beam, with the opening and, when it swells, the swell after it. */
    public static float drawnHalf(double steady, float shaped, float age, float over, boolean swells) {
        // After opening, a swelling beam is 1.35 times as wide (1.7 at full overcharge). This
        // eases back to 1 between shaped 4 and 12.
        float crack = swells ? 1.0f + (0.35f + 0.35f * over) * (1.0f - Ease.smoothstep(OPEN_TICKS, OPEN_TICKS + PUNCH_TICKS, shaped)) : 1.0f;
        return combinedHalf(steady, age, over) * opened(shaped) * crack;
    }

    /** The steady half width with the overcharge shimmer. */
    public static float combinedHalf(double steady, float age, float over) {
        // Overcharge adds a shimmer of up to ±7%.
        return (float) steady * (1.0f + 0.07f * over * Mth.sin(age * 2.3f));
    }

    /** The shell's width over the body's at this overcharge. */
    public static float shell(float over) {
        // From 1.06 at no overcharge to 1.18 at full.
        return SHELL_WIDER + SHELL_HOTTER * over;
    }

    /** The outer half width of a beam of this width and power. */
    public static float outer(double halfWidth, float power) {
        return (float) halfWidth * shell(LaserBeam.overcharge(power));
    }

    /** How far before the join a joining beam starts to fade. */
    public static float fadeBefore(double outer, float past, float inset) {
        float before = (float) Math.max(0.0, 0.5 * outer - past);
        // At full dive, the fade starts the whole inset before the join.
        return Mth.lerp(dive(outer, inset), before, inset);
    }

    /** How far past the join a joining beam finishes fading. */
    public static float fadePast(double outer, float past, float inset) {
        // At full dive, the fade finishes 2 × outer − inset past the join. That is negative, so it
        // ends before the join, because the inset is then at least four outer widths.
        return Mth.lerp(dive(outer, inset), past, (float) (DIVE * outer) - inset);
    }

    /**
     * How deep the join sinks into the next beam, as 0 to 1 past twice the outer width.
     */
    private static float dive(double outer, float inset) {
        // 0 while the inset is within twice the outer width, rising to 1 at four times it. With
        // outer 0.5 and inset 1.5, dive is 0.5.
        return Mth.clamp((float) ((inset - DIVE * outer) / (DIVE * outer)), 0.0f, 1.0f);
    }

    /**
     * 1 before the fade, 0 past it, eased between.
     */
    public static float endFade(float along, float length, float before, float past) {
        // With length 10, before 1 and past 2, this is 1 up to 9, eased to 0 at 12.
        return 1.0f - smooth(length - before, length + past, along);
    }

    /** 0 before the rise, 1 after it, eased between. */
    public static float startFade(float along, float tail, float back, float rise) {
        return smooth(tail - back, tail + rise, along);
    }

    /**
     * How far behind its tail a joined beam starts fading in.
     */
    public static float runBack(double narrow) {
        return RUN_BACK * (float) narrow;
    }

    /**
     * How far past its tail a joined beam is fully in.
     */
    public static float rise(double narrow) {
        return RISE * (float) narrow;
    }

    /** The overcharge at a joined beam's start: its neck's or the hottest given, no more than its own. */
    public static float overFrom(double narrow, float over, float hottest) {
        // The start is at least as hot as the neck's own charge or the given hottest, but never
        // hotter than the beam itself.
        return Math.min(over, Math.max(LaserBeam.overcharge(LaserBeam.chargeOf(narrow)), LaserBeam.overcharge(hottest)));
    }

    /** The overcharge this far along, ramping from {@code from} up to {@code over}. */
    public static float overAt(float along, float from, float over, float ramp) {
        return from + (over - from) * smooth(0.0f, ramp, along);
    }

    /** The outer half width at a necked beam's start. */
    public static float startOuter(double narrow, float over) {
        return (float) narrow * shell(overFrom(narrow, over, 0.0f));
    }

    /** The outer half width of a necked beam this far along. */
    public static float combinedOuter(double neck, double halfWidth, float pull, double along) {
        float over = LaserBeam.overcharge(pull);
        float shell = shell(over);
        double narrow = Math.min(neck, halfWidth);
        return shell * (float) LaserBeam.widen(startOuter(narrow, over) / shell, halfWidth, Math.max(0.0, along), LaserBeam.taper(narrow, halfWidth));
    }

    /** A smoothstep that becomes a hard step when the range is empty. */
    private static float smooth(float from, float to, float at) {
        // An empty range gives a hard step at from, where smoothstep would divide by zero.
        return to <= from ? (at < from ? 0.0f : 1.0f) : Ease.smoothstep(from, to, at);
    }

    /** Where the back of the beam sits in the barrel as it drains towards the muzzle. */
    private static float drained(Shot shot) {
        // A drain of 0 gives the barrel's back (1.625); a drain of 1 gives the muzzle (−1).
        return Mth.lerp(shot.drain(), BARREL_BACK, MUZZLE);
    }

    /**
     * The pose of a beam leaving {@code muzzle} along {@code aim}, relative to the eye.
     */
    public static Matrix4f pose(Vec3 muzzle, Vec3 aim, Vec3 eye) {
        // The beam is built along −z, so −z is turned onto the aim.
        Quaternionf turn = new Quaternionf().rotationTo(0.0f, 0.0f, -1.0f, (float) aim.x, (float) aim.y, (float) aim.z);
        return new Matrix4f()
                .translate((float) (muzzle.x - eye.x), (float) (muzzle.y - eye.y), (float) (muzzle.z - eye.z))
                .rotate(turn)
                .translate(-0.5f, -0.5f, 1.0f);
    }

    /**
     * Draws the rays streaking out of a charging orb, more and longer as it fills and overcharges.
     *
     * <p>Each ray lives {@link #RAY_TICKS} and is then reborn in a new direction picked from the seed.
     */
    private static void rays(VertexConsumer consumer, Shot shot, Vec3 centre, float away, boolean ink) {
        float filled = Math.min(1.0f, shot.charged());
        // There are no rays until the charge is past 2%.
        if (filled <= 0.02f) {
            return;
        }
        Colours colours = shot.paint().from();
        int inkColour = colours.heated(colours.body(), 0.50f * shot.over());
        // From 3 rays when barely charged up to 17 at a full charge and full overcharge.
        int count = RAYS + Math.round((float) FILLED_RAYS * filled) + Math.round((float) MORE_RAYS * shot.over());

        // Kept at least a few pixels wide far away.
        float width = Math.max(0.03f + 0.03f * shot.over(), away * 0.0035f);

        for (int ray = 0; ray < count; ray++) {
            // Each ray's life is offset by 0.618 of a life from the one before, so the rays are
            // reborn at staggered moments rather than all at once. The whole part of the clock
            // counts rebirths and the fraction is the ray's life, from 0 to 1.
            float clock = shot.age() / RAY_TICKS + ray * 0.618f;
            int round = Mth.floor(clock);
            float life = clock - round;
            // The round number is mixed into the seed, so each rebirth draws a new direction and
            // length while one life keeps the same ones.
            long mixed = mix(shot.seed() + ray * 7146057691288625177L + round * -7046029254386353131L);
            // The low 16 bits give the yaw over a full turn, the next 16 the pitch within ±1.3
            // radians, and bits 32 to 39 scale the length from 0.6 to 1.2.
            float yaw = ((mixed & 0xFFFFL) / 65535.0f) * (float) (Math.PI * 2.0);
            float pitch = (((mixed >>> 16) & 0xFFFFL) / 65535.0f - 0.5f) * 2.6f;
            Vector3f way = shot.pose().transformDirection(new Vector3f(
                    Mth.cos(pitch) * Mth.cos(yaw),
                    Mth.sin(pitch),
                    Mth.cos(pitch) * Mth.sin(yaw)
            )).normalize();
            Vec3 dir = new Vec3(way.x(), way.y(), way.z());

            float start = shot.ball() * 1.05f + life * RAY_TRAVEL * (0.6f + 0.4f * filled + shot.over());
            float length = (0.4f + 1.2f * filled + 1.8f * shot.over()) * (0.6f + ((mixed >>> 32) & 0xFFL) / 255.0f * 0.6f) * (1.0f - 0.8f * shot.gather());
            // A ray fades in over the first 15% of its life and out cubically towards its end.
            float fade = Ease.smoothstep(0.0f, 0.15f, life) * (1.0f - Ease.inCubic(life));
            thread(consumer, centre.add(dir.scale(start)), centre.add(dir.scale(start + length)), width, inkColour, colours.hot(), fade * shot.shown(), ink);
        }
    }

    /** Scrambles a long's bits. */
    static long mix(long value) {
        // Each xor-shift-multiply round spreads every input bit over the whole word, so nearby
        // seeds such as consecutive ids or ticks give unrelated bits. The same input always gives
        // the same output, so the rays and cage repeat exactly for a given seed.
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 33)) * -49064778989728563L;
        mixed = (mixed ^ (mixed >>> 33)) * -4265267296055464877L;
        return mixed ^ (mixed >>> 33);
    }

    /** A square slab. */
    private static void slab(VertexConsumer consumer, Matrix4f pose, float half, float near, float far, float flow, float alpha, float heat, Colours colours) {
        slab(consumer, pose, half, half, near, far, flow, alpha, heat, colours);
    }

    /**
     * A straight slab of one colour with both ends capped.
     */
    private static void slab(VertexConsumer consumer, Matrix4f pose, float wide, float tall, float near, float far, float flow, float alpha, float heat, Colours colours) {
        // The eye in slab space. Inside the slab every face is drawn, since all of them face
        // inward around the eye.
        Vector3f eye = new Matrix4f(pose).invert().transformPosition(new Vector3f());
        boolean within = eye.x > CENTRE - wide && eye.x < CENTRE + wide
                && eye.y > CENTRE - tall && eye.y < CENTRE + tall
                && eye.z < near && eye.z > far;
        slab(
                consumer, pose, eye, within, wide, tall, wide, tall, near, far,
                -flow,
                (near - far) / (2.0f * Math.max(wide, tall)) - flow,
                alpha, alpha, heat, heat, true, true, colours, colours
        );
    }

    /**
     * Draws one layer of a beam, piece by piece between its joints.
     */
    private static void beamLayer(VertexConsumer consumer, Shot shot, Layer layer) {
        float share = layer.share(shot);

        Vector3f eye = new Matrix4f(shot.pose()).invert().transformPosition(new Vector3f());
        float there = shot.near() - eye.z;
        float soft = shot.soft(there);
        // The eye counts as inside only between start and end and within the softened width at its
        // depth.
        boolean within = there > shot.start() && there < shot.end()
                && Math.abs(eye.x - CENTRE) < shot.wideAt(there) * soft * share
                && Math.abs(eye.y - CENTRE) < shot.tallAt(there) * soft * share;

        float[] joints = joints(shot);
        Paint paint = shot.paint();
        boolean changes = paint.changes();
        // Colours carry from one piece's far end to the next's near end, so joints match.
        Colours nearColours = paint.at(joints[0]);
        float v = shot.texture(joints[0], share) - layer.flow(shot);
        for (int piece = 1; piece < joints.length; piece++) {
            float from = joints[piece - 1];
            float to = joints[piece];
            float next = v + shot.stretch(from, to, share);
            Colours farColours = changes ? paint.at(to) : nearColours;

            float nearAlpha = layer.alpha(shot, from);
            float farAlpha = layer.alpha(shot, to);
            // Nearly invisible pieces are skipped, but v and the colours still advance so the next
            // piece lines up.
            if (nearAlpha > 0.003f || farAlpha > 0.003f) {
                float near = shot.soft(from) * share;
                float far = shot.soft(to) * share;

                slab(
                        consumer,
                        shot.pose(),
                        eye, within,
                        shot.wideAt(from) * near, shot.tallAt(from) * near,
                        shot.wideAt(to) * far, shot.tallAt(to) * far,
                        shot.near() - from, shot.near() - to,
                        v, next,
                        nearAlpha, farAlpha, layer.heat(shot, from), layer.heat(shot, to),
                        piece == 1 && shot.ends().joined() == false,
                        piece == joints.length - 1 && shot.ends().joins() == false,
                        nearColours,
                        farColours
                );
            }
            v = next;
            nearColours = farColours;
        }
    }

    /** Draws the shell around a beam, piece by piece between its joints. */
    private static void beamShell(VertexConsumer consumer, Shot shot) {
        float start = shot.start();
        float end = shot.end();
        boolean rimStart = shot.ends().joined() == false;
        boolean rimEnd = shot.ends().joins() == false;

        float[] joints = joints(shot);
        for (int piece = 1; piece < joints.length; piece++) {
            float from = joints[piece - 1];
            float to = joints[piece];
            float near = shot.soft(from) * shot.shell();
            float far = shot.soft(to) * shot.shell();

            int nearArgb = shellArgb(shot, from);
            int farArgb = shellArgb(shot, to);
            // A piece whose alpha is zero at both ends is not drawn.
            if (nearArgb >>> 24 == 0 && farArgb >>> 24 == 0) {
                continue;
            }

            box(
                    consumer,
                    shot.pose(),
                    shot.wideAt(from) * near, shot.tallAt(from) * near,
                    shot.wideAt(to) * far, shot.tallAt(to) * far,
                    shot.near() - from, shot.near() - to,
                    shellU(from, start, end, rimStart, rimEnd), shellU(to, start, end, rimStart, rimEnd),
                    nearArgb, farArgb,
                    piece == 1 && rimStart,
                    piece == joints.length - 1 && rimEnd
            );
        }
    }

    /** The shell's colour and alpha this far along. */
    private static int shellArgb(Shot shot, float along) {
        Colours colours = shot.paint().at(along);
        if (colours.dark()) {
            return Spectrum.Palette.argb(colours.sheath(), DARK_SHELL_ALPHA * shot.rimShown(along) * shot.shown());
        }

        // A prism beam's shell cycles through the hues along its length and over time.
        int colour = colours.sheath();
        if (colours.prism() > 0.0f) {
            // The hue goes round once every 16 blocks along the beam and every 100 ticks.
            float hue = (along / 16.0f + shot.age() * 0.01f) % 1.0f;
            colour = Spectrum.Palette.mix(colour, Colours.rgb(hue * (float) (Math.PI * 2.0), 0.6f, 1.0f), colours.prism() * PRISM_SHARE);
        }

        return Spectrum.Palette.argb(colour, (SHELL_ALPHA + SHELL_HOTTER * shot.overAt(along)) * shot.rimShown(along) * shot.shown());
    }

    /**
     * The distances along the beam it is cut into pieces at: the taper, the soft and fading ends,
     * any colour change, a prism's steps, and the rims.
     */
    private static float[] joints(Shot shot) {
        float length = shot.near() - shot.far();
        float start = shot.start();
        float end = shot.end();
        Ends ends = shot.ends();
        Paint paint = shot.paint();
        boolean changes = paint.changes();
        boolean prism = paint.from().prism() > 0.0f || paint.to().prism() > 0.0f;

        // The fixed marks number at most 20 (10 taper, 4 for one start, 4 joining, 2 rims), within
        // the 28 allowed. The change steps add 9, the prism steps 16.
        float[] marks = new float[28 + (changes ? PAINT_STEPS + 1 : 0) + (prism ? PRISM_JOINTS : 0)];
        int marked = 0;
        if (shot.tapers()) {
            for (int step = 1; step <= 10; step++) {
                marks[marked++] = shot.taper() * step / 10.0f;
            }
        }
        if (shot.tail() > 0.0f && !ends.joined()) {
            for (int step = 1; step <= SOFT_STEPS; step++) {
                marks[marked++] = shot.tail() + shot.softness() * step / (float) SOFT_STEPS;
            }
        }
        if (ends.joined()) {
            float risen = shot.tail() + ends.rise();
            for (int step = 1; step <= SOFT_STEPS; step++) {
                marks[marked++] = start + (risen - start) * step / (float) SOFT_STEPS;
            }
            if (!shot.tapers()) {
                for (int step = 1; step <= SOFT_STEPS; step++) {
                    marks[marked++] = ends.ramp() * step / (float) SOFT_STEPS;
                }
            }
        }
        if (ends.joins()) {
            float fades = length - ends.before();
            for (int step = 0; step < SOFT_STEPS; step++) {
                marks[marked++] = fades + (end - fades) * step / (float) SOFT_STEPS;
            }
        }
        if (changes) {
            for (int step = 0; step <= PAINT_STEPS; step++) {
                marks[marked++] = paint.changeFrom() + (paint.changeTo() - paint.changeFrom()) * step / (float) PAINT_STEPS;
            }
        }
        if (prism) {
            for (int step = 1; step <= PRISM_JOINTS; step++) {
                marks[marked++] = start + PRISM_STEP * step;
            }
        }
        // The rims, where the shell's texture span changes.
        marks[marked++] = start + RIM;
        marks[marked++] = end - RIM;

        // Sorting lets join drop marks at or before the start, within 0.01 of the previous joint,
        // or near the end.
        Arrays.sort(marks, 0, marked);

        float[] joints = new float[marked + 2];
        // The joints always run from start to end, so there is at least one piece.
        joints[0] = start;
        int count = 1;
        for (int mark = 0; mark < marked; mark++) {
            count = join(joints, count, marks[mark], end);
        }
        joints[count++] = end;
        return Arrays.copyOf(joints, count);
    }

    /** Adds a mark as a joint unless it is too close to the last joint or to the end. */
    private static int join(float[] joints, int count, float at, float end) {
        if (at <= joints[count - 1] + 0.01f || at >= end - 0.01f) {
            return count;
        }
        joints[count] = at;
        return count + 1;
    }

    /**
     * The shell texture's u this far along: the first and last {@link #RIM} blocks each take
     * {@link #RIM_SHARE} of the texture and the middle stretches over the rest. Ends without a rim
     * keep out of the rim part.
     */
    static float shellU(float along, float start, float end, boolean rimStart, boolean rimEnd) {
        float length = end - start;
        float at = along - start;
        float u;
        // Up to about 6 blocks the two 3-block rims would overlap, so u runs straight from 0 to 1.
        if (length <= 6.01f) {
            u = at / length;
        } else if (at <= RIM) {
            u = RIM_SHARE * at / RIM;
        } else if (at >= length - RIM) {
            u = 1.0f - RIM_SHARE * (length - at) / RIM;
        } else {
            // The middle runs from 0.09 to 0.91. With length 20 and at 10, u = 0.09 + 0.82 × 7 /
            // 14 = 0.5.
            u = RIM_SHARE + 0.82f * (at - RIM) / (length - 2.0f * RIM);
        }
        // An end without a rim stays on the middle part of the texture.
        if (!rimStart) {
            u = Math.max(u, RIM_SHARE);
        }
        if (!rimEnd) {
            u = Math.min(u, 1.0f - RIM_SHARE);
        }
        return u;
    }

    /**
     * A slab whose near and far cross-sections may differ.
     *
     * <p>Each face is drawn only when it faces the eye, or always when the eye is inside the slab.
     */
    private static void slab(
            VertexConsumer consumer,
            Matrix4f pose,
            Vector3f eye,
            boolean within,
            float nearWide,
            float nearTall,
            float farWide,
            float farTall,
            float near,
            float far,
            float v0,
            float v1,
            float nearAlpha,
            float farAlpha,
            float nearHeat,
            float farHeat,
            boolean nearCap,
            boolean farCap,
            Colours nearColours,
            Colours farColours
    ) {
        // The cross-section at the eye's depth decides which sides face it.
        float at = (near - eye.z) / (near - far);
        float wide = Mth.lerp(at, nearWide, farWide);
        float tall = Mth.lerp(at, nearTall, farTall);
        float nx0 = CENTRE - nearWide;
        float nx1 = CENTRE + nearWide;
        float ny0 = CENTRE - nearTall;
        float ny1 = CENTRE + nearTall;
        float fx0 = CENTRE - farWide;
        float fx1 = CENTRE + farWide;
        float fy0 = CENTRE - farTall;
        float fy1 = CENTRE + farTall;

        // Each side is drawn only when the eye is outside it at its depth. Viewed from outside a
        // convex slab, that is exactly the sides facing the eye.
        if (within || eye.y > CENTRE + tall) {
            face(consumer, pose, nx0, ny1, near, fx0, fy1, far, fx1, fy1, far, nx1, ny1, near, v0, v1, 0.0f, 1.0f, 0.0f, nearAlpha, farAlpha, nearHeat, farHeat, nearColours, farColours);
        }
        if (within || eye.y < CENTRE - tall) {
            face(consumer, pose, nx1, ny0, near, fx1, fy0, far, fx0, fy0, far, nx0, ny0, near, v0, v1, 0.0f, -1.0f, 0.0f, nearAlpha, farAlpha, nearHeat, farHeat, nearColours, farColours);
        }
        if (within || eye.x > CENTRE + wide) {
            face(consumer, pose, nx1, ny1, near, fx1, fy1, far, fx1, fy0, far, nx1, ny0, near, v0, v1, 1.0f, 0.0f, 0.0f, nearAlpha, farAlpha, nearHeat, farHeat, nearColours, farColours);
        }
        if (within || eye.x < CENTRE - wide) {
            face(consumer, pose, nx0, ny0, near, fx0, fy0, far, fx0, fy1, far, nx0, ny1, near, v0, v1, -1.0f, 0.0f, 0.0f, nearAlpha, farAlpha, nearHeat, farHeat, nearColours, farColours);
        }
        // The near cap faces +z and is seen only from beyond the near end.
        if (nearCap && (within || eye.z > near)) {
            face(consumer, pose, nx0, ny0, near, nx0, ny1, near, nx1, ny1, near, nx1, ny0, near, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, nearAlpha, nearAlpha, nearHeat, nearHeat, nearColours, nearColours);
        }
        if (farCap && (within || eye.z < far)) {
            face(consumer, pose, fx1, fy0, far, fx1, fy1, far, fx0, fy1, far, fx0, fy0, far, 0.0f, 1.0f, 0.0f, 0.0f, -1.0f, farAlpha, farAlpha, farHeat, farHeat, farColours, farColours);
        }
    }

    /** One quad, shaded by how far its normal points up. */
    private static void face(
            VertexConsumer consumer,
            Matrix4f pose,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float v0,
            float v1,
            float nx,
            float ny,
            float nz,
            float nearAlpha,
            float farAlpha,
            float nearHeat,
            float farHeat,
            Colours nearColours,
            Colours farColours
    ) {
        // The normal is taken in the pose's space, so shading follows world up however the beam is
        // aimed.
        float up = pose.transformDirection(new Vector3f(nx, ny, nz)).normalize().y;
        int shade = nearColours.shaded(up);
        int near = Spectrum.Palette.argb(nearColours.heated(shade, nearHeat), nearAlpha);

        int far;
        // Comparing by identity lets unchanged colours reuse the near colour without recomputing.
        if (farColours == nearColours) {
            far = nearAlpha == farAlpha && nearHeat == farHeat
                    ? near
                    : Spectrum.Palette.argb(nearColours.heated(shade, farHeat), farAlpha);
        } else {
            far = Spectrum.Palette.argb(farColours.heated(farColours.shaded(up), farHeat), farAlpha);
        }

        consumer.addVertex(pose, ax, ay, az).setUv(0.0f, v0).setColor(near);
        consumer.addVertex(pose, bx, by, bz).setUv(0.0f, v1).setColor(far);
        consumer.addVertex(pose, cx, cy, cz).setUv(1.0f, v1).setColor(far);
        consumer.addVertex(pose, dx, dy, dz).setUv(1.0f, v0).setColor(near);
    }

    /** The four sides and, when asked, the two ends of a box. */
    private static void box(
            VertexConsumer consumer,
            Matrix4f pose,
            float nearWide,
            float nearTall,
            float farWide,
            float farTall,
            float near,
            float far,
            float u0,
            float u1,
            int nearArgb,
            int farArgb,
            boolean nearCap,
            boolean farCap
    ) {
        // The shell draws all four sides with no facing test.
        side(consumer, pose, -1.0f, -1.0f, 1.0f, -1.0f, nearWide, nearTall, farWide, farTall, near, far, u0, u1, nearArgb, farArgb);
        side(consumer, pose, 1.0f, 1.0f, -1.0f, 1.0f, nearWide, nearTall, farWide, farTall, near, far, u0, u1, nearArgb, farArgb);
        side(consumer, pose, -1.0f, 1.0f, -1.0f, -1.0f, nearWide, nearTall, farWide, farTall, near, far, u0, u1, nearArgb, farArgb);
        side(consumer, pose, 1.0f, -1.0f, 1.0f, 1.0f, nearWide, nearTall, farWide, farTall, near, far, u0, u1, nearArgb, farArgb);

        if (nearCap) {
            cap(consumer, pose, CENTRE - nearWide, CENTRE - nearTall, CENTRE + nearWide, CENTRE + nearTall, near, nearArgb);
        }
        if (farCap) {
            cap(consumer, pose, CENTRE - farWide, CENTRE - farTall, CENTRE + farWide, CENTRE + farTall, far, farArgb);
        }
    }

    private static void side(
            VertexConsumer consumer,
            Matrix4f pose,
            float ax,
            float ay,
            float bx,
            float by,
            float nearWide,
            float nearTall,
            float farWide,
            float farTall,
            float near,
            float far,
            float u0,
            float u1,
            int nearArgb,
            int farArgb
    ) {
        consumer
                .addVertex(pose, CENTRE + ax * nearWide, CENTRE + ay * nearTall, near)
                .setUv(u0, 0.0f).setColor(nearArgb);
        consumer
                .addVertex(pose, CENTRE + ax * farWide, CENTRE + ay * farTall, far)
                .setUv(u1, 0.0f).setColor(farArgb);
        consumer
                .addVertex(pose, CENTRE + bx * farWide, CENTRE + by * farTall, far)
                .setUv(u1, 1.0f).setColor(farArgb);
        consumer
                .addVertex(pose, CENTRE + bx * nearWide, CENTRE + by * nearTall, near)
                .setUv(u0, 1.0f).setColor(nearArgb);
    }

    private static void cap(
            VertexConsumer consumer, Matrix4f pose,
            float x0, float y0, float x1, float y1,
            float z, int argb
    ) {
        consumer.addVertex(pose, x0, y0, z).setUv(0.0f, 0.0f).setColor(argb);
        consumer.addVertex(pose, x0, y1, z).setUv(0.0f, 1.0f).setColor(argb);
        consumer.addVertex(pose, x1, y1, z).setUv(1.0f, 1.0f).setColor(argb);
        consumer.addVertex(pose, x1, y0, z).setUv(1.0f, 0.0f).setColor(argb);
    }

    /**
     * A fired beam in world space, turned into a {@link Shot} by {@link #shot(Beam, Vec3)}.
     */
    public record Beam(
            long id,
            Vec3 from,
            Vec3 to,
            double halfWidth,
            double neck,
            Colours colours,
            float strength,
            float age,
            float opens,
            float tail,
            float drain,
            float spot,
            float shown,
            boolean lands
    ) {
    }

    /** The three layers of a beam body. */
    private enum Layer {
        BODY, CORE, HOT;

        /** This layer's width as a share of the beam's. */
        float share(Shot shot) {
            return switch (this) {
                case BODY -> 1.0f;
                case CORE -> CORE_SHARE;
                // The hot heart is 18% of the width, up to 28% at full overcharge.
                case HOT -> 0.18f + 0.10f * shot.over();
            };
        }

        /** How far this layer's texture has scrolled; inner layers scroll faster. */
        float flow(Shot shot) {
            return switch (this) {
                case BODY -> shot.flow();
                case CORE -> shot.flow() * 2.0f;
                case HOT -> shot.flow() * 3.0f;
            };
        }

        float alpha(Shot shot, float along) {
            float showing = shot.showing(along);
            return switch (this) {
                // Every layer's alpha is scaled by how lit, how faded in or out at this point, and
                // how shown the shot is.
                case BODY -> SLAB_ALPHA * shot.lit() * showing * shot.shown();
                case CORE -> Math.min(1.0f, (0.55f + 0.40f * shot.overAt(along)) * shot.lit()) * showing * shot.shown();
                case HOT -> 0.6f * shot.overAt(along) * shot.lit() * showing * shot.shown();
            };
        }

        /** How far this layer's colour is heated towards the hot colour. */
        float heat(Shot shot, float along) {
            return switch (this) {
                case BODY -> 0.10f * shot.overAt(along);
                case CORE -> 0.6f;
                case HOT -> 1.0f;
            };
        }
    }
}
