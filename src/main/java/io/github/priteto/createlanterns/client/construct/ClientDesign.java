package io.github.priteto.createlanterns.client.construct;

import io.github.priteto.createlanterns.construct.DesignFeel;
import io.github.priteto.createlanterns.network.DesignPayload;
import io.github.priteto.createlanterns.registry.GLAttachments;

import net.minecraft.Util;
import net.minecraft.world.entity.player.Player;

/**
 * The client's copy of the current design's part count and limit, with the times the count last
 * changed and a part was last refused.
 */
public final class ClientDesign {

    private static int parts;
    private static int max;

    /**
     * Half of Long.MIN_VALUE, so that now minus it stays within long range and reads as a very
     * long time ago.
     */
    private static long changedAt = Long.MIN_VALUE / 2;
    private static long refusedAt = Long.MIN_VALUE / 2;

    private ClientDesign() {
    }

    public static void update(DesignPayload payload) {
        long now = Util.getNanos();
        // changedAt moves only when the count or the limit actually changes.
        if (payload.parts() != parts || payload.max() != max) changedAt = now;
        parts = payload.parts();
        max = payload.max();
        // Every payload marked full sets the refusal time again.
        if (payload.full()) refusedAt = now;
    }

    /** Whether a design limit is known and the player is building. */
    public static boolean active(Player player) {
        // A max of 0 means no limit has been received.
        return max > 0 && player.getData(GLAttachments.PROFILE).building() >= 0;
    }

    public static int parts() {
        return parts;
    }

    public static int max() {
        return max;
    }

    public static float fullness() {
        return DesignFeel.fullness(parts, max);
    }

    /** Seconds since the part count or limit last changed. */
    public static float secondsSinceChanged() {
        return (Util.getNanos() - changedAt) / 1.0E9f;
    }

    public static float secondsSinceRefused() {
        return (Util.getNanos() - refusedAt) / 1.0E9f;
    }

    public static void clear() {
        parts = max = 0;
        changedAt = refusedAt = Long.MIN_VALUE / 2;
    }
}
