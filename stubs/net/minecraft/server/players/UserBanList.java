// Stand-in for Minecraft's UserBanList: the banned profiles, kept by UUID.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public void add(UserBanListEntry entry) {
        // Held only in memory; Minecraft's list writes its file on each change.
        entries.put(entry.getUser().getId(), entry);
    }

    public void remove(GameProfile profile) {
        entries.remove(profile.getId());
    }

    @Nullable
    public UserBanListEntry get(GameProfile profile) {
        UserBanListEntry entry = entries.get(profile.getId());
        if (entry != null && entry.hasExpired()) {
            entries.remove(profile.getId());
            return null;
        }
        return entry;
    }

    public boolean isBanned(GameProfile profile) {
        return get(profile) != null;
    }

    public Collection<UserBanListEntry> getEntries() {
        return entries.values();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
