package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.client.ClientPotency;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * One small slot per lit band whose potency is off the norm, stacked up the slot column. Each
 * slot shows the band's ring item in a lit or dim rim, with one to three arrowheads pointing up
 * for a stronger potency and down for a weaker one, more the further off the norm it is.
 *
 * <p>Slots ease in, sliding up from below, and ease out again when their band stops qualifying.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class PotencyHud {

  /** Size of each arrowhead mark. */
  static final int MARK = 3;
  /** The mark's width. */
  static final int MARK_W = 5;

  /** The mark's height. */
  static final int MARK_H = 3;

  /** Vertical pitch between stacked marks. */
  static final int MARK_STEP = 4;

  /** The mark column's x offset within the slot. */
  static final int MARK_X = 11;

  /** Potencies closer to 1 than this draw no slot. */
  static final float MIN_POTENCY_CHANGE = 0.02F;

  /** Distance from the norm at which two marks show. */
  static final float TWO = 0.20F;

  /** Distance from the norm at which three marks show. */
  static final float THREE = 0.45F;

  /** How far below its resting row a fresh slot starts, and the distance it climbs to rest. */
  private static final int SLIDE = 6;

  /** Opacity of the dark overlay over a weaker slot's icon, at full showing. */
  private static final float DIMMED = 0.45F;

  /** Showing-factor per band name: 0 gone, 1 fully shown — eased, slide and fade together. */
  private static final Map<String, Float> SHOWN = new LinkedHashMap<>();

  /** The latest potency of each band ever cued — a fading slot keeps drawing where it left off. */
  private static final Map<String, Float> POTENCY_BY_LIGHT = new HashMap<>();

  /** Ring icon stacks per band name, built once on first use. */
  private static final Map<String, ItemStack> RING_ICONS = new HashMap<>();

  /** Last frame's clock, for the ease. */
  private static long lastFrame = Util.getNanos();

  private PotencyHud() {}

  @SubscribeEvent
  static void onGuiLayers(final RegisterGuiLayersEvent event) {
    // Below chat, so chat draws over the slots.
    event.registerBelow(VanillaGuiLayers.CHAT, CreateLanterns.id("potency"), PotencyHud::render);
  }

  /** The bands more than half shown right now, each with its latest potency. */
  public static Map<String, Float> cued() {
    Map<String, Float> cued = new LinkedHashMap<>();
    SHOWN.forEach((light, shown) -> {
      // Bands half shown or less are left out; order follows SHOWN.
      if (shown > 0.5f) cued.put(light, POTENCY_BY_LIGHT.getOrDefault(light, 1f));
    });
    return cued;
  }

  /** The GUI layer: eases each band's showing factor, then draws the slots. */
  public static void render(final GuiGraphics g, final DeltaTracker delta) {
    Minecraft mc = Minecraft.getInstance();
    long now = Util.getNanos();
    // Capping dt at 0.1 s stops a long gap between frames from jumping the ease in one step.
    float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
    lastFrame = now;
    LocalPlayer player = mc.player;
    boolean shows = player != null && !player.isSpectator()
        && mc.gameMode != null && !mc.options.hideGui && mc.screen == null;
    // When nothing should show, lit is empty, so every band eases toward gone below; slots fade
    // out unseen and ease back in once shown again.
    List<Spectrum> lit = shows ? ClientPotency.lit(player) : List.of();
    // Every lit band wants a slot unless its potency sits on the norm.
    Map<String, Spectrum> wanted = new HashMap<>();
    for (Spectrum light : lit) {
      float potency = ClientPotency.of(player, light);
      if (Math.abs(potency - 1f) < MIN_POTENCY_CHANGE) continue;
      wanted.put(light.name(), light);
      // putIfAbsent keeps a fading band's current factor, so it eases back from there. SHOWN's
      // insertion order fixes each band's row, newest on top.
      SHOWN.putIfAbsent(light.name(), 0f);
      POTENCY_BY_LIGHT.put(light.name(), potency);
    }
    // Ease toward shown or gone; drop a band once it has faded out and is no longer wanted.
    Iterator<Map.Entry<String, Float>> it = SHOWN.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Float> entry = it.next();
      entry.setValue(Ease.approach(entry.getValue(), wanted.containsKey(entry.getKey()) ? 1f : 0f, 8f, dt));
      // A band is dropped, with its potency, only when nearly faded and no longer wanted.
      if (entry.getValue() < 0.01f && !wanted.containsKey(entry.getKey())) {
        it.remove();
        POTENCY_BY_LIGHT.remove(entry.getKey());
      }
    }
    // Returns only after the easing, so fading goes on while nothing is drawn.
    if (SHOWN.isEmpty() || player == null || !shows) return;
    draw(g, mc, player);
  }

  /** Draws every shown slot up the slot column, from the bottom slot. */
  private static void draw(final GuiGraphics g, final Minecraft mc, final LocalPlayer player) {
    boolean pastOffHand = player.getMainArm() == HumanoidArm.LEFT
        || mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR;
    int x = SlotColumn.right(g.guiWidth());
    int y = SlotColumn.bottomSlotY(g.guiHeight(),
        crowded(g.guiWidth(), beside(g.guiWidth(), pastOffHand, ChargeSlot.lastX())));
    for (String name : SHOWN.keySet()) {
      Spectrum light = Calling.band(name);
      float a = Ease.smoothstep(0f, 1f, SHOWN.get(name));
      if (light != null && a > 0.01f) {
        slot(g, light, POTENCY_BY_LIGHT.getOrDefault(name, 1f),
            x, y + Math.round((1f - a) * SLIDE), a);
      }
      // The row advances for every band, drawn or not, so other slots keep their rows while one is
      // hidden.
      y = SlotColumn.above(y, 1);
    }
  }

  /** The x right of the hotbar, past the off-hand slot and the charge slot when they are drawn. */
  static int beside(int guiWidth, boolean pastOffHand, int chargeX) {
    // Either case is treated as taking 29 pixels right of the hotbar. A negative chargeX means no
    // charge slot; otherwise the column starts at least 29 right of it.
    int beside = SlotColumn.hotbarRight(guiWidth) + (pastOffHand ? 29 : 0);
    return chargeX >= 0 ? Math.max(beside, chargeX + 29) : beside;
  }

  /** Whether the slot column would sit too close to {@code beside}. */
  static boolean crowded(int guiWidth, int beside) {
    // Crowded when the column's right x is under 4 pixels past beside.
    return SlotColumn.right(guiWidth) < beside + 4;
  }

  /** How many marks to draw: 1, 2 or 3 by how far the potency is from 1. */
  static int levels(final float potency) {
    float off = Math.abs(potency - 1f);
    // 1.3 is 0.3 off, two marks; 0.5 is 0.5 off, three.
    return off >= THREE ? 3 : off >= TWO ? 2 : 1;
  }

  /**
   * Slot-local y of one mark: stronger stacks go down from the top, weaker ones up from the
   * bottom, {@link #MARK_STEP} apart.
   */
  static int markY(final boolean stronger, final int mark) {
    // Stronger rows are 1, 5, 9 and weaker 13, 9, 5; marks MARK_H tall at this pitch never
    // overlap.
    return stronger ? 1 + mark * MARK_STEP : 13 - mark * MARK_STEP;
  }

  /** One slot: the rim tinted lit or dim, the ring icon, a dark overlay when weaker, and the marks
   *  with their shadows. */
  private static void slot(final GuiGraphics g, final Spectrum light, final float potency,
      final int x, final int y, final float a) {
    LanternTheme t = new LanternTheme(light.palette());
    boolean lit = potency > 1f;
    SlotColumn.frame(g, x, y, lit ? t.roundSlotLitTones() : t.roundSlotDimTones(), a);
    int ix = x + 1;
    int iy = y + 1;
    // The item is drawn without alpha, so the icon appears only once the slot is mostly shown.
    if (a > 0.6f) g.renderItem(ring(light), ix, iy);
    g.pose().pushPose();
    // Lifts the overlay and marks in front of the item icon.
    g.pose().translate(0, 0, 200);
    // A weaker potency darkens the icon.
    if (!lit && a > 0.6f) {
      Pixel.box(g, ix, iy, 16, 16, Spectrum.Palette.argb(light.palette().abyss(), DIMMED * a));
    }
    PixelShapes.Facing up = lit ? PixelShapes.Facing.UP : PixelShapes.Facing.DOWN;
    int c = lit ? t.hot(a) : Spectrum.Palette.argb(0xFF5B3D, a);
    int marks = levels(potency);
    for (int mark = 0; mark < marks; mark++) { // shadow first, ahead of every mark
      Pixel.arrowhead(g, x + MARK_X + 1, y + markY(lit, mark) + 1, MARK, up,
          Pixel.shadowOf(c));
    }
    for (int mark = 0; mark < marks; mark++) {
      Pixel.arrowhead(g, x + MARK_X, y + markY(lit, mark), MARK, up, c);
    }
    g.pose().popPose();
  }

  /** The slot's icon: the band's ring item. */
  private static ItemStack ring(final Spectrum light) {
    // One stack per band name, made on first draw and reused.
    return RING_ICONS.computeIfAbsent(light.name(), name -> new ItemStack(Calling.ring(light)));
  }
}
