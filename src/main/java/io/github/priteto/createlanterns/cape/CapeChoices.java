package io.github.priteto.createlanterns.cape;

import io.github.priteto.createlanterns.network.WornCapesPayload;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Which cape each online player has chosen. The server keeps this and sends it to the clients.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class CapeChoices {

    /**
     * Keyed by player id; an entry lasts until that player logs out or the server stops.
     */
    private static final Map<UUID, String> CHOSEN = new ConcurrentHashMap<>();

    private CapeChoices() {}

    /** Whether a player may pick this cape: {@code "none"}, or a known cape they own. */
    public static boolean allowed(String name, UUID uuid, String kind) {
        // "none" is always allowed, even before any list has been read; any other kind must be
        // known and owned.
        return CapeList.NONE.equals(kind) || CapeList.known(kind) && CapeList.owns(name, uuid, kind);
    }

    /**Returns whether it could be set*/
    public static boolean choose(ServerPlayer player, String asked) {
        // Typed input: " Supporter " becomes "supporter".
        String kind = asked.strip().toLowerCase(Locale.ROOT);
        String name = player.getGameProfile().getName();

        if (!allowed(name, player.getUUID(), kind)) {
            player.sendSystemMessage(Component.translatable(
                    "createlanterns.cape.not_owned",
                    Component.translatable("createlanterns.cape." + clean(kind))));
            return false;
        }

        CHOSEN.put(player.getUUID(), kind);
        // Only this player's entry is sent, with the flag false; login sends the whole map with it
        // true.
        PacketDistributor.sendToAllPlayers(new WornCapesPayload(Map.of(player.getUUID(), kind), false));
        return true;
    }

    /**
     * What may go in a translation key: what comes through here was typed by a player.
     *
     * @return the kind if it is a known one; otherwise {@code "unknown"}
     */
    private static String clean(String kind) {
        return CapeList.known(kind) ? kind : "unknown";
    }

    /** A copy of who has chosen, and what. */
    public static Map<UUID, String> chosen() {
        return Map.copyOf(CHOSEN);
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Refreshes the list if it was last asked for more than a minute ago.
        CapeList.tick(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new WornCapesPayload(new HashMap<>(CHOSEN), true));
        }
    }

    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (CHOSEN.remove(event.getEntity().getUUID()) != null) {
            // Sent only if the player had chosen; their kind goes out empty.
            PacketDistributor.sendToAllPlayers(new WornCapesPayload(Map.of(event.getEntity().getUUID(), ""), false));
        }
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        // Every 200 ticks; tick(false) itself waits ten minutes between fetches.
        if (event.getServer().getTickCount() % 200 == 0) {
            CapeList.tick(false);
        }
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // The map is static and outlives the server, so the next one starts empty.
        CHOSEN.clear();
    }
}
