package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.server.level.ServerPlayer;

/**
 * How strong a player's powers are, see {@link RingPotency}.
 */
public final class AbilityStrength {

    private AbilityStrength() {}

    /** The potency of the given light on this player. */
    public static float of(ServerPlayer player, Spectrum spectrum) {
        return RingPotency.of(player, spectrum);
    }

    /** The configured strength of this power times the potency of its light on this player. */
    public static float of(ServerPlayer player, Ability power) {
        // The configured strength times the light's potency; a strength of 1.5 with a potency of
        // 0.5 gives 0.75.
        return GLConfig.SERVER.powers().strength(power) * of(player, GLRegistries.byName(power.light()));
    }
}
