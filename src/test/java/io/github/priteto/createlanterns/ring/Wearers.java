package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.calling.Ledger;
import io.github.priteto.createlanterns.calling.Worthiness;
import io.github.priteto.createlanterns.network.RingEventPayload;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLRegistries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Players of the wearing, tick, flight and suit tests: each puts a green ring on as typed, and what is sent to them. */
final class Wearers {
    private Wearers() {
    }

    /** The ledgers the wearers had before a ring found them worthy, given back by {@link #tidy}. */
    private static final Map<ServerPlayer, Tag> LEDGERS = new HashMap<>();

    /** Where the wearers stood before the test, where {@link #tidy} puts them back. */
    private static final Map<ServerPlayer, Vec3> PLACES = new HashMap<>();

    /** The player of that name (joined first if absent), found worthy of green, wearing a green ring put on by holding it and using it. */
    static ServerPlayer wearing(String name) {
        ServerPlayer player = Game.player(name);
        PLACES.putIfAbsent(player, player.position());
        worthy(player);
        Game.type("as " + name);
        Game.type("hold createlanterns:power_ring");
        Game.type("use");
        Game.type("as Dev");
        return player;
    }

    /** Makes the player worthy of green, however many green rings it had. */
    static void worthy(ServerPlayer player) {
        LEDGERS.computeIfAbsent(player, p -> Ledger.CODEC.encodeStart(NbtOps.INSTANCE, Calling.ledger(p)).getOrThrow());
        Ledger ledger = Calling.ledger(player);
        ledger.set("green", Math.max(1e9f, Worthiness.bar(ledger, GLRegistries.GREEN.get(), Worthiness.Bar.WORTHY)));
    }

    /** The ring events sent to this player while the action ran. */
    static List<RingEventType> events(ServerPlayer player, Runnable action) {
        List<RingEventType> events = new ArrayList<>();
        for (CustomPacketPayload payload : sent(player, action)) {
            if (payload instanceof RingEventPayload event) events.add(event.event());
        }
        return events;
    }

    /** Everything the server sent this player (any player, for null) while the action ran. */
    static List<CustomPacketPayload> sent(ServerPlayer player, Runnable action) {
        List<CustomPacketPayload> sent = new ArrayList<>();
        NetworkRegistry.SentListener before = NetworkRegistry.sentListener;
        NetworkRegistry.sentListener = (to, payload) -> {
            if (player == null || to == player) sent.add(payload);
            if (before != null) before.sent(to, payload);
        };
        try {
            action.run();
        } finally {
            NetworkRegistry.sentListener = before;
        }
        return sent;
    }

    /** Sends a payload from that player's client, as PacketDistributor.sendToServer does, then one tick. */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        Supplier<ServerPlayer> before = NetworkRegistry.serverPlayerOfClient;
        NetworkRegistry.serverPlayerOfClient = () -> player;
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            NetworkRegistry.serverPlayerOfClient = before;
        }
        Game.type("tick 1");
    }

    /** Takes the ring off and empties the hands and inventory, leaving the launcher typing as Dev. */
    static void tidy(ServerPlayer player) {
        RingService.strip(player);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        player.setHealth(player.getMaxHealth());
        Tag ledger = LEDGERS.remove(player);
        if (ledger != null) player.setData(GLAttachments.LEDGER, Ledger.CODEC.parse(NbtOps.INSTANCE, ledger).getOrThrow());
        Vec3 was = PLACES.remove(player);
        if (was != null) {
            player.teleportTo(was.x, was.y, was.z);
            player.setDeltaMovement(Vec3.ZERO);
        }
        Game.type("as Dev");
    }
}
