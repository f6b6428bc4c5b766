package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.network.PotencyPayload;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/**
 * The potency each bearer last sent for each of their lights.
 */
public final class ClientPotency {
    /** Bearer id -&gt; each light they currently beam, at the potency they last told us about. */
    private static final Map<Integer, Map<String, Float>> LAST_SENT = new HashMap<>();

    private ClientPotency() {}

    /**
     * An empty light map means the bearer beams nothing. Dropping the entry makes told() return
     * false again.
     */
    public static void update(PotencyPayload payload) {
        if (payload.lights().isEmpty()) {
            LAST_SENT.remove(payload.bearer());
        } else {
            // Replaces the bearer's previous map whole; lights missing from the new map are
            // forgotten.
            LAST_SENT.put(payload.bearer(), payload.lights());
        }
    }

    /** The light's potency as last sent, or 1 when unknown or the light is not lit. */
    public static float of(Player bearer, Spectrum light) {
        Map<String, Float> told = LAST_SENT.get(bearer.getId());
        Float potency = told == null ? null : told.get(light.name());
        // Missing, NaN or infinite values count as 1. A finite value is clamped to 0.25..2, so 3.0
        // reads as 2.0 and 0.1 as 0.25.
        if (potency == null || !Float.isFinite(potency)) return 1f;

        // A sent value only counts while the bearer still burns that light.
        return lit(bearer).contains(light)
                ? Math.clamp(potency, 0.25F, 2.0F) : 1f;
    }

    /** The lights this player is burning right now. */
    public static List<Spectrum> lit(Player bearer) {
        // No ring attachment, an unworn ring or power off all mean nothing is lit.
        RingState state = bearer.getExistingDataOrNull(GLAttachments.RING);
        return state == null || !state.isWorn() || !state.power().isOn()
                ? List.of() : LightPowers.bands(state);
    }

    /** Whether this bearer has sent any potency at all. */
    public static boolean told(Player bearer) {
        return LAST_SENT.containsKey(bearer.getId());
    }

    /**
     * Forgets every id that is no longer a player in the given level.
     */
    public static void removeMissingPlayers(net.minecraft.world.level.Level level) {
        // Keys are entity ids, so they are dropped when the player leaves. They are also dropped
        // if the id now belongs to a non-player.
        LAST_SENT.keySet().removeIf(id -> !(level.getEntity(id) instanceof Player));
    }

    public static void clear() {
        LAST_SENT.clear();
    }
}
