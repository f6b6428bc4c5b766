package io.github.priteto.createlanterns.client.title;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.TitleLogo;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.mixin.client.CubeMapAccessor;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Draws the title screen's homeworld sky in place of the game's panorama: a sky gradient, stars, the
 * planets and a darkening veil.
 *
 * <p>
 * If drawing fails once, the game's panorama is shown from then on.
 */
public final class TitleBackground {

  /** The first image of the game's own panorama; only that panorama is replaced. */
  public static final ResourceLocation GAME_PANORAMA = ResourceLocation
      .withDefaultNamespace("textures/gui/title/background/panorama_0.png");

  /** The sky gradient's colours at the top and the bottom. */
  static final int SKY_TOP = 0x05060F;
  static final int SKY_BOTTOM = 0x04120B;

  /** The longest step, in seconds, the sky's clock takes in one frame. */
  private static final double LONGEST_STEP = 0.100;

  private static final PlanetPainter PAINTER = new PlanetPainter();

  /** The homeworlds shown — {@code null} until first asked for. */
  private static List<Homeworld> kept;
  /** {@link #kept} arranged as the ring for {@link SkyLayout}. */
  private static List<Homeworld> ring;
  /** Once drawing has failed, no further attempt is made. */
  private static boolean failed;

  /** When the last frame was drawn, in nanoseconds; 0 before the first. */
  private static long lastNanos;
  /** The sky's own clock, in seconds. */
  private static double seconds;

  /** How many frames of the sky have been drawn. */
  private static long drawnFrames;
  /** The fade of the last drawn frame. */
  private static float lastFade = 1f;

  private TitleBackground() {
  }

  /**
   * Whether the homeworld sky is drawn in place of this panorama.
   */
  public static boolean draws(CubeMap cubeMap) {
    // The checks run cheapest first. hasOa() comes last because its first call loads the homeworld
    // list and keeps it.
    if (failed || !GLConfig.CLIENT.settings().homeworlds() || !hasOa()) {
      return false;
    }
    var images = ((CubeMapAccessor) cubeMap).createlanterns$images();
    // A cube map with no images, or whose first image is not the game's panorama_0, is drawn by
    // the game as usual.
    if (images.length == 0 || !GAME_PANORAMA.equals(images[0])) {
      return false;
    }
    // Only a plain texture is replaced; any other kind is left to the game.
    var texture = Minecraft.getInstance().getTextureManager().getTexture(images[0], null);
    // A texture that is not loaded yet (null) also counts as plain.
    return texture == null || texture instanceof SimpleTexture;
  }

  /** Whether Oa is among the homeworlds shown. */
  public static boolean hasOa() {
    return kept().contains(Homeworlds.OA);
  }

  static List<Homeworld> kept() {
    // kept and ring are filled together on the first call and are never recomputed afterwards.
    if (kept == null) {
      kept = Homeworlds.kept();
      ring = Homeworlds.ring(kept);
    }
    return kept;
  }

  /**
   * Draws the sky.
   *
   * <p>
   * Returns {@code false} if drawing failed; the sky then stays off and the game's panorama shows instead.
   */
  public static boolean render(GuiGraphics graphics, int screenWidth, int screenHeight, float fade, float partialTick) {
    try {
      // The clock steps before drawing, so this frame already shows the new time.
      advance(partialTick);
      // Draw whatever is still batched before drawing directly.
      graphics.flush();
      draw(graphics, screenWidth, screenHeight, fade);
      // These are counted only after a frame drew without throwing. A failed frame leaves
      // drawnFrames and lastFade as they were.
      drawnFrames += 1;
      lastFade = fade;
      return true;
    } catch (RuntimeException | LinkageError e) {
      // One failure turns the sky off for good rather than breaking the menu.
      failed = true;
      CreateLanterns.LOGGER.warn(
          "The title screen's homeworlds could not be drawn ({}). The game's panorama shows instead.", e.toString());
      // Drop the half-built geometry.
      Tesselator.getInstance().clear();
      return false;
    } finally {
      // This runs on success and on failure, so whatever is drawn next starts from the same render
      // state.
      restore();
    }
  }

  private static void advance(float partialTick) {
    long now = Util.getNanos();
    // The clock stands still on the first frame and while partialTick is 0.
    if (lastNanos != 0 && partialTick != 0) {
      // Elapsed time is capped at LONGEST_STEP and is never negative. After a 2 s stall the sky
      // moves only 0.1 s, scaled by the panorama speed option.
      double delta = Math.min(LONGEST_STEP, Math.max(0D, (now - lastNanos) / 1.0E9));
      seconds += delta * Minecraft.getInstance().options.panoramaSpeed().get();
    }
    // The time is taken on every frame, even when the clock stood still, so the next step is
    // measured from this frame.
    lastNanos = now;
  }

  private static void draw(GuiGraphics graphics, int screenWidth, int screenHeight, float fade) {
    Minecraft minecraft = Minecraft.getInstance();
    double scale = minecraft.getWindow().getGuiScale();
    // Without Cosmonautics no planets are drawn; TitleFlyer is drawn instead.
    boolean homeworlds = Cosmonautics.installed();
    // Planet textures are refreshed only when planets are drawn.
    if (homeworlds) {
      PlanetTextures.refresh(kept());
    }
    // The planets keep clear of the logo and the menu's bar.
    SkyLayout.Sky sky = homeworlds
        ? SkyLayout.at(screenWidth, screenHeight,
            SkyLayout.logoBand(screenWidth, screenHeight, scale, MenuMods.barBottom(minecraft.screen), TitleLogo.shown()),
            seconds, ring)
        : null;

    RenderSystem.disableDepthTest();
    RenderSystem.disableCull();
    RenderSystem.depthMask(false);

    // The painter must be started with this frame's pose and scale before any vertex below is
    // emitted.
    PAINTER.start(graphics.pose().last().pose(), scale);

    // Order matters: the opaque sky first, then blended stars and planets over it, and the veil
    // last so it darkens everything beneath.
    sky(screenWidth, screenHeight);
    stars(screenWidth, screenHeight, scale);
    if (sky != null) {
      planets(minecraft, sky);
    } else {
      // TitleFlyer changes the render state; set it back afterwards.
      TitleFlyer.draw(graphics, screenWidth, screenHeight, scale, seconds);
      RenderSystem.disableDepthTest();
      RenderSystem.disableCull();
      RenderSystem.depthMask(false);
    }
    veil(screenWidth, screenHeight, fade);
  }

  private static void planets(Minecraft minecraft, SkyLayout.Sky sky) {
    // The planets are drawn from the block atlas.
    TextureAtlas atlas = minecraft.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
    // Sharp pixels: neither blur nor mipmaps.
    atlas.setBlurMipmap(false, false);
    try {
      // Draw order: ring planets of order 0, Oa's glow, ring planets of order 1, then Oa.
      for (SkyLayout.Planet planet : sky.ring()) {
        if (planet.order() == 0) {
          PAINTER.planet(planet, atlas);
        }
      }
      PAINTER.glow(sky.oa(), sky.diameter(), seconds);
      for (SkyLayout.Planet planet : sky.ring()) {
        if (planet.order() == 1) {
          PAINTER.planet(planet, atlas);
        }
      }
      // Oa goes last so that no ring planet covers it.
      PAINTER.planet(sky.oa(), atlas);
    } finally {
      atlas.restoreLastBlurMipmap();
    }
  }

  private static void sky(int width, int height) {
    // The sky is drawn without blending, so it fully replaces whatever was beneath.
    RenderSystem.disableBlend();
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    // Vertices go top-left, bottom-left, bottom-right, top-right, so the colour blends vertically
    // from SKY_TOP to SKY_BOTTOM.
    PAINTER.vertex(builder, 0, 0).setColor(PlanetPainter.red(SKY_TOP), PlanetPainter.green(SKY_TOP), PlanetPainter.blue(SKY_TOP), 1f);
    PAINTER.vertex(builder, 0, height).setColor(PlanetPainter.red(SKY_BOTTOM), PlanetPainter.green(SKY_BOTTOM), PlanetPainter.blue(SKY_BOTTOM), 1f);
    PAINTER.vertex(builder, width, height).setColor(PlanetPainter.red(SKY_BOTTOM), PlanetPainter.green(SKY_BOTTOM), PlanetPainter.blue(SKY_BOTTOM), 1f);
    PAINTER.vertex(builder, width, 0).setColor(PlanetPainter.red(SKY_TOP), PlanetPainter.green(SKY_TOP), PlanetPainter.blue(SKY_TOP), 1f);
    PlanetPainter.draw(builder);
  }

  private static void stars(int width, int height, double scale) {
    Starfield stars = Starfield.SKY;
    int poolSize = stars.poolFor(width, height);
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    for (int index = 0; index < poolSize; index++) {
      double x = stars.x(index, width, height, seconds);
      double y = stars.y(index, width, height, seconds);
      // Stars off the screen are skipped.
      if (x < 0 || y < 0 || x >= width || y >= height) {
        // The right and bottom edges are exclusive, so a star at x == width is skipped.
        continue;
      }
      // Snapped to whole screen pixels.
      double left = Starfield.snap(x, scale) / scale;
      // Both coordinates are snapped in device pixels, then divided by the GUI scale to turn them
      // back into GUI units.
      double top = Starfield.snap(y, scale) / scale;
      float brightness = stars.brightness(index, seconds);
      int color = stars.colour(index);
      // Each star is one GUI unit square, so at a GUI scale of 3 it covers 3 by 3 device pixels.
      // The cross arms sit one GUI unit away.
      PAINTER.rectangle(builder, left, top, 1, 1, color, brightness);
      if (stars.cross(index)) {
        // A cross of four neighbouring pixels at half brightness.
        PAINTER.rectangle(builder, left - 1, top, 1, 1, color, brightness / 2);
        PAINTER.rectangle(builder, left + 1, top, 1, 1, color, brightness / 2);
        PAINTER.rectangle(builder, left, top - 1, 1, 1, color, brightness / 2);
        PAINTER.rectangle(builder, left, top + 1, 1, 1, color, brightness / 2);
      }
    }
    PlanetPainter.draw(builder);
  }

  private static void veil(int width, int height, float fade) {
    // A dark band along the bottom of the screen.
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShader(GameRenderer::getPositionColorShader);
    BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    // Alpha runs from 0 at 40 above the bottom to 0.4 at the bottom edge.
    PAINTER.vertex(builder, 0, height - 40).setColor(0f, 0f, 0f, 0f);
    PAINTER.vertex(builder, 0, height).setColor(0f, 0f, 0f, 0.4f);
    PAINTER.vertex(builder, width, height).setColor(0f, 0f, 0f, 0.4f);
    PAINTER.vertex(builder, width, height - 40).setColor(0f, 0f, 0f, 0f);
    // While fading in, the sky is covered in black to the same extent.
    if (fade < 1) {
      // A fade of 0.25 gives black at alpha 0.75. A fade below 0 gives full black.
      PAINTER.rectangle(builder, 0, 0, width, height, 0x000000, 1 - Math.clamp(fade, 0, 1));
    }
    PlanetPainter.draw(builder);
  }

  /**
   * This leaves blending off, culling on, depth writes on, depth testing off and a white shader
   * colour, whatever the frame changed.
   */
  private static void restore() {
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableBlend();
    RenderSystem.enableCull();
    RenderSystem.depthMask(true);
    RenderSystem.disableDepthTest();
    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
  }

  /** How many frames of the sky have been drawn. */
  public static long drawnFrames() {
    return drawnFrames;
  }

  /** The painter's count of block-faced planets. */
  public static long blockFacedPlanets() {
    return PAINTER.blockFaced();
  }

  /** Where the sky's clock currently stands. */
  public static double seconds() {
    return seconds;
  }

  /** Sets the sky's clock. */
  public static void jumpTo(double to) {
    // The next frame advances from here. The last frame time is left as it is.
    seconds = to;
  }

  /** The fade of the most recently drawn frame. */
  public static float lastFade() {
    return lastFade;
  }
}
