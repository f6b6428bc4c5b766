package io.github.priteto.createlanterns.ring;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Answers whether a player's ring is lit, on either side: the server reads
 * the ring state, the client uses a check registered by client code.
 */
public final class RingSight {

    /**
     * Until client code registers a check, every player that isn't a ServerPlayer reads as unlit.
     */
    private static Predicate<Player> clientLit =
            player -> false;

    private RingSight() {}

    /** Whether the player's ring is lit right now. */
    public static boolean lit(Player player) {
        // Server players are read from ring state, so the client check never applies to them.
        if (player instanceof ServerPlayer server) {
            RingState state = RingService.worn(server);
            return state != null && state.power().isOn();
        }
        return clientLit.test(player);
    }

    /** Set by client code, so this class doesn't reference client classes. */
    public static void setClientCheck(Predicate<Player> check) {
        clientLit = check;
    }
}
