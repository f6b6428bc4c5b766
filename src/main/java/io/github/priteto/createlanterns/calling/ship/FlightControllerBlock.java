/*
 * A ship block that is either lit or unlit and hands hull levelling to its block entity, which
 * reads LIT on each tick. Its state holds LIT and POWERED. POWERED remembers the last redstone
 * signal seen, so follow acts only when the signal changes, whether called from neighborChanged or
 * from the block entity's tick. A click with an empty hand flips LIT without touching POWERED, so
 * a manual setting lasts until the signal next changes.
 */
package io.github.priteto.createlanterns.calling.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.registry.GLSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A ship's flight controller. While lit, its block entity levels the hull it sits on.
 *
 * <p>Clicking with an empty hand toggles it; a change in redstone signal sets it lit when
 * powered and unlit when not.
 */
public class FlightControllerBlock extends Block implements EntityBlock, CorpsFitting {
    /**
     * Rebuilds the block from its properties plus the band name string, the same value bandName
     * returns.
     */
    public static final MapCodec<FlightControllerBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BlockBehaviour.propertiesCodec(),
            Codec.STRING.fieldOf("band").forGetter(FlightControllerBlock::bandName)
    ).apply(i, FlightControllerBlock::new));

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * Resolved to a spectrum by CorpsFitting.band, which falls back to GREEN when no band has this
     * name.
     */
    private final String band;

    public FlightControllerBlock(BlockBehaviour.Properties properties, String band) {
        super(properties);
        this.band = band;
        // A new controller starts lit. Placement sets only POWERED, so a block placed without a
        // signal stays lit until a signal arrives and then goes away.
        registerDefaultState(stateDefinition.any().setValue(LIT, true).setValue(POWERED, false));
    }

    /** The controller's light level: 0 when unlit, 3 in dark mode, 7 otherwise. */
    public static int light(BlockState state, boolean darkSide) {
        return state.getValue(LIT) ? (darkSide ? 3 : 7) : 0;
    }

    @Override
    public String bandName() {
        return band;
    }

    @Override
    protected MapCodec<? extends FlightControllerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Storing the signal present at placement means an already powered spot is not read as a
        // change, so follow leaves the block alone on its first call.
        return defaultBlockState().setValue(POWERED,
                context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock,
                                   BlockPos neighbourPos, boolean movedByPiston) {
        if (!level.isClientSide) follow(level, pos, state);
    }

    /** Follows a change in signal, setting lit to match power. Does nothing when the signal is
     * unchanged, so the block entity's tick can call it too. */
    static void follow(Level level, BlockPos pos, BlockState state) {
        boolean powered = level.hasNeighborSignal(pos);
        // This compares with POWERED, not LIT. Example: placed unpowered, then clicked off, gives
        // LIT false and POWERED false. A later update with still no signal returns here and the
        // block stays off. When a signal arrives, both values become true.
        if (powered == state.getValue(POWERED)) return;
        level.setBlock(pos, state.setValue(POWERED, powered).setValue(LIT, powered), Block.UPDATE_CLIENTS);
        // The sound plays only when LIT really flips. A controller clicked on by hand and then
        // powered changes POWERED silently.
        if (powered != state.getValue(LIT)) click(level, pos, powered);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // PASS lets the held item's own use go ahead instead of toggling.
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            boolean lit = !state.getValue(LIT);
            level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_CLIENTS);
            click(level, pos, lit);
        }
        // Both sides report success, but only the server changes the state and plays the sound.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void click(Level level, BlockPos pos, boolean lit) {
        // The null player makes every nearby player hear it, the clicker included. The higher
        // pitch marks switching on.
        level.playSound(null, pos, GLSounds.SHIP_SWITCH.get(), SoundSource.BLOCKS,
                0.5f, lit ? 1.0f : 0.7f);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlightControllerBlockEntity(pos, state);
    }
}
