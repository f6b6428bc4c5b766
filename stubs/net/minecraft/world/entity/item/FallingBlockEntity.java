// Stand-in for Minecraft's FallingBlockEntity: a block state in flight that falls and lands on the first cell whose block below bears it.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.AIR.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax = 40;
    private BlockPos startPos = BlockPos.ZERO;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        startPos = blockPosition();
    }

    /** Lifts the block out of the level (leaving its fluid, or air) and sends it flying. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        // The state flies as given, still waterlogged if it was. Minecraft clears the waterlogged
        // property first.
        FallingBlockEntity e = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }
    public BlockPos getStartPos() { return startPos; }
    public void setStartPos(BlockPos pos) { startPos = pos; }
    public void setHurtsEntities(float perDistance, int max) {
        hurtEntities = true;
        fallDamagePerDistance = perDistance;
        fallDamageMax = max;
    }
    public void disableDrop() { dropItem = false; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected double getDefaultGravity() { return 0.04; }

    /** Whether a falling block passes through this state: air, fire, liquid or anything replaceable. */
    public static boolean isFree(BlockState state) {
        return state.isAir() || state.is(net.minecraft.tags.BlockTags.FIRE) || state.liquid() || state.canBeReplaced();
    }

    @Override
    public void tick() {
        super.tick();
        if (blockState.isAir()) { discard(); return; }
        time++;
        applyGravity();
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level().isClientSide) return;
        BlockPos pos = blockPosition();
        // No collision here: it lands once falling into a cell whose block below bears it.
        if (getDeltaMovement().y > 0 || isFree(level().getBlockState(pos.below()))) {
            // A timeout here discards without a drop, where Minecraft drops the block as an item
            // when drops are on.
            if (time > 600 || !level().isInWorldBounds(pos)) discard();
            return;
        }
        // Landing hurts no entity here, whatever setHurtsEntities stored, unlike Minecraft.
        setOnGround(true);
        setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
        if (level().getBlockState(pos).canBeReplaced() && blockState.canSurvive(level(), pos)) {
            if (level().setBlock(pos, blockState, Block.UPDATE_ALL)) discard();
            else if (dropItem) { discard(); drop(); }
        } else {
            discard();
            if (dropItem) drop();
        }
    }

    private void drop() {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(blockState.getBlock());
        if (!stack.isEmpty()) level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), stack));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState));
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
        tag.putBoolean("HurtEntities", hurtEntities);
        tag.putFloat("FallHurtAmount", fallDamagePerDistance);
        tag.putInt("FallHurtMax", fallDamageMax);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // An absent or air state stays air, and the next tick discards it. Minecraft swaps an air
        // state read from save for sand.
        if (tag.contains("BlockState")) blockState = NbtUtils.readBlockState(level().holderLookup(net.minecraft.core.registries.Registries.BLOCK), tag.getCompound("BlockState"));
        time = tag.getInt("Time");
        if (tag.contains("DropItem")) dropItem = tag.getBoolean("DropItem");
        hurtEntities = tag.getBoolean("HurtEntities");
        fallDamagePerDistance = tag.getFloat("FallHurtAmount");
        if (tag.contains("FallHurtMax")) fallDamageMax = tag.getInt("FallHurtMax");
    }
}
