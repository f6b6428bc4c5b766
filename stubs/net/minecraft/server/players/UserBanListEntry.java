// Stand-in for Minecraft's UserBanListEntry: one banned profile with its reason.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Date;
import org.jetbrains.annotations.Nullable;

public class UserBanListEntry {
    private final GameProfile user;
    private final Date created;
    private final String source;
    @Nullable
    private final Date expires;
    private final String reason;

    public UserBanListEntry(GameProfile user) {
        this(user, null, null, null, null);
    }

    public UserBanListEntry(GameProfile user, @Nullable Date created, @Nullable String source, @Nullable Date expires, @Nullable String reason) {
        this.user = user;
        this.created = created == null ? new Date() : created;
        this.source = source == null ? "(Unknown)" : source;
        this.expires = expires;
        this.reason = reason == null ? "Banned by an operator." : reason;
    }

    @Nullable
    public GameProfile getUser() { return user; }
    public Date getCreated() { return created; }
    public String getSource() { return source; }
    @Nullable public Date getExpires() { return expires; }
    public String getReason() { return reason; }

    public boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }
}
