/*
 * A directional thruster block whose LIT state follows the redstone signal it receives. On the
 * server, neighborChanged and onPlace call update, which passes the signal to the
 * ThrusterBlockEntity, flips LIT when it differs and plays a start sound on turning on. getTicker
 * gives tick methods only while LIT is true, choosing client or server ticking by side, and light
 * maps LIT and BROKEN to a light level. The band name given at construction is written and read
 * through CODEC.
 */
package io.github.priteto.createlanterns.calling.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * A directional thruster block. It faces away from the placing player, is lit while it receives a
 * redstone signal, and passes that signal to its block entity. Its band name is kept in the codec.
 */
public class ThrusterBlock extends DirectionalBlock implements EntityBlock, CorpsFitting {

    /**
     * The codec rebuilds a block from its properties and the "band" string through the
     * two-argument constructor, so bandName must return the value passed in.
     */
    public static final MapCodec<ThrusterBlock> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                            propertiesCodec(),
                            Codec.STRING.fieldOf("band").forGetter(ThrusterBlock::bandName))
                    .apply(instance, ThrusterBlock::new));

    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    private final String band;

    public ThrusterBlock(BlockBehaviour.Properties properties, String band) {
        super(properties);
        this.band = band;
        // New thrusters start facing north, unlit and not broken; these properties must be the
        // ones added in createBlockStateDefinition, or setValue fails.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false)
                .setValue(BROKEN, false));
    }

    @Override
    public String bandName() {
        return band;
    }

    /**
     * The thruster's light level. A broken thruster still gives off some light.
     */
    public static int light(BlockState state, boolean dark) {
        // BROKEN outranks LIT: a broken thruster gives 2 when dark and 5 otherwise, lit or not; a
        // working lit one gives 4 or 10, an unlit one 0.
        if (state.getValue(BROKEN)) return dark ? 2 : 5;
        return state.getValue(LIT) ? (dark ? 4 : 10) : 0;
    }

    @Override
    protected MapCodec<? extends ThrusterBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT, BROKEN);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is opposite the look direction, so a player looking north places it facing south;
        // LIT starts from the signal at the clicked position, before update runs from onPlace.
        return defaultBlockState()
                .setValue(FACING, context.getNearestLookingDirection().getOpposite())
                .setValue(LIT, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos pos,
            Block block,
            BlockPos from,
            boolean movedByPiston) {
        // Only the server recomputes power; clients get the new LIT state through setBlock.
        if (!level.isClientSide) update(level, pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Skipped when the old state is this same block, so the LIT change written by update's own
        // setBlock does not call update again.
        if (!level.isClientSide && !oldState.is(state.getBlock())) update(level, pos, state);
    }

    static void update(Level level, BlockPos pos, BlockState state) {
        // A broken thruster takes no power; the block entity is still told the power it gets.
        int power = state.getValue(BROKEN) ? 0 : level.getBestNeighborSignal(pos);
        // The block entity is told on every call, even when LIT does not change below.
        if (level.getBlockEntity(pos) instanceof ThrusterBlockEntity thruster) thruster.power(power);

        boolean lit = power > 0;
        // Returning here when LIT already matches keeps repeated neighbour updates at the same on
        // or off state from rewriting the block.
        if (lit == state.getValue(LIT)) return;
        // Flag 2: send the change to clients without neighbour updates.
        level.setBlock(pos, state.setValue(LIT, lit), 2);
        // The start sound plays only on turning on, at volume 0.8 and a pitch between 0.9 and 1.1.
        if (lit)
            level.playSound(
                    null,
                    pos,
                    GLSounds.SHIP_THRUSTER_START.get(),
                    SoundSource.BLOCKS,
                    0.8f,
                    0.9f + level.random.nextFloat() * 0.2f);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ThrusterBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Unlit thrusters and block entities of other types get no ticker; the lambdas can cast be
        // because the type has matched THRUSTER.
        if (!state.getValue(LIT) || type != GLBlockEntities.THRUSTER.get()) return null;
        return level.isClientSide
                ? (l, p, s, be) -> ThrusterBlockEntity.clientTick((ThrusterBlockEntity) be)
                : (l, p, s, be) -> ThrusterBlockEntity.serverTick((ThrusterBlockEntity) be);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A broken thruster shows effects on the client.
        if (state.getValue(BROKEN)) ShipFx.CLIENT.animate(state, level, pos, random);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring turn FACING only; LIT and BROKEN carry over unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}
