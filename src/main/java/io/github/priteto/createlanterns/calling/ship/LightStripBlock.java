/*
 * A ship light strip that is toggled by an empty-hand click and follows changes in redstone
 * signal. It uses the same LIT/POWERED pattern as the flight controller, but it has no block
 * entity, so it rechecks the signal only on neighbour updates. It also carries the BROKEN flag
 * from CorpsFitting: a broken strip gives half the light and shows effects while lit.
 */
package io.github.priteto.createlanterns.calling.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.registry.GLSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A ship's light strip.
 *
 * <p>Clicking with an empty hand toggles it; a change in redstone signal sets it lit when
 * powered and unlit when not. A broken strip gives half the light and shows effects while lit.
 */
public class LightStripBlock extends Block implements CorpsFitting {
    /**
     * Rebuilds the strip from its properties plus the band name that CorpsFitting turns into a
     * spectrum.
     */
    public static final MapCodec<LightStripBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BlockBehaviour.propertiesCodec(),
            Codec.STRING.fieldOf("band").forGetter(LightStripBlock::bandName)
    ).apply(i, LightStripBlock::new));

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    private final String band;

    public LightStripBlock(BlockBehaviour.Properties properties, String band) {
        super(properties);
        this.band = band;
        // A placed strip starts lit and whole. Placement sets only POWERED, so BROKEN has to be
        // set elsewhere.
        registerDefaultState(stateDefinition.any().setValue(LIT, true).setValue(POWERED, false)
                .setValue(BROKEN, false));
    }

    /** The strip's light level: 0 when unlit, 4 in dark mode, 12 otherwise, halved when broken. */
    public static int light(BlockState state, boolean dark) {
        if (!state.getValue(LIT)) return 0;
        int full = dark ? 4 : 12;
        // Integer halving: 12 becomes 6 and 4 becomes 2.
        return state.getValue(BROKEN) ? full / 2 : full;
    }

    @Override
    public String bandName() {
        return band;
    }

    @Override
    protected MapCodec<? extends LightStripBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, POWERED, BROKEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(POWERED,
                context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock,
                                   BlockPos neighbourPos, boolean movedByPiston) {
        if (level.isClientSide) return;
        boolean powered = level.hasNeighborSignal(pos);
        // Comparing with the stored signal rather than LIT keeps a manual toggle until the signal
        // actually changes. Repeated updates with an unchanged signal do nothing.
        if (powered == state.getValue(POWERED)) return;
        // Power and light are set together, so a new signal turns the strip on and losing the
        // signal turns it off.
        level.setBlock(pos, state.setValue(POWERED, powered).setValue(LIT, powered), Block.UPDATE_CLIENTS);
        // No sound when LIT already matched the new signal, for example a strip clicked on by hand
        // that then gets powered.
        if (powered != state.getValue(LIT)) click(level, pos, powered);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Anything held in the main hand passes the click on to that item.
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            boolean lit = !state.getValue(LIT);
            level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_CLIENTS);
            click(level, pos, lit);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void click(Level level, BlockPos pos, boolean lit) {
        // These pitches sit a little above the flight controller's 1.0 and 0.7, so the two
        // switches sound different.
        level.playSound(null, pos, GLSounds.SHIP_SWITCH.get(), SoundSource.BLOCKS,
                0.5f, lit ? 1.15f : 0.8f);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // This runs on the client's display tick, so effects appear only where the strip is both
        // broken and lit. An unlit broken strip shows nothing.
        if (state.getValue(BROKEN) && state.getValue(LIT)) {
            ShipFx.CLIENT.animate(state, level, pos, random);
        }
    }
}
