/*
 * Tints the screen edges while the camera is inside a light zone of the night, red-ring or day
 * kind. render scans the zones LightZone.shown lists near the camera and keeps the strongest fade
 * seen for each kind. It then applies one breathing pulse to all three: night and red darken the
 * edges through repeated Pixel.edgeShade passes, and day brightens them with a single
 * Pixel.edgeGlow.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.ring.LightZone;
import io.github.priteto.createlanterns.util.Ease;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class UltimateVeil {
    private static final double LOOKS = 40.0;
    private static final int NIGHT = 0x05040A;
    private static final int RED_RING = 0xFF2010;
    private static final int DAY = 0xFFF6DC;
    private static final float NIGHT_STRENGTH = 0.75f;
    private static final float RED_RING_STRENGTH = 0.80f;
    private static final float DAY_STRENGTH = 0.35f;
    private static final int PASSES = 2;

    private UltimateVeil() {}

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.options.hideGui) return;
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();

        float night = 0f, day = 0f, red = 0f;
        // A cube reaching 40 blocks each way from the eye, used as a cheap bounding-box filter
        // before the exact inside test.
        AABB looks = new AABB(eye, eye).inflate(LOOKS);
        for (LightZone zone : LightZone.shown(mc.level)) {
            if (!zone.getBoundingBox().intersects(looks)) continue;
            if (zone.kind() != LightZone.Kind.NIGHT && zone.kind() != LightZone.Kind.DAY && zone.kind() != LightZone.Kind.RED_RING) continue;
            if (!zone.inside(eye)) continue;
            // Ages include partialTick, so the fade moves smoothly between game ticks.
            float age = now - zone.start() + partialTick;
            float left = zone.life() - age;
            // The fade rises over the zone's first 12 ticks and falls over its last 40 ticks. A
            // third factor eases from 1.0 down to 0.75 between ages 10 and 40, so each zone starts
            // bright and settles.
            float shown = Ease.smoothstep(0f, 12f, age)
                    * Ease.smoothstep(0f, 40f, left)
                    * (0.75f + 0.25f * (1f - Ease.smoothstep(10f, 40f, age)));
            // Taking the maximum means overlapping zones of one kind never add up past a single
            // zone.
            if (zone.kind() == LightZone.Kind.NIGHT) night = Math.max(night, shown);
            else if (zone.kind() == LightZone.Kind.DAY) day = Math.max(day, shown);
            else red = Math.max(red, shown);
        }
        if (night <= 0.01f && day <= 0.01f && red <= 0.01f) return;
        // The pulse runs between 0.8 and 1.0. For example, a fully shown night zone shades at
        // between 0.6 and 0.75 strength.
        float breathe = 0.9f + 0.1f * (float) Math.sin((now + partialTick) * 0.06f);
        if (night > 0.01f) shade(g, NIGHT, NIGHT_STRENGTH * night * breathe);
        if (red > 0.01f) shade(g, RED_RING, RED_RING_STRENGTH * red * breathe);
        if (day > 0.01f) Pixel.edgeGlow(g, DAY, DAY_STRENGTH * day * breathe);
    }

    private static void shade(GuiGraphics g, int rgb, float strength) {
        // The same shade is drawn PASSES times to darken it further.
        for (int pass = 0; pass < PASSES; ++pass) Pixel.edgeShade(g, rgb, strength);
    }
}
