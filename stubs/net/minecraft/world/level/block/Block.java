// Stand-in for Minecraft's Block: a block type with its state definition and default state; drops its own item.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.Function;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    public static final int UPDATE_LIMIT = 512;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        BlockState first = stateDefinition.any();
        for (Property<?> p : stateDefinition.getProperties()) {
            if (p instanceof net.minecraft.world.level.block.state.properties.BooleanProperty b) first = first.setValue(b, false);
        }
        // Every boolean property starts false in the default state here, while Minecraft's default
        // is the first listed state unless the block registers its own.
        registerDefaultState(first);
        // Each state enters BLOCK_STATE_REGISTRY as its block is built, so ids follow construction
        // order, unregistered blocks included; Minecraft fills it from the block registry instead.
        for (BlockState state : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return RecordCodecBuilder.mapCodec(i -> i.group(propertiesCodec()).apply(i, factory));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        int id = BLOCK_STATE_REGISTRY.getId(state);
        return id == -1 ? 0 : id;
    }

    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    private static final double EPS = 1.0E-7;

    /**
     * Sums each box's volume clipped to the unit cube and accepts anything at least 1 - 1e-7; for
     * example, slabs at y 0 to 0.5 and 0.5 to 1 give 0.5 + 0.5 = 1. Unlike Minecraft, which
     * compares the shape with the full cube itself, a box reaching past the cube still counts as
     * full here.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        double volume = 0;
        for (AABB box : shape.toAabbs()) {
            volume += Math.max(0, Math.min(box.maxX, 1) - Math.max(box.minX, 0))
                    * Math.max(0, Math.min(box.maxY, 1) - Math.max(box.minY, 0))
                    * Math.max(0, Math.min(box.maxZ, 1) - Math.max(box.minZ, 0));
        }
        return volume >= 1.0 - EPS;
    }

    /**
     * Adds the face-plane area of each box touching that face, clipped to the cube; for example,
     * for UP, a box reaching y = 1 over x 0 to 1 and z 0 to 0.5 adds 0.5. Minecraft instead
     * compares the face's shape with a full square.
     */
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        if (shape.isEmpty()) return false;
        double area = 0;
        for (AABB b : shape.toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> b.minY <= EPS;
                case UP -> b.maxY >= 1 - EPS;
                case NORTH -> b.minZ <= EPS;
                case SOUTH -> b.maxZ >= 1 - EPS;
                case WEST -> b.minX <= EPS;
                case EAST -> b.maxX >= 1 - EPS;
            };
            if (!touches) continue;
            double w = Math.min(b.maxX, 1) - Math.max(b.minX, 0);
            double h = Math.min(b.maxY, 1) - Math.max(b.minY, 0);
            double d = Math.min(b.maxZ, 1) - Math.max(b.minZ, 0);
            area += switch (face.getAxis()) {
                case X -> h * d;
                case Y -> w * d;
                case Z -> w * h;
            };
        }
        return area >= 1.0 - EPS;
    }

    /**
     * Asks for a full sturdy face, unlike Minecraft, which asks only for center support, so narrow
     * supports such as posts fail here.
     */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction face) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, face);
    }

    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighbourPos) {
        BlockState neighbour = level.getBlockState(neighbourPos);
        if (state.skipRendering(neighbour, face)) return false;
        // A face is hidden only by a neighbour whose facing side is full, unlike Minecraft, which
        // also hides it when the neighbour's side covers this block's own face shape.
        return !(neighbour.canOcclude() && isFaceFull(neighbour.getOcclusionShape(level, neighbourPos), face.getOpposite()));
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags) {
        updateOrDestroy(oldState, newState, level, pos, flags, UPDATE_LIMIT);
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        if (newState == oldState) return;
        if (newState.isAir()) {
            if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
        } else {
            level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
        }
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, pos.getCenter())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(params);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (level instanceof ServerLevel server) dropResources(state, server, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /** Rolls the drops, lets BlockDropsEvent see or cancel them, then spawns them and runs spawnAfterBreak. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        List<ItemEntity> items = new java.util.ArrayList<>();
        for (ItemStack s : getDrops(state, server, pos, blockEntity, entity, tool)) {
            if (!s.isEmpty()) items.add(itemAt(level, pos, s));
        }
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockDropsEvent(server, pos, state, blockEntity, items, entity, tool));
        if (event.isCanceled()) return;
        for (ItemEntity item : event.getDrops()) level.addFreshEntity(item);
        state.spawnAfterBreak(server, pos, tool, true);
    }

    private static ItemEntity itemAt(Level level, BlockPos pos, ItemStack stack) {
        double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        return item;
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // This stub does not check the block-drops game rule, unlike Minecraft, which spawns
        // nothing when that rule is off.
        if (level.isClientSide() || stack.isEmpty()) return;
        level.addFreshEntity(itemAt(level, pos, stack));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public final BlockState withPropertiesOf(BlockState other) {
        BlockState result = defaultBlockState();
        for (Property<?> p : other.getBlock().getStateDefinition().getProperties()) {
            if (result.hasProperty(p)) result = copy(other, result, p);
        }
        return result;
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /**
     * Only particles are spawned here, unlike Minecraft, which also angers nearby piglins for
     * guarded blocks and sends a block-destroy game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        spawnDestroyParticles(level, player, pos, state);
        return state;
    }

    protected void spawnDestroyParticles(Level level, Player player, BlockPos pos, BlockState state) {
        level.levelEvent(player, 2001, pos, getId(state));
    }

    /**
     * Only drops happen here, unlike Minecraft, which also awards the mined-block stat and adds
     * food exhaustion first.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
        entity.causeFallDamage(fallDistance, 1.0F, entity.damageSources().fall());
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    public ItemStack getCloneItemStack(BlockState state, net.minecraft.world.phys.HitResult target, LevelReader level, BlockPos pos, Player player) {
        return getCloneItemStack(level, pos, state);
    }

    public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, @Nullable LivingEntity sleeper) { return false; }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    @Override
    protected Block asBlock() { return this; }

    public Holder<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(this); }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        // An unregistered block gets "block.unregistered" here, while Minecraft's id ends in
        // "unregistered_sadface".
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public float getExplosionResistance() { return explosionResistance; }

    public boolean hasDynamicShape() { return dynamicShape; }

    public SoundType getSoundType(BlockState state) { return soundType; }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) { return getSoundType(state); }

    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return getExplosionResistance(); }

    /**
     * The main-hand tool is checked directly, with no harvest-check event posted, unlike NeoForge,
     * which lets listeners change the answer.
     */
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        ItemStack tool = player.getMainHandItem();
        return !state.requiresCorrectToolForDrops() || (!tool.isEmpty() && tool.getItem().isCorrectToolForDrops(tool, state));
    }

    public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) { return false; }

    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState stateAgain, LivingEntity entity, int particles) { return false; }

    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) { return state.getLightEmission(); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
