/*
 * Stands in for another block, which its block entity keeps; the static original lookup resolves
 * that state, and breaking speed, harvesting, explosion resistance, sound, pick item, drops and
 * effects are all answered by it instead of by the part. The part itself renders nothing, lets
 * skylight through and carries a 0 to 15 LIGHT value. Random ticks ask CentralBattery whether a
 * battery still holds the position and put the original back if not. Removal for good reports the
 * loss to CentralBattery along with the core position the block entity kept.
 */
package io.github.priteto.createlanterns.central;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A part of a central battery, standing in for the block that was there before. The original is
 * kept in its {@linkplain CentralBatteryPartBlockEntity#original() block entity}, and most behaviour
 * (breaking, harvesting, sounds, drops, particles) forwards to it. The light property is its own.
 */
public class CentralBatteryPartBlock extends BaseEntityBlock {

	public static final MapCodec<CentralBatteryPartBlock> CODEC = simpleCodec(CentralBatteryPartBlock::new);

	/**
	 * This value is not forwarded to the original; the constructor starts it at 0.
	 */
	public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

	public CentralBatteryPartBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(LIGHT, 0));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(LIGHT);
	}

	/** The block this stands in for; any other block is returned as it is, a part without data as air. */
	public static BlockState original(BlockGetter level, BlockPos pos) {
		// Any non-part block is returned unchanged, so callers can use this on any position. A
		// part whose block entity is missing or of another type gives air, and callers treat air
		// as "nothing to mimic".
		var state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof CentralBatteryPartBlock)) return state;
		return level.getBlockEntity(pos) instanceof CentralBatteryPartBlockEntity keep
			? keep.original() : Blocks.AIR.defaultBlockState();
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new CentralBatteryPartBlockEntity(pos, state);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
		return 1;
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	@Override
	protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// Mining time is worked out for the original state at this position, so a part over stone
		// breaks as slowly as stone would.
		return original(level, pos).getDestroyProgress(player, level, pos);
	}

	/** Harvesting follows the original block's tool requirements. */
	@Override
	public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
		return original(level, pos).canHarvestBlock(level, pos, player);
	}

	@Override
	public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
		return original(level, pos).getExplosionResistance(level, pos, explosion);
	}

	@Override
	public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
		return original(level, pos).getSoundType(level, pos, entity);
	}

	/** Pick the original block, not the part. */
	@Override
	public ItemStack getCloneItemStack(
		BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
		return original(level, pos).getCloneItemStack(target, level, pos, player);
	}

	/** Drop what the original block would. */
	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		// The original comes from the block entity in the loot parameters rather than from the
		// level. If there is none, or it kept air, the part drops nothing.
		var entity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
		var original = entity instanceof CentralBatteryPartBlockEntity keep
			? keep.original() : Blocks.AIR.defaultBlockState();
		if (original.isAir()) return List.of();
		// BLOCK_STATE is swapped for the original so that its loot table's conditions test the
		// original state.
		return original.getDrops(params
			.withParameter(LootContextParams.BLOCK_STATE, original)
			// The part's block entity is not the original's.
			.withOptionalParameter(LootContextParams.BLOCK_ENTITY, null));
	}

	/** Break particles and sound of the original block. */
	@Override
	protected void spawnDestroyParticles(Level level, Player player, BlockPos pos, BlockState state) {
		var original = original(level, pos);
		// Level event 2001 with the original's id draws that block's break effects. Air is skipped
		// so an empty part makes none.
		if (!original.isAir()) level.levelEvent(player, 2001, pos, Block.getId(original));
	}

	@Override
	public boolean addLandingEffects(BlockState state, ServerLevel level,
	                                 BlockPos pos, BlockState handled, LivingEntity entity, int count) {
		var original = original(level, pos);
		// Particles are sent from the server to nearby clients at the entity's feet, textured as
		// the original block.
		if (!original.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, original)
			.setPos(pos), entity.getX(), entity.getY(), entity.getZ(), count, 0, 0, 0, 0.15);
		// Returning true stops the default landing particles, which would use this invisible
		// part's own look.
		return true;
	}

	@Override
	public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) {
		var original = original(level, pos);
		// Particles are only added on the client side, and not for air. Returning true in every
		// case keeps the default running particles away.
		if (!level.isClientSide || original.isAir()) return true;
		var motion = entity.getDeltaMovement();
		// Each particle is placed up to half the entity's width either side of its centre.
		double x = entity.getX() + (entity.getRandom().nextDouble() - 0.5) * entity.getBbWidth();
		double z = entity.getZ() + (entity.getRandom().nextDouble() - 0.5) * entity.getBbWidth();
		// The particle moves against the entity's horizontal motion at four times its speed and
		// rises at 1.5.
		level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, original).setPos(pos),
			x, entity.getY() + 0.1, z, motion.x * -4, 1.5, motion.z * -4);
		return true;
	}

	@Override
	protected boolean isRandomlyTicking(BlockState state) {
		// Every part ticks randomly, so one left behind by a vanished battery is restored sooner
		// or later.
		return true;
	}

	/** Puts the original back once no battery holds this position any more. */
	@Override
	protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		if (!CentralBattery.held(level, pos)) CentralBattery.putBack(level, pos);
	}

	/** Reports the part as lost when it is removed for good (not replaced by itself, not moved by a piston). */
	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// Both checks are made before super.onRemove. The core is read here because super.onRemove
		// removes the block entity, after which it could no longer be found.
		boolean forGood = !state.is(newState.getBlock()) && !movedByPiston;
		var core = level.getBlockEntity(pos) instanceof CentralBatteryPartBlockEntity part
			? part.core() : null;
		super.onRemove(state, level, pos, newState, movedByPiston);
		// This only runs on a server level. The core may be null if the block entity was missing
		// or kept no core.
		if (forGood && level instanceof ServerLevel server) CentralBattery.partLost(server, pos, core);
	}
}
