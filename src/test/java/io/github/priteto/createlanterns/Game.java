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

    private static void start() {
        try {
            Launcher.start("Dev");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
