/*
 * Shows a single timed toast at the top centre of the screen. show() replaces any current toast:
 * it stores a title, a line and the start millisecond in the static shown field, then plays a
 * level-up sound. Each frame, render() works out the age from that timestamp and steps through
 * grow, open, hold, close and shrink phases, 5900 ms in all, then clears the field. The toast sits
 * below any boss bars, which are counted by reading BossHealthOverlay's events map through
 * reflection.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.util.Ease;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class XboxAchievementToast {
    public static final long GROW_MS = 150L;
    public static final long OPEN_MS = 300L;
    public static final long TEXT_MS = 150L;
    public static final long HOLD_MS = 5_000L;
    public static final long CLOSE_MS = 300L;
    public static final long SHRINK_MS = 150L;

    private static final int SIZE = 22;
    private static final int RADIUS = SIZE / 2;
    private static final int PAD = 6;
    private static final int END_PAD = 8;
    private static final int TOP = 6;
    private static final int TITLE_Y = 3;
    private static final int LINE_Y = 12;
    private static final int BOSS_TOP = TOP + 6;
    private static final int BOSS_ROW = 19;
    private static final int BUTTON = 0xFF1A1A1A;
    private static final int FACE = 0xFFB4B4B4;
    private static final int LIT = 0xFF7BD42F;
    private static final int UNLIT = 0xFF4A4A4A;
    private static final LanternTheme.Tones BAR = new LanternTheme.Tones(0xFF000000, 0xFF303030, UNLIT, LIT, 0xFFFFFFFF);
    private static final float RING = 0.94f;
    private static final float FACE_SIZE = 0.73f;
    private static final int RING_THICKNESS = 2;

    /**
     * Looked up once when the class loads. It is null if the lookup fails, and then no boss bars
     * are counted.
     */
    private static final Field BOSS_EVENTS = bossEvents();

    private record Shown(Component title, Component line, long at) {}

    @Nullable private static Shown shown;

    private XboxAchievementToast() {}

    public static void show(String achievement, int points, int seconds) {
        Component name = Component.translatable(
                "power.createlanterns.xbox.achievement." + achievement, seconds);
        shown = new Shown(
                Component.translatable("gui.createlanterns.xbox_achievement.unlocked"),
                Component.translatable("gui.createlanterns.xbox_achievement.line", points, name),
                Util.getMillis());
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.6f));
    }

    @Nullable
    public static Component showing() {
        // The line counts as showing for total() ms after show(), even before render has cleared
        // the field.
        return shown != null && Util.getMillis() - shown.at() < total() ? shown.line() : null;
    }

    public static long total() {
        return GROW_MS + OPEN_MS + HOLD_MS + CLOSE_MS + SHRINK_MS;
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Shown now = shown;
        if (now == null || mc.options.hideGui) return;
        long age = Util.getMillis() - now.at();
        if (age >= total()) {
            shown = null;
            return;
        }
        // Closing starts at 5450 ms, and shrinking starts at 5750 ms.
        long closing = GROW_MS + OPEN_MS + HOLD_MS;
        // The button grows over 150 ms and holds through closing, then shrinks linearly. For
        // example, at age 5825 ms it is at 1 − 75/150 = 0.5.
        float grown = age < closing + CLOSE_MS
                ? Ease.outBack(Ease.clamp01(age / (float) GROW_MS))
                : 1f - Ease.clamp01((age - closing - CLOSE_MS) / (float) SHRINK_MS);
        // Before 150 ms the clamped value is 0, so the bar opens between 150 and 450 ms and closes
        // with an inCubic ease over 300 ms.
        float open = age < closing
                ? Ease.outCubic(Ease.clamp01((age - GROW_MS) / (float) OPEN_MS))
                : 1f - Ease.inCubic(Ease.clamp01((age - closing) / (float) CLOSE_MS));
        // The text fades in from 300 to 450 ms, the last TEXT_MS of opening, and then follows the
        // bar as it closes.
        float text = age < closing
                ? Ease.clamp01((age - GROW_MS - OPEN_MS + TEXT_MS) / (float) TEXT_MS)
                : open;

        Font font = mc.font;
        int wide = Math.max(font.width(now.title()), font.width(now.line()));
        int full = SIZE + PAD + wide + END_PAD;
        int left = (g.guiWidth() - full) / 2;
        int top = top(mc, g.guiHeight());
        int cx = left + RADIUS;
        int cy = top + RADIUS;

        // The bar reaches from the button's centre across the full width. It is drawn at least
        // RADIUS wide so it stays tucked behind the button.
        int reach = Math.round((full - RADIUS) * open);
        if (open > 0.01f) Pixel.sprite(g, Pixel.TOAST, cx, top, Math.max(RADIUS, reach), SIZE, BAR, 1f);
        if (text > 0.01f && reach > 0) {
            // Minecraft's Font draws a colour whose top six alpha bits are zero as fully opaque,
            // so the alpha is kept at 4 or more.
            int alpha = Math.max(4, Math.round(text * 255f)) << 24;
            int x = left + SIZE + PAD;
            // The scissor clips the text to the revealed part of the bar.
            g.enableScissor(cx, top, cx + reach, top + SIZE);
            g.drawString(font, now.title(), x, top + TITLE_Y, alpha | 0xFFFFFF, false);
            g.drawString(font, now.line(), x, top + LINE_Y, alpha | 0xFFFFFF, false);
            g.disableScissor();
        }

        // An even diameter keeps the halves centred on cx and cy. For example, grown 0.5 gives 2 ×
        // round(5.5) = 12.
        int d = even(SIZE * grown);
        if (d <= 0) return;
        Pixel.disc(g, cx - d / 2, cy - d / 2, d, BUTTON);
        int ring = even(d * RING);
        int thick = Math.max(1, Math.round(RING_THICKNESS * d / (float) SIZE));
        // Four quarter arcs are drawn, and only the last one, from 3π/2 to 2π, uses the lit
        // colour.
        for (int q = 0; q < 4; ++q) {
            double from = q * Math.PI / 2.0;
            Pixel.arc(g, cx - ring / 2, cy - ring / 2, ring, thick, from, from + Math.PI / 2.0,
                    q == 3 ? LIT : UNLIT);
        }
        // Crossbars in the button colour cut the ring into four segments. They are skipped when
        // the ring is too small.
        if (ring > 4) {
            Pixel.box(g, cx - 1, cy - ring / 2, 2, ring, BUTTON);
            Pixel.box(g, cx - ring / 2, cy - 1, ring, 2, BUTTON);
        }
        int face = even(d * FACE_SIZE);
        Pixel.disc(g, cx - face / 2, cy - face / 2, face, FACE);

        // The 16-pixel item is centred on the button once the button has nearly grown.
        if (grown > 0.9f) g.renderItem(new ItemStack(GLItems.XBOX_POWER_RING.get()), cx - 8, cy - 8);
    }

    static int top(Minecraft mc, int guiHeight) {
        int bars = bossBars(mc);
        // With no bars the top is 6. Otherwise it is 12 + 19 per bar, capped at a third of the
        // height, plus 2. For example, two bars on a 240-high screen give min(50, 80) + 2 = 52.
        return bars == 0 ? TOP : Math.min(BOSS_TOP + BOSS_ROW * bars, guiHeight / 3) + 2;
    }

    private static int bossBars(Minecraft mc) {
        if (BOSS_EVENTS == null) return 0;
        try {
            // Any reflection or cast failure counts as no bars.
            return ((Map<?, ?>) BOSS_EVENTS.get(mc.gui.getBossOverlay())).size();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    private static Field bossEvents() {
        try {
            Field field = BossHealthOverlay.class.getDeclaredField("events");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static int even(float size) {
        // Rounds to the nearest even number. For example, 21.5 → 2 × round(10.75) = 22.
        return 2 * Math.round(size / 2f);
    }
}
