// Stand-in for Minecraft's AnvilBlock: an anvil (no falling here); using it opens its menu; use chips it to chipped, damaged, then gone.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

/**
 * This stub has no facing property and no shape, unlike Minecraft's anvil, which turns toward
 * where it was placed.
 */
public class AnvilBlock extends Block {
    private static final Component CONTAINER_TITLE = Component.translatableWithFallback("container.repair", "Repair & Name");

    public AnvilBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // No interaction stat is awarded here, unlike Minecraft, which counts the player's anvil
        // use before returning.
        player.openMenu(state.getMenuProvider(level, pos));
        return InteractionResult.CONSUME;
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return new SimpleMenuProvider((id, inventory, player) -> new AnvilMenu(id, inventory, ContainerLevelAccess.create(level, pos)), CONTAINER_TITLE);
    }

    /** The anvil one step more worn, or null when it breaks. */
    @Nullable
    public static BlockState damage(BlockState state) {
        if (state.is(Blocks.ANVIL)) return Blocks.CHIPPED_ANVIL.defaultBlockState();
        return state.is(Blocks.CHIPPED_ANVIL) ? Blocks.DAMAGED_ANVIL.defaultBlockState() : null;
    }
}
