// Stand-in for Minecraft's ServerPlayerGameMode: the player's game mode; block breaking and use are left to the level.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.DEFAULT_MODE;
    @Nullable private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        setGameModeForPlayer(mode, gameModeForPlayer);
        return true;
    }

    protected void setGameModeForPlayer(GameType mode, @Nullable GameType previous) {
        previousGameModeForPlayer = previous;
        gameModeForPlayer = mode;
        mode.updatePlayerAbilities(player.getAbilities());
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    @Nullable public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
    public void setLevel(ServerLevel level) { this.level = level; }
    public void tick() {}
}
