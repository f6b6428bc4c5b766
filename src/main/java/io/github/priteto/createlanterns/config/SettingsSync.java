package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.network.ServerSettingsPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Sends the server settings to connected players whenever the server settings file is reloaded,
 * so they get the change with no reconnect.
 *
 * <p>The settings are read off disk and sent on the server thread to every connected player who
 * has the channel. The singleplayer owner is skipped, since they read the same file.
 */
public final class SettingsSync {

    private SettingsSync() {}

    /**
     * Send the settings to players whenever the file is reloaded.
     *
     * @param modBus the mod event bus
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(SettingsSync::onReloading);
    }

    static void onReloading(ModConfigEvent.Reloading event) {
        ModConfig config = event.getConfig();

        if (config.getSpec() != GLConfig.SERVER_SPEC) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server == null || !server.isRunning()) {
            return;
        }

        server.execute(() -> sendToPlayers(server, config));
    }

    /**
     * Push the current server settings to every connected player other than the singleplayer
     * owner.
     *
     * @param server the running server
     * @param config the server config, as just reloaded
     * @return how many players got it
     */
    public static int sendToPlayers(MinecraftServer server, ModConfig config) {
        ServerSettingsPayload payload = payload(config);

        if (payload == null) {
            return 0;
        }

        int sent = 0;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // the singleplayer owner already reads the same file
            if (!server.isSingleplayerOwner(player.getGameProfile())
                    && player.connection.hasChannel(ServerSettingsPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, payload);
                sent++;
            }
        }

        if (sent > 0) {
            CreateLanterns.LOGGER.info("The server settings changed. Sent them to {} connected player(s)", sent);
        }

        return sent;
    }

    /**
     * The current server settings as a packet, read off their file.
     *
     * @param config the server config
     * @return the packet, or null when there is no file, it is too big to send, or it can't be
     *         read
     */
    @Nullable
    public static ServerSettingsPayload payload(ModConfig config) {
        try {
            Path path = config.getFullPath();

            if (path == null) {
                return null;
            }

            byte[] contents = Files.readAllBytes(path);

            if (contents.length > 1048576) {
                CreateLanterns.LOGGER.warn(
                        "The server settings file is too big to send to players ({} bytes). They get it when they next join",
                        contents.length);
                return null;
            }

            return new ServerSettingsPayload(config.getFileName(), contents);
        } catch (IOException | RuntimeException e) {
            CreateLanterns.LOGGER.warn(
                    "Could not read the server settings to send to players. They get them when they next join", e);
            return null;
        }
    }
}
