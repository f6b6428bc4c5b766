/*
 * Draws a small HUD slot beside the hotbar showing the worn ring's charge as a percentage. It uses
 * the offhand slot sprite, with the frame and digits shaded across from one spectrum's colour to
 * another, as reported by RingHud. render must run every frame: it measures elapsed time itself
 * and eases a shared fade value toward shown or hidden. The last text, colours and position are
 * kept while fading out, so the slot disappears showing its final reading. The public accessors
 * report these values only while the slot is more than half visible.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import net.minecraft.Util;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

public final class ChargeSlot {

    private static final ResourceLocation SLOT =
            ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_right");

    static final int SPRITE_W = 29;
    static final int SPRITE_H = 24;
    /**
     * FRAME_X is where the square frame starts inside the sprite, and ROOM is the frame width less
     * a 4-pixel margin for text.
     */
    static final int FRAME_X = 7;
    static final int FRAME_W = 22;
    static final float ROOM = FRAME_W - 4.0F;

    /**
     * The widest expected label; scaling by it gives "5%" and "100%" the same text size.
     */
    private static final String WIDEST = "100%";

    /**
     * Fade amount from 0 (hidden) to 1 (fully shown).
     */
    private static float shown;
    private static long lastFrame = Util.getNanos();

    private static String lastText = "";
    private static Spectrum lastLeft;
    private static Spectrum lastRight;
    /**
     * -1 means no position is known.
     */
    private static int lastX = -1;

    private ChargeSlot() {
    }

    static String text(float energy, float capacity) {
        // Negative percentages show as 0%.
        return Math.max(0, RingItem.percent(energy, capacity)) + "%";
    }

    static int colour(Spectrum left, Spectrum right, float across) {
        int from = left.palette().primary();
        int to = right.palette().primary();
        return from == to ? from : Spectrum.Palette.mix(from, to, across);
    }

    static int x(int guiWidth, boolean isPastOffHand) {
        // For a GUI width of 400 this gives 291, or 320 when shifted past the offhand slot.
        return guiWidth / 2 + 91 + (isPastOffHand ? SPRITE_W : 0);
    }

    static float scale(int textWidth, int guiScale) {
        int scale = Math.max(1, guiScale);
        // Text is scaled to a whole number of screen pixels per font pixel. With guiScale 3 and
        // width 24, floor(18·3/24) is 2, giving 2/3. The result always lies between 1/scale and 1.
        int pixels = textWidth > 0 ? (int) Math.floor(ROOM * scale / textWidth) : scale;
        return Math.clamp(pixels, 1, scale) / (float) scale;
    }

    private static boolean isPastOffHand(Minecraft mc, LocalPlayer player) {
        // Both a left main arm and the hotbar attack indicator occupy the spot beside the hotbar,
        // so the slot moves one sprite further right.
        if (player.getMainArm() == HumanoidArm.LEFT) {
            return true;
        }
        return mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR;
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();

        long now = Util.getNanos();
        // Capped at 0.1 s so a long pause does not make the fade jump.
        float seconds = Math.min(0.1F, (now - lastFrame) / 1.0E9F);
        lastFrame = now;

        LocalPlayer player = mc.player;
        RingState state = player != null ? player.getExistingDataOrNull(GLAttachments.RING) : null;
        boolean shows = player != null && !player.isSpectator() && mc.gameMode != null && !mc.options.hideGui
                && state != null && state.isWorn() && GLConfig.CLIENT.settings().chargeSlot();
        shown = Ease.approach(shown, shows ? 1.0F : 0.0F, 10.0F, seconds);

        if (shows) {
            Spectrum[] sides = RingHud.getBarEndLights(player);
            lastLeft = sides[0];
            lastRight = sides[1];
            lastText = text(state.energy(), state.capacity());
            lastX = x(g.guiWidth(), isPastOffHand(mc, player));
        } else if (shown < 0.01F) {
            lastText = "";
            lastX = -1;
        }

        // A null lastLeft means the slot has never been shown.
        if (shown < 0.01F || lastLeft == null) {
            return;
        }

        float a = Ease.smoothstep(0.0F, 1.0F, shown);
        // The slot sinks by up to 3 pixels as it fades out.
        int y = g.guiHeight() - SPRITE_H + 1 + Math.round((1.0F - a) * 3.0F);

        Gfx.spriteAcross(g, SLOT, lastX, y, SPRITE_W, SPRITE_H, FRAME_X,
                frameTint(colour(lastLeft, lastRight, 0.0F), a),
                frameTint(colour(lastLeft, lastRight, 1.0F), a));
        drawNumber(g, mc.font, (int) Math.round(mc.getWindow().getGuiScale()), lastX + FRAME_X, y + 1, a);
    }

    private static int frameTint(int rgb, float alpha) {
        return Spectrum.Palette.argb(Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.25F), alpha);
    }

    private static void drawNumber(GuiGraphics g, Font font, int guiScale, int frameX, int frameY, float alpha) {
        float scale = scale(font.width(WIDEST), guiScale);
        float width = font.width(lastText) * scale;
        float left = frameX + (FRAME_W - width) / 2.0F;
        float top = frameY + (FRAME_W - 7.0F * scale) / 2.0F;

        MutableComponent letters = Component.empty();
        float at = 0.0F;
        // Each letter is coloured by where its centre sits across the frame. A centre at frameX +
        // 11 gives across 0.5, halfway between the two colours.
        for (int i = 0; i < lastText.length(); i++) {
            String letter = lastText.substring(i, i + 1);
            float middle = left + (at + font.width(letter) / 2.0F) * scale;
            letters.append(Component.literal(letter).withColor(
                    colour(lastLeft, lastRight, Math.clamp((middle - frameX) / FRAME_W, 0.0F, 1.0F))));
            at += font.width(letter);
        }

        g.pose().pushPose();
        g.pose().translate(Gfx.snap(left), Gfx.snap(top), 0.0F);
        g.pose().scale(scale, scale, 1.0F);
        Gfx.text(g, font, letters, 0.0F, 0.0F, Spectrum.Palette.argb(0xFFFFFF, alpha), true);
        g.pose().popPose();
    }

    /**
     * These accessors return the last values only while the slot is more than half faded in, and
     * empty or -1 otherwise.
     */
    public static String lastText() {
        return shown > 0.5F ? lastText : "";
    }

    public static int[] lastColours() {
        return shown > 0.5F && lastLeft != null
                ? new int[]{colour(lastLeft, lastRight, 0.0F), colour(lastLeft, lastRight, 1.0F)}
                : new int[0];
    }

    public static int lastX() {
        return shown > 0.5F ? lastX : -1;
    }
}
