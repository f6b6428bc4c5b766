package io.github.priteto.createlanterns;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;

/**
 * The game as the tests play it: the launcher's host, started once for the whole run with the
 * operator {@code Dev}, driven by typed lines.
 */
public final class Game {
    private Game() {}

    /** Types one line as the current player would, and gives back what the launcher printed. */
    public static String type(String line) {
        start();
        return Launcher.type(line);
    }

    public static MinecraftServer server() {
        start();
        return Launcher.server();
    }

    /** The player of that name, joining them first when they are not here yet. */
    public static ServerPlayer player(String name) {
        if (server().getPlayerList().getPlayerByName(name) == null) type("join " + name);
        return server().getPlayerList().getPlayerByName(name);
    }

    /** Runs what the client does (typed lines, a screen's input) and gives back the payloads it sent the server meanwhile. */
    public static java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> clientSends(Runnable input) {
        start();
        java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> sent = new java.util.ArrayList<>();
        net.neoforged.neoforge.network.registration.NetworkRegistry.SentListener before =
                net.neoforged.neoforge.network.registration.NetworkRegistry.receivedListener;
        net.neoforged.neoforge.network.registration.NetworkRegistry.receivedListener = (from, payload) -> {
            sent.add(payload);
            if (before != null) before.sent(from, payload);
        };
        try {
            input.run();
        } finally {
            net.neoforged.neoforge.network.registration.NetworkRegistry.receivedListener = before;
        }
        return sent;
    }

    /** Sets a server setting by its path in the server toml (e.g. {@code calling.storyDays}) and gives back what it was. */
    public static <T> T setting(String path, T value) {
        start();
        net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<T> setting = GLConfig.SERVER_SPEC.getValues().get(path);
        T was = setting.get();
        setting.set(value);
        return was;
    }

    private static void start() {
        try {
            // The player's own summon chords, kept before the game starts: summon key 3 on Ctrl+K.
            java.nio.file.Path keys = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("createlanterns/summon-keys.properties");
            if (Launcher.server() == null) {
                // Each run plays a new world: no player saved by an earlier run.
                java.nio.file.Path saved = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve("world/playerdata");
                if (java.nio.file.Files.isDirectory(saved)) try (var files = java.nio.file.Files.list(saved)) {
                    for (java.nio.file.Path file : files.toList()) java.nio.file.Files.delete(file);
                }
                java.nio.file.Files.createDirectories(keys.getParent());
                java.nio.file.Files.writeString(keys, "3=CONTROL+key.keyboard.k\n");
            }
            Launcher.start("Dev");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
