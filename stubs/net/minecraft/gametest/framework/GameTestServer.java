// Stand-in for Minecraft's GameTestServer: the server kind that runs game tests (only its type is used).
package net.minecraft.gametest.framework;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
    public GameTestServer(Path worldDirectory) { super(worldDirectory); }
}
