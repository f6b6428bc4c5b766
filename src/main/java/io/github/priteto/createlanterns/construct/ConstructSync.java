/*
 * Collects every construct that SableConstructs reports for a level into one ConstructsPayload,
 * then sends it either to all players in that dimension or to a single player on the three player
 * events. Each entry carries the construct's ids, band hard light values, light timing and a
 * display name. The name is read from the owner's ring profile only while the owner is online.
 * Owner wills are gathered alongside the entries, one per distinct owner.
 */
package io.github.priteto.createlanterns.construct;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the live constructs and their owners' wills to clients: to a whole dimension
 * on broadcast, and to a single player when they log in, change dimension or respawn.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class ConstructSync {
    /**
     * Holds only static methods and event handlers, so it is never instantiated.
     */
    private ConstructSync() {}

    public static void broadcast(final ServerLevel level) {
        // Skips building the payload when no player in this dimension would receive it.
        if (level.players().isEmpty()) return;
        PacketDistributor.sendToPlayersInDimension(level, payload(level));
    }

    /** One entry per construct, plus the current will of each distinct owner. */
    public static ConstructsPayload payload(final ServerLevel level) {
        final List<ConstructsPayload.Entry> entries = new ArrayList<>();
        // Keyed by owner, so computeIfAbsent calls ConstructWill.current once per owner even when
        // that owner has several constructs, and insertion order keeps wills in the order their
        // owners first appear.
        final Map<UUID, ConstructsPayload.Will> wills = new LinkedHashMap<>();
        for (final SableConstructs.Info info : SableConstructs.constructs(level)) {
            wills.computeIfAbsent(info.owner(), id -> ConstructWill.current(level.getServer(), id));
            // A construct without a second band sends -1 in place of its hard light value.
            entries.add(new ConstructsPayload.Entry(
                    info.id(),
                    info.owner(),
                    info.designing(),
                    info.band().hardLight(),
                    info.second() != null ? info.second().hardLight() : -1,
                    new ConstructsPayload.Light(
                            info.formedAt(),
                            info.formTicks(),
                            info.dissolvingAt(),
                            info.dissolveTicks()),
                    name(level, info)));
        }
        // The wills are copied into a list in the map's insertion order.
        return new ConstructsPayload(entries, List.copyOf(wills.values()));
    }

    /** The name of the owner's blueprint in the construct's slot, or empty if the owner is offline. */
    private static String name(final ServerLevel level, final SableConstructs.Info info) {
        // Null when the owner is not on this server's player list, which yields an empty name.
        final ServerPlayer maker =
                level.getServer().getPlayerList().getPlayer(info.owner());
        return maker != null
                ? RingService.profile(maker)
                        .blueprint(info.slot())
                        .map(Blueprint::name)
                        .orElse("")
                : "";
    }

    private static void send(final ServerPlayer player) {
        // The payload is built from whatever level the player is in at the moment of the call.
        PacketDistributor.sendToPlayer(player, payload(player.serverLevel()));
    }

    @SubscribeEvent
    static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent the payload; any other entity is ignored.
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    @SubscribeEvent
    static void onChangedDimension(
            final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    @SubscribeEvent
    static void onRespawn(
            final PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }
}
