// Stand-in for Minecraft's PlayerInfo: a tab-list entry with profile, game mode, latency and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;
    private GameType gameMode = GameType.DEFAULT_MODE;
    private int latency;
    @Nullable
    private Component tabListDisplayName;

    /**
     * The secure flag is ignored and the skin is always the default for the profile's id;
     * Minecraft looks the skin up from the profile.
     */
    public PlayerInfo(GameProfile profile, boolean secure) {
        this.profile = profile;
        this.skin = DefaultPlayerSkin.get(profile.getId());
    }

    public GameProfile getProfile() {
        return profile;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }

    @Nullable
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(@Nullable Component name) {
        this.tabListDisplayName = name;
    }
}
