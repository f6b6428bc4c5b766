package io.github.priteto.createlanterns.client.cape;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.priteto.createlanterns.CreateLanterns;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * The elytra texture a cape kind wears.
 *
 * <p>A kind with its own drawn elytra texture gets that, flipped and worn on a wider wing model.
 * Any other kind gets a wing laid out from its cape's design.
 */
public final class CapeElytra {
    /** A stock elytra texture. */
    static final int WIDTH = 64;
    /**
     * The wide wing layer's UV space is 64 by 32, whatever the real texture size.
     */
    static final int HEIGHT = 32;
    /** The cape's design, as it sits on a cape texture. */
    static final int CAPE_X = 1, CAPE_Y = 1, CAPE_W = 10, CAPE_H = 16;
    /** Where the made wing goes on the elytra texture, and the stock wing's size. */
    static final int WING_X = 36, WING_Y = 2, WING_W = 10, WING_H = 20, WING_D = 2;
    /** The made wing's shading: the darkened stripes and how much paler it gets towards the tip. */
    static final float STRIPE = 0.85f, TOP_LIGHT = 0.08f;

    /** The wider wing worn with a drawn elytra texture: its texture offset, width and inner edge. */
    static final int WIDE_U = 16, WIDE_W = 15, WIDE_INNER = -10;
    /**
     * model() bakes this layer the first time it is needed, so a definition for it has to exist by
     * then.
     */
    public static final ModelLayerLocation WIDE_WINGS =
            new ModelLayerLocation(CreateLanterns.id("cape_elytra"), "wide");

    /** Kinds that wear another kind's drawn elytra, and the kind whose elytra they wear. */
    private static final Map<String, String> SHARED_ELYTRA = Map.of("superdave031_2", "superdave031");

    /** The texture made for each kind. A kind that got none is cached as empty too. */
    private static final Map<String, Optional<ResourceLocation>> ELYTRAS = new ConcurrentHashMap<>();

    /** The made textures that come from a drawn elytra and so need the wide model. */
    private static final Set<ResourceLocation> WIDE = ConcurrentHashMap.newKeySet();

    @Nullable
    private static ElytraModel<?> wideModel;

    private CapeElytra() {}

    /** The kind whose drawn elytra this one wears. */
    public static String elytraOf(String kind) {
        return SHARED_ELYTRA.getOrDefault(kind, kind);
    }

    /** Where a kind's drawn elytra texture would be. */
    public static ResourceLocation drawn(String kind) {
        return CreateLanterns.id("textures/cape/" + elytraOf(kind) + "_elytra.png");
    }

    /**
     * The elytra texture for this kind, made once and cached, or {@code null} when none could be made.
     */
    @Nullable
    public static ResourceLocation of(String kind) {
        // A kind that failed is cached as empty too, so a missing or broken texture is read only
        // once per kind.
        return ELYTRAS.computeIfAbsent(kind, CapeElytra::find).orElse(null);
    }

    /** Whether this texture has to be worn on the wide model. */
    public static boolean wide(@Nullable ResourceLocation texture) {
        return texture != null && WIDE.contains(texture);
    }

    /** The wide model for a wide texture, the usual one otherwise. */
    public static ElytraModel<?> model(ElytraModel<?> usual, @Nullable ResourceLocation texture) {
        if (!wide(texture)) {
            return usual;
        }
        if (wideModel == null) {
            wideModel = new ElytraModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(WIDE_WINGS));
        }
        return wideModel;
    }

    /** Two wider wings, each turned 15 degrees out. */
    public static LayerDefinition wideWings() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // 15 degrees is about 0.262 radians. The z turn has the opposite sign on each wing, so
        // both spread outwards.
        float turn = (float) Math.toRadians(15);
        // Grows each box by 1 on every side.
        CubeDeformation grow = new CubeDeformation(1.0F);
        root.addOrReplaceChild("left_wing", CubeListBuilder.create()
                        .texOffs(WIDE_U, 0).addBox(WIDE_INNER, 0.0F, 0.0F, WIDE_W, WING_H, WING_D, grow),
                PartPose.offsetAndRotation(WING_W / 2.0F, 0.0F, 0.0F, turn, 0.0F, -turn));
        root.addOrReplaceChild("right_wing", CubeListBuilder.create()
                        .texOffs(WIDE_U, 0).mirror().addBox(-WING_W / 2.0F, 0.0F, 0.0F, WIDE_W, WING_H, WING_D, grow),
                PartPose.offsetAndRotation(-WING_W / 2.0F, 0.0F, 0.0F, turn, 0.0F, turn));
        return LayerDefinition.create(mesh, WIDTH, HEIGHT);
    }

    /** An image's pixels, row by row. */
    record Picture(int[] pixels, int width, int height) {
        /** A pixel in ABGR, which is what {@link NativeImage} stores. */
        int at(int x, int y) {
            // Row-major indexing. An x past the width wraps onto the next row without an error.
            return pixels[y * width + x];
        }
    }

    private static Optional<ResourceLocation> find(String kind) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        try {
            Picture own = read(resources, drawn(kind));
            int[] wing;
            int width;
            int height;
            if (own != null) {
                // A drawn elytra is used as it is, flipped top to bottom across the wing's face.
                wing = flipped(own).pixels();
                width = own.width();
                height = own.height();
            } else {
                Picture cape = read(resources, Capes.texture(kind));
                if (cape == null) {
                    return Optional.empty();
                }
                // The made texture has the cape texture's size.
                width = cape.width();
                height = cape.height();
                wing = wing(capeDesign(cape), width, height);
            }
            // The image has the source's size, so the texture keeps the UV scale of the picture it
            // came from.
            NativeImage image = new NativeImage(width, height, true);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // setPixelRGBA takes the same ABGR-packed ints that getPixelRGBA gave, so no
                    // channels are swapped.
                    image.setPixelRGBA(x, y, wing[y * width + x]);
                }
            }
            // One id per kind. Kinds that share a drawn elytra still get separate textures.
            ResourceLocation id = CreateLanterns.id("dynamic/cape_elytra/" + kind);
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
            // Only drawn elytras are marked wide. Made wings fit the stock model.
            if (own != null) {
                WIDE.add(id);
            }
            return Optional.of(id);
        } catch (IOException | RuntimeException e) {
            CreateLanterns.LOGGER.warn("Could not lay the {} cape out as an elytra. "
                    + "Its elytra keeps the game's look", kind, e);
            return Optional.empty();
        }
    }

    /** A resource's pixels, or {@code null} when it is not there. */
    @Nullable
    private static Picture read(ResourceManager resources, ResourceLocation id) throws IOException {
        // A missing resource gives null rather than an exception. A broken image still throws.
        Optional<Resource> resource = resources.getResource(id);
        if (resource.isEmpty()) {
            return null;
        }
        // Both the stream and the native image are closed once the pixels are copied out.
        try (InputStream in = resource.get().open();
             NativeImage image = NativeImage.read(in)) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = image.getPixelRGBA(x, y);
                }
            }
            return new Picture(pixels, width, height);
        }
    }

    /** The cape's design, cut out of its texture at the texture's scale. */
    static Picture capeDesign(Picture cape) {
        // Scale is how many times 64 fits in the width, at least 1. A 128-wide cape gives scale 2
        // and cuts 20 by 32 pixels from (2, 2).
        int scale = Math.max(1, cape.width() / 64);
        return crop(cape, CAPE_X * scale, CAPE_Y * scale, CAPE_W * scale, CAPE_H * scale);
    }

    /**
     * The wide wing's back face, flipped top to bottom. Everything else is left transparent.
     */
    static Picture flipped(Picture art) {
        int scale = Math.max(1, art.width() / 64);
        int top = WING_Y * scale;
        // At scale 1, rows 2 to 21 are swapped end for end: row 2 goes to 21, row 3 to 20.
        int bottom = (WING_Y + WING_H) * scale - 1;
        // At scale 1 this covers columns 35 to 49. Right is clamped to the image width.
        int left = 35 * scale;
        int right = Math.min(art.width(), 50 * scale);
        int[] out = new int[art.pixels().length];
        for (int y = top; y <= bottom && y < art.height(); y++) {
            int ty = top + bottom - y;
            // Only the wing's rows and columns are copied. Every other pixel stays 0, fully
            // transparent.
            System.arraycopy(art.pixels(), y * art.width() + left, out, ty * art.width() + left, right - left);
        }
        return new Picture(out, art.width(), art.height());
    }

    private static Picture crop(Picture from, int x0, int y0, int width, int height) {
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            // The region must lie inside the source, or arraycopy throws. find catches that.
            System.arraycopy(from.pixels(), (y0 + y) * from.width() + x0, out, y * width, width);
        }
        return new Picture(out, width, height);
    }

    /** Whether a pixel is at least half opaque. */
    static boolean opaque(int abgr) {
        // The unsigned shift reads alpha 0xFF as 255, not -1. The threshold is 128.
        return abgr >>> 24 >= 0x80;
    }

    /** The first column of the made wing at this row. */
    static int wingLeft(int row) {
        // The inner edge steps in towards the bottom: rows 0-12 start at column 0, rows 13-15 at
        // 1, rows 16-17 at 2, and later rows at 3.
        return row < 13 ? 0 : row < 16 ? 1 : row < 18 ? 2 : 3;
    }

    /** The column after the last one of the made wing at this row. */
    static int wingRight(int row) {
        // The outer edge widens row by row: row 0 ends before column 6, row 4 before 8, and row 8
        // on reaches 10.
        return Math.min(10, 6 + row / 2);
    }

    /**
     * How bright a pixel of the made wing is: a little paler towards the bottom, and darker along
     * diagonal stripes every third column.
     */
    static float shade(int column, int row) {
        // Row 0 gives 1.0 and row 19 gives 0.92.
        float light = 1.0F - TOP_LIGHT * row / (WING_H - 1);
        // floorMod keeps the test right when column - row/2 is negative. Column 0 at row 2 gives
        // 2, so it is not striped.
        return Math.floorMod(column - row / 2, 3) == 0 ? light * STRIPE : light;
    }

    /**
     * The cape's design stretched over the wing's shape, made opaque and shaded.
     */
    static int[] wing(Picture design, int width, int height) {
        int[] out = new int[width * height];
        int scale = Math.max(1, width / 64);
        // The loops run in texture pixels, while row and column are in 64-wide units, so the shape
        // holds at any scale.
        for (int y = 0; y < WING_H * scale; y++) {
            int row = y / scale;
            for (int x = 0; x < WING_W * scale; x++) {
                int column = x / scale;
                if (column < wingLeft(row) || column >= wingRight(row)) {
                    continue;
                }
                // Nearest-pixel stretch: the 10 by 16 design spans a 10 by 20 wing, so some design
                // rows repeat. min keeps the last index inside the design.
                int dx = Math.min(design.width() - 1, x * design.width() / (WING_W * scale));
                int dy = Math.min(design.height() - 1, y * design.height() / (WING_H * scale));
                // Written from (36, 2) times scale. Outside the shape, pixels stay transparent.
                out[(WING_Y * scale + y) * width + WING_X * scale + x] =
                        shaded(design.at(dx, dy) | 0xFF000000, shade(column, row));
            }
        }
        return out;
    }

    private static int shaded(int abgr, float shade) {
        // Each channel is scaled on its own. A shade of at most 1 keeps it within 0 to 255.
        int r = Math.round((abgr & 0xFF) * shade);
        int g = Math.round((abgr >> 8 & 0xFF) * shade);
        int b = Math.round((abgr >> 16 & 0xFF) * shade);
        return 0xFF000000 | b << 16 | g << 8 | r;
    }
}
