package io.github.priteto.createlanterns.spectrum;

import net.minecraft.network.chat.Component;

/**
 * One emotional spectrum: its name, its palette, whether it is dark, and how its field is drawn.
 */
public record Spectrum(String name, Palette palette, boolean dark, Look look) {

    /** The emotion's own name. */
    public Component emotion() {
        // Every text key is built from the name, so the name must match the translation keys
        // exactly.
        return Component.translatable("spectrum.createlanterns." + name);
    }

    /** The translated description of its power. */
    public Component power() {
        return Component.translatable("spectrum.createlanterns." + name + ".power");
    }

    /** The translated name of its corps. */
    public Component corps() {
        return Component.translatable("spectrum.createlanterns." + name + ".corps");
    }

    /** The translated name of its colour. */
    public Component colour() {
        return Component.translatable("spectrum.createlanterns." + name + ".colour");
    }

    /** A per-emotion key: {@code key}, a dot, then this spectrum's name. */
    public String key(String key) {
        return key + "." + name;
    }

    /** The palette this spectrum lights with; dark spectra share {@link #DARKNESS}. */
    public Palette light() {
        // A dark spectrum lights with the shared darkness, but its own palette still supplies
        // hardLight's shadow.
        return dark ? DARKNESS : palette;
    }

    /** The hard-light core colour: the shadow for dark spectra, else the primary. */
    public int hardLight() {
        return dark ? palette.shadow() : palette.primary();
    }

    /** The near-black palette shared by dark spectra. */
    private static final Palette DARKNESS =
            new Palette(0x000000, 0x0A0812, 0x2C2636, 0x050407, 0x000000);

    /** Five 0xRRGGBB colours a field is drawn from. */
    public record Palette(int hot, int primary, int secondary, int shadow, int abyss) {

        /** The same colour at {@code alpha}, packed as ARGB. */
        public static int argb(int rgb, float alpha) {
            // Alpha is clamped before scaling, so out-of-range values saturate. 0.5 gives
            // round(127.5) = 128. An alpha of 128 or more sets the sign bit, which is still a
            // valid packed ARGB.
            int a = Math.round(Math.clamp(alpha, 0f, 1f) * 255f);
            // The mask drops any alpha bits already in rgb, so only the new alpha remains.
            return a << 24 | (rgb & 0xFFFFFF);
        }

        /** A linear mix between two 0xRRGGBB colours, {@code t} clamped to [0, 1]. */
        public static int mix(int from, int to, float t) {
            float f = Math.clamp(t, 0f, 1f);
            // Each channel is mixed separately and rounded. Mixing 0x000000 to 0xFF0000 at 0.5
            // gives red 128, so the result is 0x800000.
            int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * f);
            int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * f);
            int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * f);
            // Each channel stays in 0..255 because f is clamped, so the shifts never overlap.
            return r << 16 | g << 8 | b;
        }
    }

    /** The surface pattern a field is drawn with. */
    public enum Pattern {
        PANELS,
        CRAWL,
        BOIL,
        HUNGER,
        GLOW,
        TIDE,
        FACETS,
        VEIL,
        SHIMMER,
        DECAY,
        RADIANCE,
    }

    /** The kind of ambient particles a field emits. */
    public enum Emission {
        EDGE_RUN,
        CRAWL_SPARKS,
        DRIPS,
        DRAWN_IN,
        RISE,
        TIDE_WISPS,
        GLINTS,
        SWIRL,
        STARS,
        DARK_WISPS,
        PRISM_RISE,
    }

    /** Ambient particle settings for a field. */
    public record Ambient(Emission emission, float rate, int life, float size, float speed, float alpha) {}

    /**
     * The rendering parameters of a spectrum's field. Time-shaped values are snapped so they
     * close over one loop of {@link #LOOP_SECONDS}.
     */
    public record Look(
            Pattern pattern,
            float cells,
            float speed,
            float strength,
            float opacity,
            float edgeWidth, float edgeSoft, float edgeJag,
            float prism,
            float seams,
            float breath, float breathHz, boolean heart,
            float dips,
            float dipDepth,
            Ambient ambient) {

        /** One seamless loop, in seconds. */
        public static final float LOOP_SECONDS = 1200f;

        /** The highest dip rate kept. */
        public static final float MAX_DIP_RATE = 2.5f;

        /** The deepest dip kept. */
        public static final float MAX_DIP_DEPTH = 0.15f;

        /**
         * The snapping makes values close over one loop. cells 1.03 becomes round(16.48) / 16 =
         * 1.0, and never drops below 1/16. A speed step of 1/75 over 1200 seconds is 16, so speed
         * times the loop is a whole multiple of 16. The 1200f used for breathHz matches
         * LOOP_SECONDS, so change both together. Dips are clamped before snapping, so the rate
         * never exceeds MAX_DIP_RATE.
         */
        public Look {
            // cells snaps to sixteenths, at least one.
            cells = Math.max(1, Math.round(cells * 16f)) / 16f;
            // speed snaps to 1/75.
            speed = Math.round(speed * 75f) / 75f;
            // breathHz snaps to whole cycles per loop.
            breathHz = Math.round(breathHz * 1200f) / 1200f;
            // dips is clamped to the highest rate, then snapped to whole events per loop.
            dips = Math.round(Math.clamp(dips, 0f, MAX_DIP_RATE) * LOOP_SECONDS) / LOOP_SECONDS;
            // Depth is not time-shaped, so it is only clamped, not snapped.
            dipDepth = Math.clamp(dipDepth, 0f, MAX_DIP_DEPTH);
        }

        public static Builder of(Pattern pattern) {
            return new Builder(pattern);
        }

        /**
         * Unset fields keep these defaults. There is no build method: ambient is the call that
         * finishes the look.
         */
        public static final class Builder {
            private final Pattern pattern;
            private float cells = 1f;
            private float speed;
            private float strength = 0.30f;
            private float opacity = 1f;
            private float edgeWidth = 0.015f;
            private float edgeSoft = 0.04f;
            private float edgeJag;
            private float prism;
            private float seams;
            private float breath;
            private float breathHz;
            private float dips;
            private float dipDepth;
            private boolean heart;

            private Builder(Pattern pattern) {
                this.pattern = pattern;
            }

            public Builder cells(float v) {
                cells = v;
                return this;
            }

            public Builder speed(float v) {
                speed = v;
                return this;
            }

            public Builder strength(float v) {
                strength = v;
                return this;
            }

            public Builder opacity(float v) {
                opacity = v;
                return this;
            }

            public Builder edge(float width, float soft, float jag) {
                edgeWidth = width;
                edgeSoft = soft;
                edgeJag = jag;
                return this;
            }

            public Builder prism(float v) {
                prism = v;
                return this;
            }

            public Builder seams(float v) {
                seams = v;
                return this;
            }

            public Builder breath(float amplitude, float hz) {
                breath = amplitude;
                breathHz = hz;
                // breath and heart set the same amplitude and rate. Whichever is called last
                // decides the heart flag.
                heart = false;
                return this;
            }

            public Builder heart(float amplitude, float hz) {
                breath = amplitude;
                breathHz = hz;
                heart = true;
                return this;
            }

            public Builder dips(float perSecond, float depth) {
                dips = perSecond;
                dipDepth = depth;
                return this;
            }

            /** Finishes the look with its ambient particle settings. */
            public Look ambient(Emission e, float rate, int life, float size, float speed, float alpha) {
                // this.speed is the field. The bare speed parameter belongs to the ambient
                // particles.
                return new Look(
                        pattern, cells, this.speed, strength, opacity,
                        edgeWidth, edgeSoft, edgeJag, prism, seams, breath, breathHz, heart,
                        dips, dipDepth, new Ambient(e, rate, life, size, speed, alpha));
            }
        }
    }
}
