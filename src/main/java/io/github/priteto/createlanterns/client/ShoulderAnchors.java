package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.ring.ShoulderAim;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side helpers for where a player's shoulder lanterns are mounted,
 * built on {@link ShoulderAim}.
 */
public final class ShoulderAnchors {
    /**
     * Advanced only by nextFrame; frame() lets callers tag data with the current frame.
     */
    private static long frame;

    private ShoulderAnchors() {
    }

    public static void nextFrame() {
        frame++;
    }

    public static long frame() {
        return frame;
    }

    /** The rebuilt body the mounts ride. */
    public static ShoulderAim.Body body(Player player, float partialTick) {
        return ShoulderAim.Body.of(player, partialTick);
    }

    /** Where a lantern on the given side floats, fitted into the room around the player's eye. */
    public static Vec3 mount(Player player, int side, float partialTick) {
        return ShoulderAim.room(player.level(), player.getEyePosition(partialTick),
                ShoulderAim.mount(body(player, partialTick), side));
    }

    /** Whether the player is the local player viewed through an undetached first-person camera. */
    public static boolean firstPerson(Player player) {
        Minecraft mc = Minecraft.getInstance();
        // All four must hold. Another camera entity, third person or a detached camera means the
        // player model itself is drawn.
        return player == mc.player
                && mc.getCameraEntity() == player
                && mc.options.getCameraType().isFirstPerson()
                && !mc.gameRenderer.getMainCamera().isDetached();
    }

    /** The player's model scale. */
    public static double scale(Player player) {
        return player.getScale();
    }

    /** The sign of a side, taking the player's main arm into account. */
    public static int sign(Player player, int side) {
        // Mirrors the side for left-handed players.
        return ShoulderAim.sideSign(player.getMainArm() == HumanoidArm.RIGHT, side);
    }
}
