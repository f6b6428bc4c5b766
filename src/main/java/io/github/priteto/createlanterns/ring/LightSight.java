package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Sight, following ultraviolet: a ring worn in the ultraviolet range lets its
 * wearer see invisible mobs and players within {@link #REVEAL_RANGE}.
 * Passive; only while the ultraviolet passive is enabled in the server config.
 */
public final class LightSight {
    /**
     * canReveal compares squared distances, so 24 blocks becomes a limit of 576.
     */
    public static final double REVEAL_RANGE = 24.0;

    private LightSight() {}

    /** True iff this player wears a powered ring in the ultraviolet range and that passive is enabled. */
    public static boolean canSeeInvisible(@Nullable Player player) {
        if (player == null) return false;
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        // A player with no ring attachment, an unworn ring or an unpowered ring never sees through
        // invisibility, whatever the config says.
        if (state == null || !state.isWorn() || !state.power().isOn()) return false;
        for (Spectrum band : LightPowers.bands(state)) {
            // Bands are matched by name. The first ultraviolet band decides, and the config
            // passive can still turn it off.
            if (band.name().equals("ultraviolet")) {
                return GLConfig.SERVER.powers().passive("ultraviolet");
            }
        }
        return false;
    }

    /** Whether {@code viewer} should see {@code target} through invisibility. */
    public static boolean canReveal(@Nullable Player viewer, Entity target) {
        // A viewer never reveals itself.
        if (viewer == null || target == viewer) return false;
        // Only mobs and players are revealed; any other invisible entity stays hidden.
        if (!(target instanceof Mob || target instanceof Player)) return false;
        if (!target.isInvisible()) return false;
        // The range test runs before the ring lookup, so far targets never touch the attachment.
        if (target.distanceToSqr(viewer) > REVEAL_RANGE * REVEAL_RANGE) return false;
        return canSeeInvisible(viewer);
    }
}
