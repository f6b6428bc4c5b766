// Stand-in for Minecraft's BlockItem: an item that places its block; placement goes through the block's state for the context.
package net.minecraft.world.item;


import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    public void registerBlocks(Map<Block, Item> map, Item item) { map.put(block, item); }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }

    @Override
    public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext placing = updatePlacementContext(context);
        if (placing == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(placing);
        if (state == null) return InteractionResult.FAIL;
        Level level = placing.getLevel();
        BlockPos pos = placing.getClickedPos();
        net.neoforged.neoforge.common.util.BlockSnapshot before = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        if (!placeBlock(placing, state)) return InteractionResult.FAIL;
        Player player = placing.getPlayer();
        // NeoForge's place hook: a cancelled place event puts back what was there and keeps the item.
        if (!level.isClientSide && net.neoforged.neoforge.event.EventHooks.onBlockPlace(player, before, placing.getClickedFace())) {
            before.restore();
            return InteractionResult.FAIL;
        }
        ItemStack stack = placing.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        // The item's components go onto the placed block entity (its charge, name and the like).
        net.minecraft.world.level.block.entity.BlockEntity entity = placed.is(state.getBlock()) ? level.getBlockEntity(pos) : null;
        if (entity != null) {
            entity.applyComponentsFromItemStack(stack);
            entity.setChanged();
        }
        placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        // Volume and pitch are fixed at 1 here, and no game event or placed-block advancement
        // follows; Minecraft derives both from the sound type and fires those.
        level.playSound(player, pos, placed.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1.0F, 1.0F);
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }

    /** The block tells its own tooltip lines. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        block.appendHoverText(stack, context, tooltip, flag);
    }

    protected BlockState getPlacementState(BlockPlaceContext context) {
        // Unlike Minecraft, which also drops a state that cannot survive there or would collide
        // with an entity, this keeps any non-null state and applies the stack's block-state
        // properties before placing rather than after.
        BlockState state = block.getStateForPlacement(context);
        if (state == null) return null;
        BlockItemStateProperties props = context.getItemInHand().get(DataComponents.BLOCK_STATE);
        return props != null ? props.apply(state) : state;
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, 11);
    }
}
