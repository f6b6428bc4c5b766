package io.github.priteto.createlanterns.client.title;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Paints a homeworld's map face from its grounds and the pack's {@code planet_texture} colours.
 *
 * <p>A seeded height field, blended from continent-scale and patch-scale noise, picks a ground
 * for every pixel, and each ground draws with the colour its biome id resolves to in the
 * texture (or the texture's fallback). Every pixel then takes the colour that a warped
 * neighbourhood votes for, land voting slightly stronger than sea, and the coast is shaded:
 * sea darkens next to land and land darkens next to sea.
 *
 * <p>{@link Look} describes the result: the commonest colour, the share of pixels lying on the
 * planet's own colours, and the mean run of pixels between colour changes.
 */
public final class PlanetPaint {

    /** Map samples along each side of the painted face. */
    public static final int SAMPLES = 256;

    /** World border, in blocks, the layout is painted for. */
    public static final double WORLD_BLOCKS = 40_000;

    /** Size of one ground patch, in blocks. */
    public static final double PATCH_BLOCKS = 2_048;

    /** Patches covering fewer map samples than this count as speckled. */
    public static final double SPECKLE_SAMPLES = 2;

    /** Radius, in samples, within which neighbours vote. */
    static final double VOTE_REACH = 3.2;

    /** Vote weight of a land colour; sea colours vote with weight one. */
    static final double LAND_VOTE = 1.1;

    /** Shade applied to sea next to land. */
    static final double SEA_SHORE = 0.75;

    /** Shade applied to land next to sea. */
    static final double LAND_SHORE = 0.85;

    /** How far, in samples, the warp moves a sample. */
    static final double WARP = 1.5;

    /** Warp wave frequency per sample. */
    static final double WARP_STEP = 0.1;

    /** Frequency of the ripple relative to the main warp wave. */
    static final double WARP_RIPPLE = 2.1;

    /** Weight of the continent-scale field in the layout. */
    static final double CONTINENTS = 0.4;

    /** Contrast applied to the patch noise. */
    static final double CONTRAST = 2.2;

    /** Octaves of patch noise. */
    static final int OCTAVES = 3;

    /** Neighbours on each side considered by a vote. */
    static final int NEIGHBOURS = 3;

    /** A texture colour, the biomes it matches and whether it counts as sea. */
    public record Colour(List<String> biomes, int rgb, boolean sea) {}

    /** The texture's colours in order, and the colour used when no entry matches.
     *
     * <p>A biome answers to the <em>first</em> colour entry whose list names it. */
    public record Sampler(List<Colour> colours, int fallback) {
        /** The colour a biome draws with, by its id, or the fallback. */
        public int colour(String biome) {
            for (Colour colour : colours) {
                if (colour.biomes().contains(biome)) {
                    return colour.rgb();
                }
            }
            return fallback;
        }

        /** Whether the first entry with this colour is flagged as ocean. */
        public boolean sea(int rgb) {
            for (Colour colour : colours) {
                if (colour.rgb() == rgb) {
                    return colour.sea();
                }
            }
            // A colour no entry carries, including a fallback that no entry shares, counts as
            // land.
            return false;
        }
    }

    /** The painted pixels and what they look like. */
    public record Face(int[] pixels, Look look) {}

    /** The commonest colour, the share on the planet's own colours, and the mean run. */
    public record Look(int commonest, double ownShare, double meanRun) {}

    private PlanetPaint() {
    }

    /** Reads the colours of a planet's {@code planet_texture}. */
    public static Sampler sampler(JsonObject planet) {
        JsonObject texture = planet.getAsJsonObject("planet_texture");
        List<Colour> colours = new ArrayList<>();
        for (JsonElement element : texture.getAsJsonArray("colors")) {
            JsonObject entry = element.getAsJsonObject();
            List<String> biomes = new ArrayList<>();
            // An entry without a biome list matches no biome, yet its colour still answers sea()
            // lookups.
            if (entry.has("matching_biomes")) {
                for (JsonElement biome : entry.getAsJsonArray("matching_biomes")) {
                    biomes.add(biome.getAsString());
                }
            }
            boolean sea = false;
            if (entry.has("flags")) {
                for (JsonElement flag : entry.getAsJsonArray("flags")) {
                    // Any "ocean" flag marks the entry as sea; other flags are ignored.
                    sea |= "ocean".equals(flag.getAsString());
                }
            }
            colours.add(new Colour(List.copyOf(biomes),
                    rgb(entry, "red", "green", "blue"), sea));
        }
        return new Sampler(List.copyOf(colours),
                rgb(texture, "fallback_red", "fallback_green", "fallback_blue"));
    }

    /** One colour per ground, from its sampled colour; the first ground is the fallback. */
    public static Sampler sampler(Homeworld world) {
        List<Colour> colours = new ArrayList<>();
        for (Homeworld.Ground ground : world.grounds()) {
            colours.add(new Colour(List.of(biome(world, ground)), ground.sampled(), ground.sea()));
        }
        // An empty ground list throws here, because getFirst has no element to return.
        return new Sampler(List.copyOf(colours), world.grounds().getFirst().sampled());
    }

    private static int rgb(JsonObject object, String red, String green, String blue) {
        // Only the low eight bits of each channel are kept, so 300 becomes 44.
        return (object.get(red).getAsInt() & 0xFF) << 16
                | (object.get(green).getAsInt() & 0xFF) << 8
                | object.get(blue).getAsInt() & 0xFF;
    }

    /** The biome id a ground is tinted for. */
    public static String biome(Homeworld world, Homeworld.Ground ground) {
        // Spaces become underscores, so ground "Red Sand" on world "x" gives
        // "createlanterns:x/Red_Sand".
        return "createlanterns:" + world.world() + "/" + ground.name().replace(' ', '_');
    }

    /** Every ground's colour, resolved once against the sampler. */
    public static int[] colours(Homeworld world, Sampler sampler) {
        List<Homeworld.Ground> grounds = world.grounds();
        int[] colours = new int[grounds.size()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = sampler.colour(biome(world, grounds.get(i)));
        }
        return colours;
    }

    /** World blocks behind each map sample, when a world of this border is painted. */
    public static double blocksPerSample(double border) {
        // The border reaches both ways from the centre, so 40000 gives 80000 / 256 = 312.5 blocks
        // per sample.
        return 2 * border / SAMPLES;
    }

    /** Map samples one patch of {@link #PATCH_BLOCKS} covers at this border. */
    public static double patchSamples(double border) {
        return PATCH_BLOCKS / blocksPerSample(border);
    }

    /** Whether patches at this border cover fewer than {@link #SPECKLE_SAMPLES} samples. */
    public static boolean speckled(double border) {
        return patchSamples(border) < SPECKLE_SAMPLES;
    }

    /** The largest border whose patches still cover {@link #SPECKLE_SAMPLES} samples. */
    public static double largestClearBorder() {
        // At 131072 blocks a sample covers 262144 / 256 = 1024 blocks, so a patch covers 2048 /
        // 1024 = 2 samples, which the strict comparison in speckled() still counts as clear.
        return 128 * 1024;
    }

    /** Paint a world and read back what it looks like. */
    public static Face paint(Homeworld world, Sampler sampler) {
        int[] colours = colours(world, sampler);
        // Voting runs before shading so that vote and shores still see the sampler's exact
        // colours; shaded colours would match no entry in sea() and would be tallied as colour
        // kinds of their own.
        int[] painted = shores(vote(layout(world, colours), sampler, SAMPLES), sampler, SAMPLES);
        int[] pixels = new int[painted.length];
        for (int i = 0; i < painted.length; i++) {
            pixels[i] = abgr(painted[i]);
        }
        return new Face(pixels, new Look(
                PlanetMap.rgb(PlanetMap.commonest(pixels)),
                ownShare(painted, colours),
                meanRun(painted, SAMPLES)));
    }

    /**
     * Where each ground sits, as one colour per map pixel: a broad seeded field blended with
     * patch-scale noise, mapped to a ground by height.
     */
    public static int[] layout(Homeworld world, int[] colours) {
        int[] palette = new int[SAMPLES * SAMPLES];
        // At the 40000-block border this is 2048 / 312.5 = 6.5536 samples per patch, so dividing x
        // and y by it gives patch units.
        double patch = patchSamples(WORLD_BLOCKS);
        for (int y = 0; y < SAMPLES; y++) {
            for (int x = 0; x < SAMPLES; x++) {
                // Pixel centres mapped to -0.5..0.5, with v flipped so that the top row is
                // positive; x = 0 gives about -0.498.
                double u = (x + 0.5) / SAMPLES - 0.5;
                double v = 0.5 - (y + 0.5) / SAMPLES;
                // Continent-scale height blended with patch-scale noise.
                double height = CONTINENTS * PlanetMap.height(world.seed(), u, v, 0.5)
                        + 0.6 * patches(world.seed(), x / patch, y / patch);
                // Colours hold one entry per ground, in ground order, so the ground index selects
                // its colour directly.
                palette[y * SAMPLES + x] = colours[world.groundIndex(height)];
            }
        }
        return palette;
    }

    /** Fractal noise at patch scale, several octaves stiffened into chunks. */
    public static double patches(int seed, double x, double y) {
        double total = 0;
        double weights = 0;
        double weight = 1;
        double scale = 1;
        for (int octave = 0; octave < OCTAVES; octave++) {
            // Each octave uses its own seed; weights 1, 0.5 and 0.25 sum to 1.75, which the final
            // division removes.
            total += weight * PlanetMap.noise(seed + 101 * octave, x * scale + 7.3,
                    y * scale + 3.1, 0.5 + octave);
            weights += weight;
            weight /= 2;
            scale *= 2;
        }
        // Stretches the octave mean away from 0.5 by CONTRAST and clamps, so a mean of 0.7 becomes
        // 0.94, and any mean more than about 0.227 from 0.5 saturates at 0 or 1.
        return Math.clamp((total / weights - 0.5) * CONTRAST + 0.5, 0, 1);
    }

    /**
     * Repaint each pixel with the colour a warped neighbourhood votes for, so blocky patches
     * turn into wandering boundaries. Land colours vote slightly stronger than sea.
     */
    public static int[] vote(int[] palette, Sampler sampler, int side) {
        // Index the distinct colours so votes are tallied per colour kind.
        int[] kinds = new int[4];
        int[] kindOf = new int[palette.length];
        int count = 0;
        for (int i = 0; i < palette.length; i++) {
            int found = -1;
            for (int kind = 0; kind < count && found < 0; kind++) {
                if (kinds[kind] == palette[i]) {
                    found = kind;
                }
            }
            if (found < 0) {
                // The kind table starts at four colours and doubles whenever it fills.
                if (count == kinds.length) {
                    kinds = Arrays.copyOf(kinds, count * 2);
                }
                kinds[count] = palette[i];
                found = count++;
            }
            kindOf[i] = found;
        }
        float[] strength = new float[count];
        for (int kind = 0; kind < count; kind++) {
            strength[kind] = sampler.sea(kinds[kind]) ? 1f : (float) LAND_VOTE;
        }
        float[] votes = new float[count];
        // Compared against squared distances, so no square root is taken: 3.2 squared is 10.24.
        double reach = VOTE_REACH * VOTE_REACH;
        int[] voted = new int[palette.length];
        for (int y = 0; y < side; y++) {
            // The vertical shift depends only on the row and the horizontal one only on the
            // column, each reaching at most (1 + 0.5) * 1.5 = 2.25 samples.
            double fromY = y + warp(Math.cos(y * WARP_STEP),
                    Math.cos(y * WARP_STEP * WARP_RIPPLE));
            int middleY = (int) Math.round(fromY);
            for (int x = 0; x < side; x++) {
                double fromX = x + warp(Math.sin(x * WARP_STEP),
                        Math.sin(x * WARP_STEP * WARP_RIPPLE));
                int middleX = (int) Math.round(fromX);
                Arrays.fill(votes, 0);
                for (int dx = -NEIGHBOURS; dx <= NEIGHBOURS; dx++) {
                    for (int dy = -NEIGHBOURS; dy <= NEIGHBOURS; dy++) {
                        int nx = middleX + dx;
                        int ny = middleY + dy;
                        double offX = fromX - (nx + 0.5);
                        double offY = fromY - (ny + 0.5);
                        double distance = offX * offX + offY * offY;
                        if (distance >= reach) {
                            continue;
                        }
                        // Weight runs from 1 at the point down to 0 at the reach; at half the
                        // squared reach, near is 0.5 and the cubed weight is 0.125.
                        double near = 1 - distance / reach;
                        // Neighbours past the edge take the nearest edge pixel's colour.
                        int kind = kindOf[Math.clamp(ny, 0, side - 1) * side
                                + Math.clamp(nx, 0, side - 1)];
                        // Cubic falloff with squared distance.
                        votes[kind] += (float) (near * near * near) * strength[kind];
                    }
                }
                // A tie keeps the lower kind index, which is the colour met first in scan order.
                // The pixel the warped point lies in is always within reach, so at least one vote
                // is cast.
                int best = 0;
                for (int kind = 1; kind < count; kind++) {
                    if (votes[kind] > votes[best]) {
                        best = kind;
                    }
                }
                voted[y * side + x] = kinds[best];
            }
        }
        return voted;
    }

    /** How far a sample strays: a wave plus half a ripple, scaled by {@link #WARP}. */
    static double warp(double wave, double ripple) {
        return (wave + ripple * 0.5) * WARP;
    }

    /**
     * The coast: sea whose upper-left neighbour is land darkens, and land whose lower-right
     * neighbour is sea darkens.
     */
    public static int[] shores(int[] voted, Sampler sampler, int side) {
        // Whether each pixel is sea.
        boolean[] sea = new boolean[voted.length];
        for (int i = 0; i < voted.length; i++) {
            sea[i] = sampler.sea(voted[i]);
        }
        // Shading writes to a separate array while reading sea flags of the unshaded colours, so
        // visiting order never changes the result.
        int[] shaded = new int[voted.length];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int at = y * side + x;
                int colour = voted[at];
                if (sea[at]) {
                    // Only the upper-left diagonal is checked, so the first row and column never
                    // get sea shading and the last row and column never get land shading.
                    if (x >= 1 && y >= 1 && !sea[at - side - 1]) {
                        colour = shade(colour, SEA_SHORE);
                    }
                } else if (x < side - 1 && y < side - 1 && sea[at + side + 1]) {
                    colour = shade(colour, LAND_SHORE);
                }
                shaded[at] = colour;
            }
        }
        return shaded;
    }

    /** A colour darkened towards black, each channel scaled on its own. */
    public static int shade(int rgb, double by) {
        // Each channel is truncated, so 200 at 0.75 gives 150 and 128 at 0.85 gives 108; a factor
        // within 0 to 1 keeps every channel within a byte.
        int red = (int) ((rgb >> 16 & 0xFF) * by);
        int green = (int) ((rgb >> 8 & 0xFF) * by);
        int blue = (int) ((rgb & 0xFF) * by);
        return red << 16 | green << 8 | blue;
    }

    /** The opaque {@code 0xAABBGGRR} the map buffer holds. */
    public static int abgr(int rgb) {
        // Swaps red and blue and sets full alpha, so 0x112233 becomes 0xFF332211.
        return 0xFF000000 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
    }

    /** How much of the painting lies on colours this planet owns, shading allowed. */
    public static double ownShare(int[] painted, int[] colours) {
        int own = 0;
        for (int pixel : painted) {
            for (int colour : colours) {
                // Shore pixels count as own when they equal a ground colour under either shade
                // factor; a pixel is counted at most once.
                if (pixel == colour || pixel == shade(colour, SEA_SHORE)
                        || pixel == shade(colour, LAND_SHORE)) {
                    own++;
                    break;
                }
            }
        }
        return painted.length == 0 ? 0 : (double) own / painted.length;
    }

    /** Neighbouring pixel pairs per colour change, counting every boundary in the painting. */
    public static double meanRun(int[] pixels, int side) {
        int changes = 0;
        int pairs = 0;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int at = y * side + x;
                if (x > 0) {
                    pairs++;
                    if (pixels[at] != pixels[at - 1]) {
                        changes++;
                    }
                }
                if (y > 0) {
                    pairs++;
                    if (pixels[at] != pixels[at - side]) {
                        changes++;
                    }
                }
            }
        }
        // A 256-sample side has 2 * 256 * 255 = 130560 pairs; with no change at all the result is
        // that pair count, because the divisor is at least one.
        return (double) pairs / Math.max(1, changes);
    }
}
