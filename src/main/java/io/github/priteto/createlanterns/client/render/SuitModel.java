package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.ring.SuitStyle;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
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

/** The hard-light suit's model layers and the textures built for them at runtime. */
public final class SuitModel {
  /** The suit's main layers, wide and slim arms. */
  public static final ModelLayerLocation WIDE =
      new ModelLayerLocation(CreateLanterns.id("hardlight_suit"), "main");
  public static final ModelLayerLocation SLIM =
      new ModelLayerLocation(CreateLanterns.id("hardlight_suit_slim"), "main");

  /** The outer layers, inflated further out than the main ones. */
  public static final ModelLayerLocation WIDE_OUTER =
      new ModelLayerLocation(CreateLanterns.id("hardlight_suit"), "outer");
  public static final ModelLayerLocation SLIM_OUTER =
      new ModelLayerLocation(CreateLanterns.id("hardlight_suit_slim"), "outer");

  /** Tight variants of the main and outer layers. */
  public static final ModelLayerLocation WIDE_TIGHT =
      new ModelLayerLocation(CreateLanterns.id("hardlight_suit"), "tight");
  public static final ModelLayerLocation SLIM_TIGHT =
      new ModelLayerLocation(CreateLanterns.id("hardlight_suit_slim"), "tight");
  public static final ModelLayerLocation WIDE_TIGHT_OUTER =
      new ModelLayerLocation(CreateLanterns.id("hardlight_suit"), "tight_outer");
  public static final ModelLayerLocation SLIM_TIGHT_OUTER =
      new ModelLayerLocation(CreateLanterns.id("hardlight_suit_slim"), "tight_outer");

  /** Inflation of the outer layer and its plate. */
  static final float OUTER_INFLATION = 0.57F;

  /** Inflation of the tight outer layer and its plate. */
  static final float TIGHT_OUTER_INFLATION = 0.25F;

  /** A suit's textures: the base, optional glow and mark layers, and where the
   * mark sits on the chest. */
  public record Design(ResourceLocation texture, boolean head, @Nullable ResourceLocation light,
                       @Nullable ResourceLocation mark, float markAcross, float markDown,
                       @Nullable Emblem emblem) {
    public boolean marked() {
      return mark != null || emblem != null;
    }

    public @Nullable ResourceLocation light() {
      return light;
    }

    public @Nullable ResourceLocation mark() {
      return mark;
    }

    public @Nullable Emblem emblem() {
      return emblem;
    }
  }

  /** An emblem texture and its full-bright copy. */
  public record Emblem(ResourceLocation texture, ResourceLocation glow) {}

  /**
   * This map holds both single-suit and mixed designs; their keys differ in shape.
   */
  private static final Map<String, Optional<Design>> DESIGNS = new ConcurrentHashMap<>();
  /** Emblems, cut once per spectrum and art. */
  private static final Map<String, Optional<Emblem>> EMBLEMS = new ConcurrentHashMap<>();

  /** A single opaque white pixel, registered on first use. */
  private static @Nullable ResourceLocation white;

  /** The plate models, built on first use. */
  private static @Nullable ModelPart plate;
  private static @Nullable ModelPart tightPlate;

  /** The design for a spectrum and style, or the other style's if this one has none. */
  public static @Nullable Design design(Spectrum spectrum, SuitStyle style, boolean slim) {
    Design wanted = load(spectrum, style, slim);
    // If neither style has a design, this returns null.
    return wanted != null ? wanted : load(spectrum, style.other(), slim);
  }

  private static @Nullable Design load(Spectrum spectrum, SuitStyle style, boolean slim) {
    String key = spectrum.name() + "_" + style.getSerializedName() + (slim ? "_slim" : "_wide");
    // Misses are cached as an empty Optional. ConcurrentHashMap stores no null values, so a null
    // result would leave no entry and the files would be read again on every call.
    return DESIGNS.computeIfAbsent(key, k -> Optional.ofNullable(read(spectrum, style, slim, k)))
        .orElse(null);
  }

  /** Two suits on one body, a side each — {@code firstRight} naming which side
   * wears {@code first}'s. The emblem is always the first suit's. */
  public static @Nullable Design mixed(
      Spectrum first, SuitStyle firstStyle, Spectrum second, SuitStyle secondStyle,
      boolean slim, boolean firstRight) {
    String key = pair(first, firstStyle, second, secondStyle, slim, firstRight);
    // The mapping function must not update DESIGNS itself. It only touches EMBLEMS and the texture
    // manager, as read's does, and halves' function only calls into DESIGNS, not HALVES.
    return DESIGNS.computeIfAbsent(key, k -> {
      // Sources are not cached, so each uncached mixed or split suit reads both sheets again.
      Source a = source(first, firstStyle, slim), b = source(second, secondStyle, slim);
      if (a == null || b == null) return Optional.<Design>empty();
      int[] pixels = new int[64 * 64], own = new int[pixels.length];
      boolean[] mark = new boolean[pixels.length];
      boolean head = false;
      for (int i = 0; i < pixels.length; i++) {
        boolean right = SuitHalves.right(i % 64, i / 64);
        // Each pixel comes from the suit on its side, and the glow colour and mark come along with
        // it.
        Source from = right == firstRight ? a : b;
        pixels[i] = from.pixels[i];
        own[i] = from.own;
        mark[i] = from.mark[i];
        // The head counts as drawn if any visible pixel lies in the top 16 rows.
        if (i / 64 < HEAD_ROWS && (pixels[i] >>> 24) != 0) head = true;
      }
      String path = "suit_mixed/" + k;
      NativeImage image = new NativeImage(64, 64, true);
      for (int i = 0; i < pixels.length; i++)
        image.setPixelRGBA(i % 64, i / 64, abgr(pixels[i]));
      return Optional.of(build(path, register(path, image), head, pixels, own, mark, a.emblem));
    }).orElse(null);
  }

  private static String pair(
      Spectrum a, SuitStyle as, Spectrum b, SuitStyle bs, boolean slim, boolean firstRight) {
    // The key encodes both suits, the arms and the side, so swapping first and second, or the
    // side, gives a separate entry.
    return a.name() + "_" + as.getSerializedName() + "_" + b.name() + "_" + bs.getSerializedName()
        + (slim ? "_slim" : "_wide") + (firstRight ? "_r" : "_l");
  }

  /** A mixed suit as its two halves, the whole, and the glowing seam between
   * them if there is one. */
  public record Halves(Design first, Design second, Design whole,
                       @Nullable ResourceLocation seam) {}

  private static final Map<String, Optional<Halves>> HALVES = new ConcurrentHashMap<>();

  /** How far each side's seam colour leans toward the other side's. */
  private static final float SEAM_MIX = 0.4F;
  private static final int SKIN = 64, HEAD_ROWS = 16;

  public static @Nullable Halves halves(
      Spectrum first, SuitStyle firstStyle, Spectrum second, SuitStyle secondStyle,
      boolean slim, boolean firstRight) {
    String key = pair(first, firstStyle, second, secondStyle, slim, firstRight);
    return HALVES.computeIfAbsent(key, k -> {
      Design whole = mixed(first, firstStyle, second, secondStyle, slim, firstRight);
      Source a = source(first, firstStyle, slim), b = source(second, secondStyle, slim);
      if (whole == null || a == null || b == null) return Optional.<Halves>empty();
      // Both halves take the whole suit's head flag, so a half whose side has no head pixels still
      // agrees with the whole.
      Design one = half(k + "_1", a, true, firstRight, whole.head()),
          other = half(k + "_2", b, false, firstRight, whole.head());

      // the seam: drawn pixels on the split line glow in their side's colour
      // mixed toward the other side's.
      int size = SKIN * SKIN;
      NativeImage seam = new NativeImage(SKIN, SKIN, true);
      boolean any = false;
      // The primaries are forced opaque before mixing.
      int firstLight = 0xFF000000 | first.palette().primary(),
          secondLight = 0xFF000000 | second.palette().primary();
      for (int i = 0; i < size; i++) {
        int u = i % SKIN, v = i / SKIN;
        boolean right = SuitHalves.right(u, v);
        Source from = right == firstRight ? a : b;
        // Only seam pixels that the owning side actually draws get lit. Everything else is cleared
        // to 0.
        if (SuitHalves.seam(u, v) && (from.pixels[i] >>> 24) != 0) {
          int own = from == a ? firstLight : secondLight,
              theirs = from == a ? secondLight : firstLight;
          int mixed = Spectrum.Palette.mix(own, theirs, SEAM_MIX);
          // A weight of 1 gives the seam full brightness.
          seam.setPixelRGBA(u, v, abgr(SuitGlow.premultiply(0xFF000000 | mixed, 1f)));
          any = true;
        } else seam.setPixelRGBA(u, v, 0);
      }
      // The seam texture exists only if some seam pixel was drawn. An unused image is closed
      // rather than registered.
      ResourceLocation seamId = any ? register("suit_seam/" + k, seam) : null;
      if (!any) seam.close();
      return Optional.of(new Halves(one, other, whole, seamId));
    }).orElse(null);
  }

  /** One side of a split suit, the other side left clear. Only the first half
   * keeps the emblem. */
  private static Design half(
      String key, Source source, boolean first, boolean firstRight, boolean head) {
    int size = 64 * 64;
    int[] pixels = new int[size], own = new int[size];
    boolean[] mark = new boolean[size];
    for (int i = 0; i < size; i++) {
      // A pixel belongs to this half when its side matches the first suit's side for the first
      // half, or the opposite side for the second.
      boolean mine = (SuitHalves.right(i % 64, i / 64) == firstRight) == first;
      pixels[i] = mine ? source.pixels[i] : 0;
      // The glow colour is filled everywhere, including cleared pixels, so build sees one value
      // per pixel.
      own[i] = source.own;
      mark[i] = mine && source.mark[i];
    }
    String path = "suit_half/" + key;
    NativeImage image = new NativeImage(64, 64, true);
    for (int i = 0; i < size; i++) image.setPixelRGBA(i % 64, i / 64, abgr(pixels[i]));
    return build(path, register(path, image), head, pixels, own, mark,
        first ? source.emblem : null);
  }

  /** A suit read off its sheet before anything is drawn: its pixels, its own
   * glow colour, its mark mask and its emblem. */
  private record Source(int[] pixels, int own, boolean[] mark, @Nullable Emblem emblem) {}

  private static @Nullable Source source(Spectrum spectrum, SuitStyle style, boolean slim) {
    Source wanted = loadSource(spectrum, style, slim);
    return wanted != null ? wanted : loadSource(spectrum, style.other(), slim);
  }

  private static @Nullable Source loadSource(
      Spectrum spectrum, SuitStyle style, boolean slim) {
    ResourceManager resources = Minecraft.getInstance().getResourceManager();
    String key = spectrum.name() + (slim ? "_slim" : "_wide");

    int[] pixels = new int[64 * 64];
    boolean[] mark = new boolean[64 * 64];
    Emblem emblem = null;
    try {
      if (layout(spectrum, style)) {
        // the V4 style reads the first art, any other style the second.
        boolean second = style != SuitStyle.V4;
        Art art = v4Art(spectrum, second);
        if (art == null) return null;
        // the suit cut out of the artists' sheet into a 64x64 skin.
        int[] skin = SuitV4.skin(art.pixels(), art.width(), art.height());
        // A null skin means the art's size matched none of the layouts SuitV4 cuts from.
        if (skin == null) {
          CreateLanterns.LOGGER.warn(
              "The {} V4 suit is {} by {}, not the artists' {}, {} or {} by {} layout."
                  + " Leaving it off",
              spectrum.name(), art.width(), art.height(), 98, 80, 128, 64);
          return null;
        }
        // A slim skin is derived from the wide cut, not read separately.
        System.arraycopy(slim ? SuitV4.slim(skin) : skin, 0, pixels, 0, pixels.length);

        // the emblem cut from the same art.
        emblem = emblem(spectrum, second);
      } else {
        Optional<Resource> drawn = resources.getResource(drawn(key));
        if (drawn.isEmpty()) return null;
        // Try-with-resources skips a null resource, so a missing or unreadable mask is simply not
        // closed. Only a failure reading the suit itself raises IOException and drops the suit.
        try (NativeImage suit = read(drawn.get());
             NativeImage mask = resources.getResource(CreateLanterns.id(
                 "textures/entity/hardlight_suit_design_" + key + "_emblem.png"))
                 .map(SuitModel::readOrNull).orElse(null)) {
          // A sheet smaller than 64x64 leaves the uncovered pixels at 0, which is fully
          // transparent.
          copy(suit, pixels);
          if (mask != null) masked(mask, mark);
        }
      }
    } catch (IOException e) {
      CreateLanterns.LOGGER.warn("Could not read the {} suit ({}). Leaving it off",
          key, style.getSerializedName(), e);
      return null;
    }

    // a light spectrum whose primary glows takes the drawing's main colour as
    // its own glow colour; otherwise none.
    int own = !spectrum.dark()
        && SuitGlow.weight(0xFF000000 | spectrum.palette().primary(),
            spectrum.palette().primary()) != 0f
            ? SuitGlow.findMainColour(pixels) : 0;
    return new Source(pixels, own, mark, emblem);
  }

  /** The path of a drawn suit texture. */
  private static ResourceLocation drawn(String key) {
    return CreateLanterns.id("textures/entity/hardlight_suit_design_" + key + ".png");
  }

  /** The path of a spectrum's V4 art — {@code _2} for the second one. */
  private static ResourceLocation v4(String light, boolean second) {
    return CreateLanterns.id(
        "textures/entity/hardlight_suit_v4_" + light + (second ? "_2" : "") + ".png");
  }

  /** Whether the suit is read from V4 art: always for the V4 style, otherwise
   * when the spectrum has a second V4 art. */
  private static boolean layout(Spectrum spectrum, SuitStyle style) {
    // Any style goes through V4 art once the spectrum has a _2 sheet. The resource manager is
    // asked again on every call.
    return style == SuitStyle.V4
        || Minecraft.getInstance().getResourceManager().getResource(
            v4(spectrum.name(), true)).isPresent();
  }

  /** Art read from a sheet at its own size. */
  private record Art(int[] pixels, int width, int height) {}

  /** The spectrum's own V4 art, or for a first art the art of the spectrum it
   * borrows from, recoloured to its palette. */
  private static @Nullable Art v4Art(Spectrum spectrum, boolean second) throws IOException {
    ResourceManager resources = Minecraft.getInstance().getResourceManager();
    Optional<Resource> own = resources.getResource(v4(spectrum.name(), second));
    // A spectrum's own art is used as drawn, without recolouring.
    if (own.isPresent()) return art(own.get(), null);

    // Only the first art can be borrowed. A missing second art means no art at all.
    String borrowed = second ? null : SuitStandIn.borrows(spectrum.name());
    if (borrowed == null) return null;
    Optional<Resource> theirs = resources.getResource(v4(borrowed, false));
    return theirs.isPresent() ? art(theirs.get(), spectrum.palette()) : null;
  }

  private static Art art(Resource resource, @Nullable Spectrum.Palette recolour)
      throws IOException {
    try (NativeImage image = read(resource)) {
      int[] pixels = pixels(image);
      return new Art(recolour == null ? pixels : SuitStandIn.recolour(pixels, recolour),
          image.getWidth(), image.getHeight());
    }
  }

  /** The emblem cut from a spectrum's V4 art and its full-bright copy, or none
   * where the art has no visible emblem. */
  private static @Nullable Emblem emblem(Spectrum spectrum, boolean second) {
    // Emblems are cached per spectrum and art, with the second art keyed by the _2 suffix, and an
    // art with no emblem is cached as empty.
    return EMBLEMS.computeIfAbsent(spectrum.name() + (second ? "_2" : ""), name -> {
      int[] emblem;
      int size;
      try {
        Art art = v4Art(spectrum, second);
        if (art == null) return Optional.<Emblem>empty();
        emblem = SuitV4.emblem(art.pixels(), art.width(), art.height());
        size = SuitV4.emblemSize(art.width());
      } catch (IOException e) {
        // the suit is still drawn without its emblem.
        CreateLanterns.LOGGER.warn(
            "Could not read the {} V4 suit's emblem. Leaving it off", name, e);
        return Optional.empty();
      }
      if (emblem == null) return Optional.empty();

      NativeImage drawn = new NativeImage(size, size, true);
      NativeImage light = new NativeImage(size, size, true);
      boolean any = false;
      for (int i = 0; i < emblem.length; i++) {
        int x = i % size, y = i / size;
        drawn.setPixelRGBA(x, y, abgr(emblem[i]));
        light.setPixelRGBA(x, y, abgr(SuitGlow.premultiply(emblem[i], 1f)));
        // An emblem with no visible pixel is dropped, and both its images are closed.
        any |= (emblem[i] >>> 24) != 0;
      }
      if (!any) {
        drawn.close();
        light.close();
        return Optional.empty();
      }
      return Optional.of(new Emblem(
          register("suit_emblem/" + name, drawn),
          register("suit_emblem_light/" + name, light)));
    }).orElse(null);
  }

  private static @Nullable Design read(
      Spectrum spectrum, SuitStyle style, boolean slim, String key) {
    Source source = loadSource(spectrum, style, slim);
    if (source == null) return null;

    int[] own = new int[source.pixels.length];
    Arrays.fill(own, source.own);
    // the head counts as drawn if any pixel in its rows is visible.
    boolean head = false;
    // 64 * 16 = 1024 pixels cover rows 0 to 15.
    for (int i = 0; i < 64 * HEAD_ROWS; i++) head |= (source.pixels[i] >>> 24) != 0;

    // V4 art is registered as a texture of its own; a drawn suit uses its file.
    ResourceLocation texture;
    // V4 pixels exist only in memory and need a texture of their own. A drawn suit reuses its
    // file's location.
    if (layout(spectrum, style)) {
      NativeImage image = new NativeImage(64, 64, true);
      for (int i = 0; i < source.pixels.length; i++)
        image.setPixelRGBA(i % 64, i / 64, abgr(source.pixels[i]));
      texture = register("suit_v4/" + key, image);
    } else {
      texture = drawn(spectrum.name() + (slim ? "_slim" : "_wide"));
    }
    return build(key, texture, head, source.pixels, own, source.mark, source.emblem);
  }

  /** The plates at the outer and tight outer inflations. */
  static final SuitV4.Plate PLATE = SuitV4.plate(SuitModel.OUTER_INFLATION),
      TIGHT_PLATE = SuitV4.plate(SuitModel.TIGHT_OUTER_INFLATION);

  /** Where a drawn mark's offsets are measured from on the sheet. */
  private static final float CHEST_MIDDLE_U = 24f, CHEST_TOP = 20f, OUTER_CHEST_TOP = 36f;

  /** Builds the glow and mark textures for a suit's pixels. */
  private static Design build(String key, ResourceLocation texture, boolean head, int[] pixels,
                              int[] own, boolean[] mark, @Nullable Emblem emblem) {
    // the glow: each pixel weighted against its own colour, none inside the mark.
    NativeImage light = new NativeImage(64, 64, true);
    NativeImage mining = new NativeImage(64, 64, true);
    boolean lit = false;
    int markers = 0;
    float across = 0f, down = 0f;
    for (int i = 0; i < pixels.length; i++) {
      int x = i % 64, y = i / 64;
      int argb = pixels[i];
      // A mark pixel counts only where it is visible. It gets no glow in the light layer and goes
      // to the mark layer at full brightness instead.
      boolean emblematic = mark[i] && (argb >>> 24) != 0;
      float weight = emblematic ? 0f : SuitGlow.weight(argb, own[i]);
      lit |= weight > 0f;
      light.setPixelRGBA(x, y, abgr(SuitGlow.premultiply(argb, weight)));
      mining.setPixelRGBA(x, y, emblematic ? abgr(SuitGlow.premultiply(argb, 1f)) : 0);

      if (emblematic) {
        markers++;
        // Offsets are taken from each pixel's centre. For example, x=23 gives 23.5 - 24 = -0.5,
        // and y=21 gives 21.5 - 20 = 1.5 from the main chest top.
        across += x + 0.5f - CHEST_MIDDLE_U;
        // Rows from 36 down are measured from the outer chest top, so y=40 gives 40.5 - 36 = 4.5.
        down += y + 0.5f - (y >= OUTER_CHEST_TOP ? OUTER_CHEST_TOP : CHEST_TOP);
      }
    }
    // A layer is registered only if it has content. Otherwise it is closed, since nothing else
    // holds its native memory.
    ResourceLocation lightId = lit ? register("suit_light/" + key, light) : null;
    if (!lit) light.close();
    ResourceLocation mineId = markers > 0 ? register("suit_mark/" + key, mining) : null;
    if (markers == 0) mining.close();

    // an emblem sits on the plate; a drawn mark at its pixels' average offset.
    if (emblem != null) return new Design(texture, head, lightId, mineId, PLATE.across(),
        PLATE.down(), emblem);
    // With no mark pixels the offsets stay 0, which avoids dividing by zero.
    return new Design(texture, head, lightId, mineId,
        markers > 0 ? across / markers : 0f, markers > 0 ? down / markers : 0f, null);
  }

  /** The image as tightly packed ARGB, at its own size. */
  private static int[] pixels(NativeImage image) {
    int width = image.getWidth(), height = image.getHeight();
    int[] out = new int[width * height];
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        out[y * width + x] = argb(image.getPixelRGBA(x, y));
    return out;
  }

  /** Copies at most the top-left 64x64 of an image into a 64-wide ARGB sheet. */
  private static void copy(NativeImage image, int[] out) {
    // Only the top-left 64x64 is read; anything larger is ignored.
    for (int y = 0; y < Math.min(64, image.getHeight()); y++)
      for (int x = 0; x < Math.min(64, image.getWidth()); x++)
        out[y * 64 + x] = argb(image.getPixelRGBA(x, y));
  }

  /** A mask read to working form: any coverage at all claims the pixel. */
  private static void masked(NativeImage mask, boolean[] out) {
    for (int y = 0; y < Math.min(64, mask.getHeight()); y++)
      for (int x = 0; x < Math.min(64, mask.getWidth()); x++)
        out[y * 64 + x] = (mask.getPixelRGBA(x, y) >>> 24) != 0;
  }

  public static ResourceLocation white() {
    // The pixel is registered once, and later calls return the same location.
    if (white == null) {
      NativeImage image = new NativeImage(1, 1, true);
      // All channels are 0xFF, so the channel order does not matter here.
      image.setPixelRGBA(0, 0, 0xFFFFFFFF);
      white = register("suit_white", image);
    }
    return white;
  }

  /** The plate model for the given tightness, built on first use. */
  public static net.minecraft.client.model.geom.ModelPart plate(boolean tight) {
    if (tight) {
      // Each plate model is built once from its plate and then reused.
      if (tightPlate == null) tightPlate = SuitV4.model(TIGHT_PLATE);
      return tightPlate;
    }
    if (plate == null) plate = SuitV4.model(PLATE);
    return plate;
  }

  /** The main layer for the given arms and tightness. */
  public static ModelLayerLocation inner(boolean slim, boolean tight) {
    if (tight) return slim ? SLIM_TIGHT : WIDE_TIGHT;
    return slim ? SLIM : WIDE;
  }

  /** The outer layer for the given arms and tightness. */
  public static ModelLayerLocation outer(boolean slim, boolean tight) {
    if (tight) return slim ? SLIM_TIGHT_OUTER : WIDE_TIGHT_OUTER;
    return slim ? SLIM_OUTER : WIDE_OUTER;
  }

  private static NativeImage read(Resource resource) throws IOException {
    try (InputStream in = resource.open()) {
      return NativeImage.read(in);
    }
  }

  private static @Nullable NativeImage readOrNull(Resource resource) {
    try {
      return read(resource);
    } catch (IOException e) {
      return null;
    }
  }

  private static ResourceLocation register(String path, NativeImage image) {
    ResourceLocation id = CreateLanterns.id("dynamic/" + path);
    // Every dynamic texture lives under the mod's dynamic/ path.
    Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
    return id;
  }

  /** {@link NativeImage}'s channel order against the ARGB everything here is
   * counted in. */
  private static int argb(int abgr) {
    // Swaps the first and third bytes and keeps alpha and green, so 0xAABBGGRR becomes 0xAARRGGBB.
    // The signed shift is harmless because the result is masked to one byte.
    return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
  }

  private static int abgr(int argb) {
    // The swap is its own inverse, so converting back is the same operation.
    return argb(argb);
  }

  private static final CubeDeformation BODY = new CubeDeformation(0.32F);

  private SuitModel() {
  }

  /** The main suit layer, inflated over the body. */
  public static net.minecraft.client.model.geom.builders.LayerDefinition create(boolean slim) {
    return create(slim, BODY);
  }

  /** The main suit layer without inflation. */
  public static net.minecraft.client.model.geom.builders.LayerDefinition createTight(boolean slim) {
    return create(slim, CubeDeformation.NONE);
  }

  private static net.minecraft.client.model.geom.builders.LayerDefinition create(
      boolean slim, CubeDeformation body) {
    // The mesh supplies the head, body and right leg at this inflation. The arms and left leg
    // below replace its versions.
    MeshDefinition mesh = HumanoidModel.createMesh(body, 0f);
    PartDefinition root = mesh.getRoot();

    // Slim arms are one pixel narrower and pivot half a pixel lower.
    float arm = slim ? 3f : 4f;
    float clavicle = slim ? 2.5f : 2f;

    // the arms sized to the arm width and the left leg on its own texture slot,
    // replacing the mesh's boxes.
    root.addOrReplaceChild("right_arm",
        CubeListBuilder.create()
            .texOffs(40, 16)
            .addBox(slim ? -2f : -3f, -2f, -2f, arm, 12f, 4f, body),
        PartPose.offset(-5f, clavicle, 0f));

    // The left arm and left leg use the skin's own left-limb slots at row 48 rather than mirroring
    // the right ones.
    root.addOrReplaceChild("left_arm",
        CubeListBuilder.create()
            .texOffs(32, 48)
            .addBox(-1f, -2f, -2f, arm, 12f, 4f, body),
        PartPose.offset(5f, clavicle, 0f));

    root.addOrReplaceChild("left_leg",
        CubeListBuilder.create()
            .texOffs(16, 48)
            .addBox(-2f, 0f, -2f, 4f, 12f, 4f, body),
        PartPose.offset(1.9f, 12f, 0f));

    // Texture coordinates assume a 64x64 skin, matching the sheets built above.
    return LayerDefinition.create(mesh, 64, 64);
  }

  private static final CubeDeformation OUTER = new CubeDeformation(OUTER_INFLATION);
  private static final CubeDeformation TIGHT_OUTER =
      new CubeDeformation(TIGHT_OUTER_INFLATION);

  /** The outer suit layer, head and body parts alike inflated. */
  public static net.minecraft.client.model.geom.builders.LayerDefinition createOuter(boolean slim) {
    return createOuter(slim, OUTER, OUTER);
  }

  /** The tight outer suit layer, with the head left uninflated. */
  public static net.minecraft.client.model.geom.builders.LayerDefinition createTightOuter(
      boolean slim) {
    return createOuter(slim, CubeDeformation.NONE, TIGHT_OUTER);
  }

  private static net.minecraft.client.model.geom.builders.LayerDefinition createOuter(
      boolean slim, CubeDeformation head, CubeDeformation outer) {
    // Only the head keeps this deformation, because every other part is replaced at the outer
    // inflation.
    MeshDefinition mesh = HumanoidModel.createMesh(head, 0f);
    PartDefinition root = mesh.getRoot();

    float arm = slim ? 3f : 4f;
    float clavicle = slim ? 2.5f : 2f;

    // body, arms and legs on the skin's outer layer slots.
    root.addOrReplaceChild("body",
        CubeListBuilder.create().texOffs(16, 32)
            .addBox(-4f, 0f, -2f, 8f, 12f, 4f, outer),
        PartPose.ZERO);

    root.addOrReplaceChild("right_arm",
        CubeListBuilder.create()
            .texOffs(40, 32)
            .addBox(slim ? -2f : -3f, -2f, -2f, arm, 12f, 4f, outer),
        PartPose.offset(-5f, clavicle, 0f));

    root.addOrReplaceChild("left_arm",
        CubeListBuilder.create()
            .texOffs(48, 48)
            .addBox(-1f, -2f, -2f, arm, 12f, 4f, outer),
        PartPose.offset(5f, clavicle, 0f));

    root.addOrReplaceChild("right_leg",
        CubeListBuilder.create()
            .texOffs(0, 32)
            .addBox(-2f, 0f, -2f, 4f, 12f, 4f, outer),
        PartPose.offset(-1.9f, 12f, 0f));

    root.addOrReplaceChild("left_leg",
        CubeListBuilder.create()
            .texOffs(0, 48)
            .addBox(-2f, 0f, -2f, 4f, 12f, 4f, outer),
        PartPose.offset(1.9f, 12f, 0f));

    return LayerDefinition.create(mesh, 64, 64);
  }
}
