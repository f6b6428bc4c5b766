// Stand-in for Minecraft's BucketItem: a bucket holding one fluid; emptied where the player aims (or on the block clicked) it places the fluid's source.
package net.minecraft.world.item;


import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getFluid() { return content; }

    /** Empties the bucket at the block the player looks at (within 5 blocks). */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (content == Fluids.EMPTY || !(player.pick(5.0, 0.0F, false) instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK)
            return InteractionResultHolder.pass(stack);
        return emptied(level, player, hand, hit) ? InteractionResultHolder.sidedSuccess(emptyResult(stack, player), level.isClientSide) : InteractionResultHolder.fail(stack);
    }

    /** A click on a block is where the crosshair is, so the bucket empties there as use() would. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (content == Fluids.EMPTY || context.getPlayer() == null) return InteractionResult.PASS;
        Player player = context.getPlayer();
        BlockHitResult hit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false);
        if (!emptied(context.getLevel(), player, context.getHand(), hit)) return InteractionResult.FAIL;
        player.setItemInHand(context.getHand(), emptyResult(context.getItemInHand(), player));
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    private boolean emptied(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        return emptyContents(player, level, pos, hit);
    }

    /** Places the fluid's source at pos when the block there can be replaced. */
    public boolean emptyContents(@Nullable Player player, Level level, BlockPos pos, @Nullable BlockHitResult hit) {
        BlockState there = level.getBlockState(pos);
        if (!there.isAir() && !there.canBeReplaced()) return false;
        if (!level.isClientSide) level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE);
        return true;
    }

    private static ItemStack emptyResult(ItemStack stack, Player player) {
        return player.hasInfiniteMaterials() ? stack : new ItemStack(Items.BUCKET);
    }
}
