/*
 * A cut cable end that must rest on a sturdy face of the block behind it, on the side opposite its
 * facing. Placement looks for a facing that can survive, and an update from that supporting block
 * turns it to air once support is gone. It always gives off a full redstone signal. On the server,
 * a living entity that overlaps its real shape is hurt with shock damage from the tip and shoved
 * away unless Knockback handles that itself, then an arc effect and a spark sound are sent.
 * Client-side ambient effects go through ShipFx.CLIENT.
 */
package io.github.priteto.createlanterns.calling.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.Knockback;
import io.github.priteto.createlanterns.ring.LightFx;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/// A severed cable end of one band, mounted on a sturdy face.
///
/// Touch one and it touches back: a crackling arc, a little shock damage and
/// a shove away from the tip.
public class SeveredConduitBlock extends DirectionalBlock implements CorpsFitting {

    /**
     * Rebuilds the block from its properties plus the "band" string, so bandName must return
     * exactly what the constructor was given.
     */
    public static final MapCodec<SeveredConduitBlock> CODEC = RecordCodecBuilder.mapCodec(inst -> inst
            .group(propertiesCodec(), Codec.STRING.fieldOf("band").forGetter(SeveredConduitBlock::bandName))
            .apply(inst, SeveredConduitBlock::new));

    /// Damage dealt per shock.
    private static final float SHOCK = 1.5F;

    /// One shape per facing; the block hangs off the face opposite its facing.
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Map.of(
            Direction.UP, Block.box(4, 0, 4, 12, 15, 12),
            Direction.DOWN, Block.box(4, 1, 4, 12, 16, 12),
            Direction.NORTH, Block.box(4, 4, 1, 12, 12, 16),
            Direction.SOUTH, Block.box(4, 4, 0, 12, 12, 15),
            Direction.WEST, Block.box(1, 4, 4, 16, 12, 12),
            Direction.EAST, Block.box(0, 4, 4, 15, 12, 12)));

    /**
     * Written by CODEC through bandName.
     */
    private final String band;

    public SeveredConduitBlock(BlockBehaviour.Properties properties, String band) {
        super(properties);
        this.band = band;
        // DOWN means the support is the block above, so by default the cable hangs from a ceiling;
        // the DOWN shape reaches y = 16 to meet it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    @Override
    public String bandName() {
        return band;
    }

    @Override
    protected MapCodec<? extends SeveredConduitBlock> codec() {
        return CODEC;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // SHAPES has an entry for all six directions, so this lookup never yields null.
        return SHAPES.get(state.getValue(FACING));
    }

    @SuppressWarnings("deprecation")
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face comes first, so clicking the top of a block gives UP and the cable
        // stands on it. If that spot can't hold it, the block tries hanging from above, then
        // standing on the block below. Returning null cancels the placement.
        for (Direction facing : new Direction[] { context.getClickedFace(), Direction.DOWN, Direction.UP }) {
            BlockState state = defaultBlockState().setValue(FACING, facing);
            if (state.canSurvive(context.getLevel(), context.getClickedPos())) {
                return state;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Example: facing NORTH puts the support one block south, and the face tested is that
        // block's north face, the one touching this block.
        BlockPos holder = pos.relative(facing.getOpposite());
        return level.getBlockState(holder).isFaceSturdy(level, holder, facing);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos from) {
        // Only updates coming from the supporting side are checked; changes on any other side
        // leave the state as it is.
        return direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : state;
    }

    // Always live: the cable gives off a full redstone signal.

    @SuppressWarnings("deprecation")
    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Full strength toward every direction, whatever the state or position.
        return 15;
    }

    /// Where the severed cable ends: the arc's strike point, 0.3 blocks out
    /// from the block's center along its facing.
    public static Vec3 tip(BlockPos pos, BlockState state) {
        // Example: facing DOWN at (0,0,0) gives (0.5, 0.2, 0.5), just under the center.
        return Vec3.atCenterOf(pos).relative(state.getValue(FACING), 0.3);
    }

    /// Shocks a living entity whose box touches the cable's shape.
    @SuppressWarnings("deprecation")
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Damage and effects run only on the server, and only for living entities that are still
        // alive.
        if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity living) || !living.isAlive()) {
            return;
        }
        AABB box = living.getBoundingBox();
        // The engine calls entityInside on a coarse overlap, so this re-tests against the cable's
        // own shape moved to world coordinates.
        if (!Shapes.joinIsNotEmpty(
                getShape(state, level, pos, CollisionContext.empty()).move(pos.getX(), pos.getY(), pos.getZ()),
                Shapes.create(box), BooleanOp.AND)) {
            return;
        }
        Vec3 tip = tip(pos, state);
        Vec3 at = box.getCenter();
        // Checked before the hit lands.
        boolean steady = Knockback.handlesKnockback(living);

        // When Knockback.hurt reports false, the method stops before knockback, arc and sound.
        if (!Knockback.hurt(living, GLDamageTypes.shock(server), SHOCK, tip)) {
            return;
        }
        // This points from the tip to the entity's center. Vanilla knockback pushes against the
        // (x, z) it is given, so the negated components shove the entity away from the tip.
        Vec3 away = at.subtract(tip);
        if (!steady) {
            living.knockback(0.35, -away.x, -away.z);
        }
        LightFx.send(server, LightFx.Kind.SHOCK, tip, at, band().palette().primary(), 1.0F, false, 48.0);
        // Pitch varies randomly between 0.75 and 0.95 so repeated shocks don't sound identical.
        server.playSound(null, pos, GLSounds.WRECK_SPARK.get(), SoundSource.BLOCKS, 0.7F,
                0.75F + server.random.nextFloat() * 0.2F);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The default ShipFx.CLIENT does nothing, so ambient effects appear only once the client
        // installs its own implementation.
        ShipFx.CLIENT.animate(state, level, pos, random);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING changes, so the shape and the support side turn with the block.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}
