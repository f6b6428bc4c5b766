// Stand-in for Minecraft's MultiPlayerGameMode: the client's idea of the local player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.DEFAULT_MODE;
    @Nullable
    private GameType previousLocalPlayerMode;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * The previous mode is overwritten even when the mode does not change, and the player's
     * abilities are left alone; Minecraft keeps the previous mode unless it changes and updates
     * the abilities.
     */
    public void setLocalMode(GameType mode) {
        this.previousLocalPlayerMode = localPlayerMode;
        this.localPlayerMode = mode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    @Nullable
    public GameType getPreviousPlayerMode() {
        return previousLocalPlayerMode;
    }

    public GameType getGameModeForPlayer() {
        return localPlayerMode;
    }

    public boolean hasExperience() {
        return localPlayerMode.isSurvival();
    }

    public boolean hasMissTime() {
        return !localPlayerMode.isCreative();
    }

    public boolean hasInfiniteItems() {
        return localPlayerMode.isCreative();
    }

    public boolean isAlwaysFlying() {
        return localPlayerMode == GameType.SPECTATOR;
    }

    public boolean canHurtPlayer() {
        return localPlayerMode != GameType.SPECTATOR;
    }
}
