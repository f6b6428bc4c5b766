/*
 * Glows the screen edges in the colour of the player's VANISHED light mark. The glow fades in over
 * 10 ticks from the mark's start, fades out over the 20 ticks before mark.until(), and pulses
 * gently in between.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.ring.LightMarks;
import io.github.priteto.createlanterns.util.Ease;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class UnseenVeil {
    private static final float STRENGTH = 0.45f;

    private UnseenVeil() {}

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        LightMarks.Mark mark = LightMarks.get(mc.player, LightMarks.Kind.VANISHED);
        if (mark == null) return;
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        long now = mc.player.level().getGameTime();
        float age = now - mark.start() + partialTick;
        // Ticks left until the mark ends. This goes negative once it has passed, which drives the
        // fade to zero.
        float left = mark.until() - now - partialTick;
        float shown = Ease.smoothstep(0f, 10f, age) * Ease.smoothstep(0f, 20f, left);
        if (shown <= 0.01f) return;
        // The pulse runs from 0.7 to 1.0, so the glow peaks at 0.45 strength.
        float breathe = 0.85f + 0.15f * (float) Math.sin(age * 0.12f);
        Pixel.edgeGlow(g, mark.rgb(), STRENGTH * shown * breathe);
    }
}
