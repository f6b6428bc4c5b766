// Stand-in for NeoForge's UsernameCache: the last known name of each player uuid seen.
package net.neoforged.neoforge.common;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.Nullable;

public final class UsernameCache {
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();

    private UsernameCache() {
    }

    public static void setUsername(UUID uuid, String username) {
        // Names are kept only in memory here, while NeoForge also writes this cache to a file.
        NAMES.put(uuid, username);
    }

    public static boolean removeUsername(UUID uuid) {
        return NAMES.remove(uuid) != null;
    }

    @Nullable
    public static String getLastKnownUsername(UUID uuid) {
        return NAMES.get(uuid);
    }

    public static boolean containsUUID(UUID uuid) {
        return NAMES.containsKey(uuid);
    }

    public static Map<UUID, String> getMap() {
        return Map.copyOf(NAMES);
    }
}
