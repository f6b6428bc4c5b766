// Stand-in for Minecraft's ServerPlayerGameMode: the player's game mode, breaking a block and using an item on one.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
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
    /**
     * Does nothing here, unlike the game, where each tick advances any block the player is
     * breaking.
     */
    public void tick() {}

    /** Breaking a block: refused when the mode forbids it or a BreakEvent listener cancels; drops when the tool is right. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.blockActionRestricted(level, pos, gameModeForPlayer)) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        boolean drop = !isCreative() && player.hasCorrectToolForDrops(state, level, pos);
        // The block hears first that this player breaks it (and may answer with the state to remove).
        state = state.getBlock().playerWillDestroy(level, pos, state, player);
        // The tool is never damaged and the block's playerDestroy never runs here, unlike the
        // game, which calls the item's mineBlock and drops through playerDestroy.
        return level.destroyBlock(pos, drop, player, 512);
    }

    /** Using an item on a block: the interaction event, the block's use with then without the item, then the item's use. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        // A spectator always gets PASS here; in the game, a spectator using a block that has a
        // menu opens that menu.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.getBlockState(pos);
        boolean skipBlock = player.isSecondaryUseActive() && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !skipBlock)) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || event.getUseItem().isFalse() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (player.hasInfiniteMaterials()) stack.setCount(count);
        return result;
    }
}
