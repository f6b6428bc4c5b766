// Stand-in for Minecraft's AbstractClientPlayer: a player on the client; its skin and game mode come from its PlayerInfo when the connection has one.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    @Nullable
    private PlayerInfo playerInfo;
    public float elytraRotX;
    public float elytraRotY;
    public float elytraRotZ;
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.clientLevel = level;
    }

    @Nullable
    protected PlayerInfo getPlayerInfo() {
        if (playerInfo == null && Minecraft.getInstance().getConnection() != null) {
            playerInfo = Minecraft.getInstance().getConnection().getPlayerInfo(getUUID());
        }
        return playerInfo;
    }

    @Override
    public boolean isSpectator() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.CREATIVE;
    }

    public boolean isCapeLoaded() {
        return getPlayerInfo() != null;
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }

    public float getFieldOfViewModifier() {
        // This stub always returns 1. Minecraft works this value out from flying, speed and a
        // drawn bow.
        return 1.0F;
    }
}
