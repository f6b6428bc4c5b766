package io.github.priteto.createlanterns.battery;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.client.render.PowerBatteryClient;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A power battery lantern of one {@link Spectrum}. It faces whoever placed it, holds a
 * {@link PowerBatteryBlockEntity} and charges rings of its light when used.
 *
 * <p>It cannot be mined like a block. Anyone it is not kept from picks it up by breaking it, and
 * the lantern, with its charge and look, goes to their hand (see {@link CarriedLantern}).
 */
public class PowerBatteryBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public static final MapCodec<PowerBatteryBlock> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                            GLRegistries.SPECTRUM.holderByNameCodec()
                                    .fieldOf("spectrum")
                                    .forGetter(block -> block.light),
                            propertiesCodec())
                    .apply(instance, PowerBatteryBlock::new));

    /** The share of a pick-up done each tick: half a second, whatever the tool. */
    private static final float PICK_UP = 0.1F;

    private final Holder<Spectrum> light;

    public PowerBatteryBlock(Holder<Spectrum> light, BlockBehaviour.Properties properties) {
        super(properties);
        this.light = light;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** The light of a battery's state. */
    public static Spectrum spectrum(BlockState state) {
        if (state.getBlock() instanceof PowerBatteryBlock battery) {
            return battery.spectrum();
        }
        throw new IllegalArgumentException("Not a power battery: " + state);
    }

    public Spectrum spectrum() {
        return light.value();
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Faces the player placing it. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LanternShape.of(state.getValue(FACING));
    }

    /** Drawn as its model, with the renderer adding the glow. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PowerBatteryBlockEntity(pos, state);
    }

    /** The server runs the charge sessions; a client shows them. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide
                ? createTickerHelper(type, GLBlockEntities.POWER_BATTERY.get(),
                        (ticked, pos, current, battery) -> PowerBatteryClient.tick(battery))
                : createTickerHelper(type, GLBlockEntities.POWER_BATTERY.get(), PowerBatteryBlockEntity::serverTick);
    }

    /** Using the battery links, unlinks or unites the player's ring. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof PowerBatteryBlockEntity battery) {
            battery.interact(server);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Whoever places the lantern keeps it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Machines place lanterns for nobody.
        if (!level.isClientSide && placer instanceof Player player && !(player instanceof FakePlayer)
                && level.getBlockEntity(pos) instanceof PowerBatteryBlockEntity battery) {
            battery.keep(player);
        }
    }

    /** No progress at all for a player the lantern is kept from. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof PowerBatteryBlockEntity battery && battery.keptFrom(player)
                ? 0.0F : PICK_UP;
    }

    /** A player the lantern is kept from is told who keeps it as they start to dig it. */
    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (player instanceof ServerPlayer server && !(player instanceof FakePlayer)
                && level.getBlockEntity(pos) instanceof PowerBatteryBlockEntity battery && battery.keptFrom(server)) {
            battery.sayWhoKeepsIt(server);
        }
    }

    /** A survival player breaking the lantern takes it, charge and look included. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (player instanceof ServerPlayer server && !player.isCreative()
                && level.getBlockEntity(pos) instanceof PowerBatteryBlockEntity battery) {
            ItemStack lantern = new ItemStack(this);
            lantern.applyComponents(battery.collectComponents());
            CarriedLantern.receive(server, LanternLook.carry(state, lantern));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof PowerBatteryBlockEntity battery ? battery.comparatorSignal() : 0;
    }

    /** The charge the lantern carries, when it carries one. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (!LanternCharge.told(stack)) {
            return;
        }
        float charge = LanternCharge.of(stack);
        float capacity = LanternCharge.capacity();
        // A zero capacity reads as empty rather than dividing by zero.
        int percent = capacity > 0.0F ? Math.round(Math.clamp(charge / capacity, 0.0F, 1.0F) * 100.0F) : 0;
        tooltip.add(Component.translatable("goggles.createlanterns.reservoir", percent, Math.round(charge))
                .withStyle(ChatFormatting.GRAY));
    }
}
