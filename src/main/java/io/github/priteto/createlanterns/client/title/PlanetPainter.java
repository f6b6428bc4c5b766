package io.github.priteto.createlanterns.client.title;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

// Draws the title-screen planets as turned cubes: each visible face is lit by its angle to one fixed light and painted with the world's
// orbit texture where one exists, otherwise with a grid of block-sprite cells (flat colour where a sprite is missing). Faint outline bands
// are drawn around each planet, and OA gets a pulsing glow.
final class PlanetPainter {
    /**
     * Colours are 0xRRGGBB, split into channels by red, green and blue.
     */
    static final int OA_GLOW = 0x22C255;
    static final int DARK_HALO = 0x060609;

    /**
     * The face order here must match the face index used by PlanetMap's CENTRES, ACROSS, UP, index
     * and orbitUv.
     */
    private static final double[][] NORMALS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    // One fixed light direction for every planet, normalised.
    private static final double LIGHT_X, LIGHT_Y, LIGHT_Z;

    static {
        // The raw light vector has length sqrt(0.2025 + 0.49 + 0.3025), about 0.9975, so the dot
        // products below stay within -1 to 1.
        final double length = Math.sqrt(0.45 * 0.45 + 0.7 * 0.7 + 0.55 * 0.55);
        LIGHT_X = -0.45 / length;
        LIGHT_Y = 0.7 / length;
        LIGHT_Z = 0.55 / length;
    }

    /** Outline bands as {scale, alpha}, outermost first, for big and small light planets. */
    private static final double[][] BIG_BANDS = {{1.24d, 0.06d}, {1.14d, 0.10d}, {1.06d, 0.16d}};
    private static final double[][] SMALL_BANDS = {{1.30d, 0.10d}, {1.18d, 0.16d}, {1.08d, 0.24d}};

    /** Outline bands for dark planets, drawn with normal blending. */
    private static final double[][] DARK_BANDS = {{1.30d, 0.18d}, {1.18d, 0.30d}, {1.08d, 0.45d}};

    /** Screen pixels per sprite texel aimed for in a terrain cell. */
    private static final double TEXEL_PIXELS = 1.5;

    /**
     * A 3x3 matrix stored by rows, as multiply and rotate read it.
     */
    private final double[] rotation = new double[9];

    // the last point put through rotate
    private final double[] turned = new double[3];

    // the cube's six faces, turned once per planet: screen centre and across/up edge vectors plus the light shade
    private final double[][] faceCentre = new double[6][2];
    private final double[][] faceAcross = new double[6][2];
    private final double[][] faceUp = new double[6][2];
    private final double[] faceShade = new double[6];

    // faces turned toward the viewer for the current planet
    private final boolean[] faceShown = new boolean[6];

    // this planet's ground sprites and which are missing from the atlas; missing ones are drawn as flat colour
    private final TextureAtlasSprite[] sprites = new TextureAtlasSprite[8];
    private final boolean[] missing = new boolean[8];

    // current layout pose and its scale in GUI pixels
    private Matrix4f pose;
    private double scale;

    // count of planets drawn with block cells because no orbit texture was found
    private long blockFaced;

    /** Begins a frame from the layout matrix, whose unit equals scale GUI pixels. */
    void start(Matrix4f pose, double scale) {
        this.pose = pose;
        this.scale = scale;
    }

    /** Draws one planet at its place: the outline bands, then the six faces (orbit texture or block cells). */
    void planet(SkyLayout.Planet planet, TextureAtlas atlas) {
        final Homeworld world = planet.world();

        // take the tilt and spin (radians), turn the six base vectors once, and project the faces
        turn(Math.toRadians(world.pitch()), Math.toRadians(world.roll()), planet.spin());
        for (int face = 0; face < 6; face++) {
            rotate(NORMALS[face]);
            // A face is shown only when its normal points toward the viewer by more than 0.02.
            // This also drops faces seen almost edge-on, which would otherwise project to slivers.
            faceShown[face] = turned[2] > 0.02;
            // Lambert light with an ambient floor: a face turned away from the light keeps 0.42
            // and a face pointing straight at it reaches 1.0, then brightness scales both.
            // Light-facing faces are therefore never black.
            faceShade[face] = (0.42d + 0.58d * Math.max(0, turned[0] * LIGHT_X + turned[1] * LIGHT_Y + turned[2] * LIGHT_Z)) * planet.brightness();
            rotate(PlanetMap.CENTRES[face]);
            faceCentre[face][0] = planet.x() + planet.edge() * turned[0];
            // Screen y grows downward, so the turned y is negated. The across and up vectors below
            // are flipped the same way.
            faceCentre[face][1] = planet.y() - planet.edge() * turned[1];
            rotate(PlanetMap.ACROSS[face]);
            faceAcross[face][0] = planet.edge() * turned[0];
            faceAcross[face][1] = -planet.edge() * turned[1];
            rotate(PlanetMap.UP[face]);
            faceUp[face][0] = planet.edge() * turned[0];
            faceUp[face][1] = -planet.edge() * turned[1];
        }

        // bands first so the faces read on top
        bands(planet);
        // the orbit texture where one exists, block cells otherwise
        final AbstractTexture orbit = PlanetTextures.of(world);
        if (orbit != null) {
            faces(orbit);
        } else {
            // This total only grows; nothing in this class resets it.
            blockFaced += 1;
            cells(planet, atlas);
        }
    }

    /** Count of planets drawn with block cells because no orbit texture was found. */
    long blockFaced() {
        return blockFaced;
    }

    /** The textured globe: each visible face samples the orbit texture through the cube map, quad vertices carrying uv plus shade. */
    private void faces(AbstractTexture orbit) {
        // Faces are drawn opaque so they cover the inner part of the bands drawn before them.
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, orbit.getId());
        final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int face = 0; face < 6; face++) {
            if (!faceShown[face]) continue;
            final float shade = lit(1.0f, faceShade[face]);
            // Corners go round the face in order, and the uv for each comes from PlanetMap for the
            // same face-local point.
            mapped(buffer, face, -0.5, 0.5, shade);
            mapped(buffer, face, 0.5, 0.5, shade);
            mapped(buffer, face, 0.5, -0.5, shade);
            mapped(buffer, face, -0.5, -0.5, shade);
        }
        draw(buffer);
    }

    /** One corner of a face mapped through the cube map: position follows the turned face vectors, uv comes from the reference-orientation map. */
    private void mapped(BufferBuilder buffer, int face, double u, double v, float shade) {
        final double[] uv = PlanetMap.orbitUv(face, u, v);
        final double x = faceCentre[face][0] + u * faceAcross[face][0] + v * faceUp[face][0];
        final double y = faceCentre[face][1] + u * faceAcross[face][1] + v * faceUp[face][1];
        vertex(buffer, x, y).setUv((float) uv[0], (float) uv[1]).setColor(shade, shade, shade, 1.0f);
    }

    /** Faint outline bands around the planet. Light worlds add their light colour; dark worlds blend in a dark halo and then add a thin rim
     * of their rim colour further out. */
    private void bands(SkyLayout.Planet planet) {
        final Homeworld world = planet.world();
        final double[][] bands = world.dark() ? DARK_BANDS : planet.edge() >= 60 ? BIG_BANDS : SMALL_BANDS;

        RenderSystem.enableBlend();
        // Dark worlds use ordinary alpha blending so the halo darkens what is behind it. Light
        // worlds add their colour on top.
        if (world.dark()) RenderSystem.defaultBlendFunc();
        else RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // each band is the visible faces scaled about the planet centre
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        final int colour = world.dark() ? DARK_HALO : world.lightColour();
        // Bands are listed outermost first, so the brighter inner bands are drawn over the faint
        // outer ones.
        for (final double[] band : bands) outline(buffer, planet, band[0], colour, (float) band[1]);
        draw(buffer);

        if (world.dark()) {
            // a faint additive rim just outside the bands
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Scale 1.34 lies just beyond the widest dark band at 1.30.
            outline(buffer, planet, 1.34d, world.rimColour(), 0.06f);
            draw(buffer);
        }

        // The blend function goes back to the default so later drawing does not inherit additive
        // blending.
        RenderSystem.defaultBlendFunc();
    }

    /** One band: the visible faces scaled out from the planet centre. */
    private void outline(BufferBuilder buffer, SkyLayout.Planet planet, double grow, int colour, float alpha) {
        final float r = red(colour), g = green(colour), b = blue(colour);
        for (int face = 0; face < 6; face++) {
            if (!faceShown[face]) continue;
            for (int corner = 0; corner < 4; corner++) {
                // Corners run (-,-), (+,-), (+,+), (-,+), going round the face's edge in order, as
                // a quad needs.
                final double u = corner == 1 || corner == 2 ? 0.5 : -0.5, v = corner >= 2 ? 0.5 : -0.5;
                final double x = faceCentre[face][0] + u * faceAcross[face][0] + v * faceUp[face][0];
                final double y = faceCentre[face][1] + u * faceAcross[face][1] + v * faceUp[face][1];
                // The corner is scaled out from the planet centre. With grow 1.24 it sits 24%
                // further out than the face corner.
                vertex(buffer, planet.x() + (x - planet.x()) * grow, planet.y() + (y - planet.y()) * grow).setColor(r, g, b, alpha);
            }
        }
    }

    /** Block fallback, an NxN grid per face: resolved sprite cells as textured quads, missing sprites as flat solid-colour quads. */
    private void cells(SkyLayout.Planet planet, TextureAtlas atlas) {
        final Homeworld world = planet.world();
        final List<Homeworld.Ground> grounds = world.grounds();
        boolean anyMissing = false;
        // At most 8 grounds fit the sprite and missing arrays, and every map entry must be below
        // grounds.size(). Entries past the size keep the previous planet's values.
        for (int i = 0; i < grounds.size(); i++) {
            sprites[i] = atlas.getSprite(grounds.get(i).sprite());
            missing[i] = sprites[i].contents().name().equals(MissingTextureAtlasSprite.getLocation());
            anyMissing |= missing[i];
        }

        // OA gets a finer grid than the other worlds
        final int cells = world == Homeworlds.OA ? 8 : 4;
        byte[] map = PlanetMap.of(world, cells);
        // sprite texels per cell, aiming at about TEXEL_PIXELS screen pixels per texel, kept within 4 to 16
        final double cellPixels = planet.edge() * scale / cells;
        // Example: edge 60 at scale 2 with 4 cells gives 30 pixels per cell, and 30 / 1.5 = 20
        // texels, which clamps to 16.
        final int texels = Math.clamp(Math.round(cellPixels / TEXEL_PIXELS), 4, 16);

        // pass 1 — textured: one batched buffer for every loaded ground cell of the visible faces
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int face = 0; face < 6; face++) {
            if (!faceShown[face]) continue;
            for (int j = 0; j < cells; j++) {
                for (int i = 0; i < cells; i++) {
                    final int ground = map[PlanetMap.index(face, i, j, cells)];
                    // Missing grounds are left for the flat pass because they need a different
                    // shader and vertex format, and one buffer holds only one format.
                    if (missing[ground]) continue;
                    cell(buffer, planet, face, i, j, cells, grounds.get(ground), sprites[ground], texels);
                }
            }
        }
        draw(buffer);

        // The flat pass and its shader switch are skipped when every sprite resolved.
        if (!anyMissing) return;

        // pass 2 — flat: one batched buffer for every missing ground cell, coloured with the ground's sampled colour
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int face = 0; face < 6; face++) {
            if (!faceShown[face]) continue;
            for (int j = 0; j < cells; j++) {
                for (int i = 0; i < cells; i++) {
                    final int ground = map[PlanetMap.index(face, i, j, cells)];
                    if (!missing[ground]) continue;
                    cell(buffer, planet, face, i, j, cells, grounds.get(ground), null, texels);
                }
            }
        }
        draw(buffer);
    }

    /** One cell: a texels-wide window of the sprite at a random whole-texel offset, so cells with one sprite don't look identical.
     * Flat cells pass a null sprite. */
    private void cell(BufferBuilder buffer, SkyLayout.Planet planet, int face, int i, int j, int cells, Homeworld.Ground ground, TextureAtlasSprite sprite, int texels) {
        final int seed = planet.world().seed();
        // face shade and a touch of random per-cell brightness so the face reads tiled
        final double shade = faceShade[face] * (0.94d + 0.12d * PlanetMap.hash(seed, face, i, j));
        // Textured cells use the tint, which multiplies the sprite's own texels. Flat cells stand
        // in for the sprite with its sampled colour.
        final int colour = sprite == null ? ground.sampled() : ground.tint();
        final float r = lit(red(colour), shade), g = lit(green(colour), shade), b = lit(blue(colour), shade);

        final double u0 = -0.5d + (double) i / cells, u1 = u0 + 1.0d / cells;
        final double v0 = -0.5d + (double) j / cells, v1 = v0 + 1.0d / cells;

        // the sprite window, placed at a random whole-texel offset that keeps it inside the 16-texel sprite
        final float window = texels / 16.0f;
        // The offset is a whole number of texels from 0 to 16 - texels, so the window always ends
        // inside the 16-texel sprite while the hash stays below 1. With texels 4 the offset is 0
        // to 12 texels, and the right edge is at most 12/16 + 4/16 = 1.
        final float left = (float) (Math.floor(PlanetMap.hash(seed + 1, face, i, j) * (17 - texels)) / 16.0d);
        final float top = (float) (Math.floor(PlanetMap.hash(seed + 2, face, i, j) * (17 - texels)) / 16.0d);
        // The face's upper edge (v1) takes the window's top, so sprites stand upright on the face.
        corner(buffer, face, u0, v1, sprite, left, top, r, g, b);
        corner(buffer, face, u1, v1, sprite, left + window, top, r, g, b);
        corner(buffer, face, u1, v0, sprite, left + window, top + window, r, g, b);
        corner(buffer, face, u0, v0, sprite, left, top + window, r, g, b);
    }

    /** Corner at face-local coordinates; cells always tile the face flush, edges mating with the neighbour across. */
    private void corner(BufferBuilder buffer, int face, double u, double v, TextureAtlasSprite sprite, float textureU, float textureV, float r, float g, float b) {
        final double x = faceCentre[face][0] + u * faceAcross[face][0] + v * faceUp[face][0];
        final double y = faceCentre[face][1] + u * faceAcross[face][1] + v * faceUp[face][1];
        if (sprite == null) vertex(buffer, x, y).setColor(r, g, b, 1.0f);
        else vertex(buffer, x, y).setUv(sprite.getU(textureU), sprite.getV(textureV)).setColor(r, g, b, 1.0f);
    }

    /** A faint glow in rings around OA with a slow pulse, drawn additively. */
    void glow(SkyLayout.Planet oa, double diameter, double seconds) {
        // Alphas fall from the innermost ring outward.
        final double[] rings = {0.108, 0.090, 0.072, 0.054, 0.036, 0.018};
        // The pulse swings between 0.84 and 1.00 with a 6-second period.
        final double pulse = 0.92d + 0.08d * Math.sin(2 * Math.PI * seconds / 6.0d);

        final float r = red(OA_GLOW), g = green(OA_GLOW), b = blue(OA_GLOW);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        double inside = 0;
        final int segments = 48;
        for (int ring = 0; ring < rings.length; ring++) {
            // The outer radius runs from 0.45 to 0.95 of the diameter in steps of 0.1. The first
            // ring starts at radius 0, so it is a full disc, and each later ring begins where the
            // previous one ended.
            final double outside = (0.90d + 0.20d * ring) * diameter / 2.0d;
            final float alpha = (float) (rings[ring] * pulse);
            for (int s = 0; s < segments; s++) {
                final double a0 = 2 * Math.PI * s / segments, a1 = 2 * Math.PI * (s + 1) / segments;
                vertex(buffer, oa.x() + Math.cos(a0) * inside, oa.y() + Math.sin(a0) * inside).setColor(r, g, b, alpha);
                vertex(buffer, oa.x() + Math.cos(a0) * outside, oa.y() + Math.sin(a0) * outside).setColor(r, g, b, alpha);
                vertex(buffer, oa.x() + Math.cos(a1) * outside, oa.y() + Math.sin(a1) * outside).setColor(r, g, b, alpha);
                vertex(buffer, oa.x() + Math.cos(a1) * inside, oa.y() + Math.sin(a1) * inside).setColor(r, g, b, alpha);
            }
            inside = outside;
        }
        draw(buffer);
        RenderSystem.defaultBlendFunc();
    }

    /** A filled screen rectangle in one colour, flat alpha across it. */
    void rectangle(BufferBuilder buffer, double x, double y, double width, double height, int colour, float alpha) {
        final float r = red(colour), g = green(colour), b = blue(colour);
        vertex(buffer, x, y).setColor(r, g, b, alpha);
        vertex(buffer, x, y + height).setColor(r, g, b, alpha);
        vertex(buffer, x + width, y + height).setColor(r, g, b, alpha);
        vertex(buffer, x + width, y).setColor(r, g, b, alpha);
    }

    /** An upright square in one colour at depth z. */
    void square(BufferBuilder buffer, double x, double y, double z, double size, int colour, float alpha) {
        final float r = red(colour), g = green(colour), b = blue(colour);
        vertex(buffer, x, y, z).setColor(r, g, b, alpha);
        vertex(buffer, x, y + size, z).setColor(r, g, b, alpha);
        vertex(buffer, x + size, y + size, z).setColor(r, g, b, alpha);
        vertex(buffer, x + size, y, z).setColor(r, g, b, alpha);
    }

    /** A layout point through the pose. */
    VertexConsumer vertex(BufferBuilder buffer, double x, double y) {
        return buffer.addVertex(pose, (float) x, (float) y, 0.0f);
    }

    VertexConsumer vertex(BufferBuilder buffer, double x, double y, double z) {
        return buffer.addVertex(pose, (float) x, (float) y, (float) z);
    }

    static void draw(BufferBuilder buffer) {
        final MeshData mesh = buffer.build();
        // build gives no mesh when nothing was added, for example when every cell was missing or
        // no face was shown, so the draw is skipped.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /** Recomputes the rotation R = Rx(pitch) * Rz(roll) * Ry(spin). */
    private void turn(double pitch, double roll, double spin) {
        final double cp = Math.cos(pitch), sp = Math.sin(pitch);
        final double cr = Math.cos(roll), sr = Math.sin(roll);
        final double cs = Math.cos(spin), ss = Math.sin(spin);
        final double[] x = {1, 0, 0, 0, cp, -sp, 0, sp, cp};
        final double[] z = {cr, -sr, 0, sr, cr, 0, 0, 0, 1};
        final double[] y = {cs, 0, ss, 0, 1, 0, -ss, 0, cs};
        final double[] xz = multiply(x, z);
        System.arraycopy(multiply(xz, y), 0, rotation, 0, 9);
    }

    /** {@link #turned} = R * point: one base vector of a face against the current turn. */
    private void rotate(double[] point) {
        turned[0] = rotation[0] * point[0] + rotation[1] * point[1] + rotation[2] * point[2];
        turned[1] = rotation[3] * point[0] + rotation[4] * point[1] + rotation[5] * point[2];
        turned[2] = rotation[6] * point[0] + rotation[7] * point[1] + rotation[8] * point[2];
    }

    private static double[] multiply(double[] first, double[] second) {
        final double[] out = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                out[row * 3 + column] = first[row * 3] * second[column] + first[row * 3 + 1] * second[3 + column] + first[row * 3 + 2] * second[6 + column];
            }
        }
        return out;
    }

    /** Scales a colour channel by the shade, clamped to 0..1. */
    static float lit(float channel, double shade) {
        // Shades above 1, from brightness or the per-cell factor, would push channels past full,
        // so they are clamped.
        return (float) Math.clamp(channel * shade, 0.0, 1.0);
    }

    static float red(int colour) {
        // Colours are 0xRRGGBB; any byte above the red byte is ignored.
        return ((colour >> 16) & 0xFF) / 255.0f;
    }

    static float green(int colour) {
        return ((colour >> 8) & 0xFF) / 255.0f;
    }

    static float blue(int colour) {
        return (colour & 0xFF) / 255.0f;
    }
}
