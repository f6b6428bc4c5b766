// Stand-in for NeoForge's FakePlayerFactory: one fake player per level and profile, made on first ask.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }

    public static void unloadLevel(ServerLevel level) {
        PLAYERS.remove(level);
    }
}
