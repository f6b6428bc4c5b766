package io.github.priteto.createlanterns.construct;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Ring bearers of the construct tests, each standing alone in the empty world, and what their clients send. */
final class Bearers {
    private Bearers() {
    }

    /** The player of that name wearing a green ring with a strong will, standing at x; joined first if absent. */
    static ServerPlayer ringed(String name, double x) {
        ServerPlayer player = Game.player(name);
        player.moveTo(x + 0.5, 65, 0.5, 0, 0);
        if (RingService.worn(player) == null) {
            Game.type("/createlanterns spectrum " + name + " green 1000");
            Game.type("as " + name);
            Game.type("hold createlanterns:power_ring");
            Game.type("use");
            Game.type("as Dev");
        }
        return player;
    }

    /** Sends a payload from that player's client, as PacketDistributor.sendToServer does for the client's own player. */
    static String send(ServerPlayer player, CustomPacketPayload payload) {
        Supplier<ServerPlayer> before = NetworkRegistry.serverPlayerOfClient;
        NetworkRegistry.serverPlayerOfClient = () -> player;
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            NetworkRegistry.serverPlayerOfClient = before;
        }
        return Game.type("tick 1");
    }

    /** Any one block of the player's design build, where a click adds to it. */
    static BlockPos designBlock(ServerPlayer player) {
        return SableConstructs.blocks(player.serverLevel(), ConstructService.design(player).orElseThrow()).keySet().iterator().next();
    }

    /** Takes down all the player has out, forgets their blueprints, takes the ring away and leaves the launcher typing as Dev. */
    static void tidy(ServerPlayer player) {
        ConstructService.releaseAll(player, false);
        for (int slot = 0; slot < 64; slot++) RingService.profile(player).setBlueprint(slot, java.util.Optional.empty());
        RingService.strip(player);
        player.getInventory().clearContent();
        Game.type("tick 1");
        Game.type("as Dev");
    }
}
