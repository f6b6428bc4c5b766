// Stand-in for Minecraft's BlockBehaviour: block settings (Properties) and the overridable per-state behaviour; BlockStateBase forwards to it.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean isRandomlyTicking;
    protected final SoundType soundType;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;
    protected final boolean dynamicShape;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
        this.dynamicShape = properties.dynamicShape;
    }

    protected abstract MapCodec<? extends Block> codec();

    protected static <B extends Block> RecordCodecBuilder<B, Properties> propertiesCodec() {
        return Properties.CODEC.fieldOf("properties").forGetter(BlockBehaviour::properties);
    }

    public Properties properties() { return properties; }

    public abstract Item asItem();

    protected abstract Block asBlock();

    public float getExplosionResistance() { return explosionResistance; }

    public float friction() { return friction; }

    public float getFriction() { return friction; }

    public float getSpeedFactor() { return speedFactor; }

    public float getJumpFactor() { return jumpFactor; }

    public boolean hasCollision() { return hasCollision; }

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND, AIR -> !state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // Only the two vanilla water fluids count here, while Minecraft tests the water fluid
            // tag, so other tagged fluids are not WATER-pathfindable in this stub.
            case WATER -> state.getFluidState().is(Fluids.WATER) || state.getFluidState().is(Fluids.FLOWING_WATER);
        };
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) { return false; }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }

    protected boolean isSignalSource(BlockState state) { return false; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return state.canBeReplaced() && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asItem()));
    }

    protected boolean canBeReplaced(BlockState state, Fluid fluid) { return state.canBeReplaced() || !state.isSolid(); }

    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Gives one stack of the block's own item, or nothing if that item is empty; Minecraft
        // rolls the block's loot table instead, so the drops can differ.
        if (properties.noLootTable) return List.of();
        Item item = asItem();
        ItemStack stack = new ItemStack(item);
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    /**
     * Uses the packed position directly; Minecraft hashes the position with Mth.getSeed, so seeded
     * randomness per block differs from the game.
     */
    protected long getSeed(BlockState state, BlockPos pos) { return pos.asLong(); }

    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return state.getShape(level, pos); }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }

    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos)) return 15;
        return state.propagatesSkylightDown(level, pos) ? 0 : 1;
    }

    @Nullable
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected boolean isCollisionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(state.getCollisionShape(level, pos));
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        // Only the main-hand item's speed is used; Minecraft asks the player, which also applies
        // enchantments, effects and the slowdowns for being underwater or off the ground.
        ItemStack tool = player.getMainHandItem();
        boolean correct = !state.requiresCorrectToolForDrops() || (!tool.isEmpty() && tool.getItem().isCorrectToolForDrops(tool, state));
        float speed = tool.isEmpty() ? 1.0F : tool.getItem().getDestroySpeed(tool, state);
        return speed / hardness / (correct ? 30 : 100);
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    protected boolean isRandomlyTicking(BlockState state) { return isRandomlyTicking; }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !Block.isShapeFullBlock(state.getShape(level, pos)) && state.getFluidState().isEmpty();
    }

    public enum OffsetType { NONE, XZ, XYZ }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    public static class Properties {
        public static final Codec<Properties> CODEC = Codec.unit(Properties::of);

        Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean liquid;
        boolean forceSolidOff;
        boolean forceSolidOn;
        boolean replaceable;
        boolean noLootTable;
        boolean dynamicShape;
        boolean spawnTerrainParticles = true;
        PushReaction pushReaction = PushReaction.NORMAL;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        OffsetType offsetType = OffsetType.NONE;
        StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StatePredicate isViewBlocking = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StatePredicate hasPostProcess = (s, l, p) -> false;
        StatePredicate emissiveRendering = (s, l, p) -> false;
        /**
         * Minecraft also requires the state's light emission to be below 14; this default checks
         * only the sturdy top face.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> s.isFaceSturdy(l, p, Direction.UP);

        private Properties() {
        }

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = ofLegacyCopy(block);
            Properties o = block.properties;
            p.jumpFactor = o.jumpFactor;
            p.isRedstoneConductor = o.isRedstoneConductor;
            p.isValidSpawn = o.isValidSpawn;
            p.hasPostProcess = o.hasPostProcess;
            p.isSuffocating = o.isSuffocating;
            p.isViewBlocking = o.isViewBlocking;
            p.noLootTable = o.noLootTable;
            p.emissiveRendering = o.emissiveRendering;
            p.pushReaction = o.pushReaction;
            p.offsetType = o.offsetType;
            return p;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) {
            Properties o = block.properties;
            Properties p = new Properties();
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.hasCollision = o.hasCollision;
            p.isRandomlyTicking = o.isRandomlyTicking;
            p.lightEmission = o.lightEmission;
            p.mapColor = o.mapColor;
            p.soundType = o.soundType;
            p.friction = o.friction;
            p.speedFactor = o.speedFactor;
            p.dynamicShape = o.dynamicShape;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.ignitedByLava = o.ignitedByLava;
            p.liquid = o.liquid;
            p.forceSolidOff = o.forceSolidOff;
            p.forceSolidOn = o.forceSolidOn;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.replaceable = o.replaceable;
            p.instrument = o.instrument;
            return p;
        }

        public Properties mapColor(DyeColor color) { return mapColor(color.getMapColor()); }

        public Properties mapColor(MapColor color) { this.mapColor = s -> color; return this; }

        public Properties mapColor(Function<BlockState, MapColor> color) { this.mapColor = color; return this; }

        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties friction(float friction) { this.friction = friction; return this; }

        public Properties speedFactor(float factor) { this.speedFactor = factor; return this; }

        public Properties jumpFactor(float factor) { this.jumpFactor = factor; return this; }

        public Properties sound(SoundType sound) { this.soundType = sound; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }

        public Properties strength(float destroyTime, float explosionResistance) {
            return destroyTime(destroyTime).explosionResistance(explosionResistance);
        }

        public Properties instabreak() { return strength(0.0F); }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }

        public Properties dynamicShape() { this.dynamicShape = true; return this; }

        public Properties noLootTable() { this.noLootTable = true; return this; }

        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }

        public Properties liquid() { this.liquid = true; return this; }

        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }

        public Properties forceSolidOff() { this.forceSolidOff = true; return this; }

        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }

        public Properties air() { this.isAir = true; return this; }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) { this.isValidSpawn = predicate; return this; }

        public Properties isRedstoneConductor(StatePredicate predicate) { this.isRedstoneConductor = predicate; return this; }

        public Properties isSuffocating(StatePredicate predicate) { this.isSuffocating = predicate; return this; }

        public Properties isViewBlocking(StatePredicate predicate) { this.isViewBlocking = predicate; return this; }

        public Properties hasPostProcess(StatePredicate predicate) { this.hasPostProcess = predicate; return this; }

        public Properties emissiveRendering(StatePredicate predicate) { this.emissiveRendering = predicate; return this; }

        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }

        public Properties destroyTime(float time) { this.destroyTime = time; return this; }

        public Properties explosionResistance(float resistance) { this.explosionResistance = Math.max(0.0F, resistance); return this; }

        public Properties offsetType(OffsetType type) { this.offsetType = type; return this; }

        public Properties noTerrainParticles() { this.spawnTerrainParticles = false; return this; }

        public Properties instrument(NoteBlockInstrument instrument) { this.instrument = instrument; return this; }

        public Properties replaceable() { this.replaceable = true; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        /** NeoForge's tool hook: the tool-modification event says what a hoe, shovel or axe turns this state into (null: nothing). */
        @Nullable
        public BlockState getToolModifiedState(net.minecraft.world.item.context.UseOnContext context, net.neoforged.neoforge.common.ItemAbility ability, boolean simulate) {
            net.neoforged.neoforge.event.level.BlockEvent.BlockToolModificationEvent event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.level.BlockEvent.BlockToolModificationEvent(asState(), context, ability, simulate));
            // An unchanged state gives null here; NeoForge instead falls back to the block's own
            // getToolModifiedState when the event leaves the state as it was.
            if (event.isCanceled() || event.getFinalState() == asState()) return null;
            return event.getFinalState();
        }

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        private Properties props() { return ((BlockBehaviour) owner).properties; }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }

        public boolean is(TagKey<Block> tag, java.util.function.Predicate<BlockStateBase> predicate) { return is(tag) && predicate.test(this); }

        public boolean is(HolderSet<Block> set) { return set.contains(owner.builtInRegistryHolder()); }

        public boolean is(ResourceKey<Block> key) { return owner.builtInRegistryHolder().is(key); }

        public boolean isAir() { return props().isAir; }

        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }

        public int getLightEmission() { return props().lightEmission.applyAsInt(asState()); }

        public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return props().mapColor.apply(asState()); }

        public PushReaction getPistonPushReaction() { return props().pushReaction; }

        public NoteBlockInstrument instrument() { return props().instrument; }

        public boolean ignitedByLava() { return props().ignitedByLava; }

        public boolean liquid() { return props().liquid; }

        public boolean canOcclude() { return props().canOcclude; }

        public boolean requiresCorrectToolForDrops() { return props().requiresCorrectToolForDrops; }

        public boolean shouldSpawnTerrainParticles() { return props().spawnTerrainParticles; }

        public boolean canBeReplaced() { return props().replaceable; }

        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }

        public boolean canBeReplaced(Fluid fluid) { return owner.canBeReplaced(asState(), fluid); }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return props().destroyTime; }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }

        /**
         * Minecraft counts a state as solid when its collision shape's bounding box is large
         * enough or a full block tall, so some partial shapes are solid there but not here, where
         * only a full cube counts.
         */
        public boolean isSolid() {
            Properties p = props();
            if (p.forceSolidOn) return true;
            if (p.forceSolidOff) return false;
            VoxelShape shape = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            return !shape.isEmpty() && Block.isShapeFullBlock(shape);
        }

        /**
         * Minecraft derives this from isSolid and excludes cobweb and bamboo sapling; here
         * collision, replaceable and liquid decide it, so results can differ for partial shapes.
         */
        public boolean blocksMotion() { return owner.hasCollision && !props().replaceable && !props().liquid; }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return props().isRedstoneConductor.test(asState(), level, pos); }

        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return props().isSuffocating.test(asState(), level, pos); }

        public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return props().isViewBlocking.test(asState(), level, pos); }

        public boolean emissiveRendering(BlockGetter level, BlockPos pos) { return props().emissiveRendering.test(asState(), level, pos); }

        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) { return props().isValidSpawn.test(asState(), level, pos, type); }

        public boolean hasOffsetFunction() { return props().offsetType != OffsetType.NONE; }

        public Vec3 getOffset(BlockGetter level, BlockPos pos) {
            OffsetType type = props().offsetType;
            if (type == OffsetType.NONE) return Vec3.ZERO;
            // The limits are fixed here, at most 0.25 each way sideways and 0.2 down (a nibble of
            // 0 gives x of -0.25, of 15 gives 0.25); Minecraft takes them from the block's maximum
            // offsets and clamps to them.
            long seed = net.minecraft.util.Mth.getSeed(pos.getX(), 0, pos.getZ());
            double x = ((seed & 15L) / 15.0F - 0.5) * 0.5;
            double z = ((seed >> 8 & 15L) / 15.0F - 0.5) * 0.5;
            double y = type == OffsetType.XYZ ? ((seed >> 4 & 15L) / 15.0F - 1.0) * 0.2 : 0.0;
            return new Vec3(x, y, z);
        }

        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }

        public boolean isSignalSource() { return owner.isSignalSource(asState()); }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getDirectSignal(asState(), level, pos, direction); }

        public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(asState()); }

        public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(asState(), level, pos); }

        public FluidState getFluidState() { return owner.getFluidState(asState()); }

        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }

        public long getSeed(BlockPos pos) { return owner.getSeed(asState(), pos); }

        public SoundType getSoundType() { return owner.getSoundType(asState()); }

        public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) { return owner.getSoundType(asState(), level, pos, entity); }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return canOcclude() && Block.isShapeFullBlock(getOcclusionShape(level, pos));
        }

        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }

        public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(asState(), level, pos); }
        public boolean useShapeForLightOcclusion() { return owner.useShapeForLightOcclusion(asState()); }

        public float getShadeBrightness(BlockGetter level, BlockPos pos) { return owner.getShadeBrightness(asState(), level, pos); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(asState(), level, pos, context); }

        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(asState(), level, pos); }

        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(asState(), level, pos, context); }

        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.getInteractionShape(asState(), level, pos); }

        public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(asState(), level, pos); }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return owner.isCollisionShapeFullBlock(asState(), level, pos); }

        /**
         * The entity is ignored and the support shape is tested; Minecraft tests the collision
         * shape as that entity sees it.
         */
        public boolean entityCanStandOn(BlockGetter level, BlockPos pos, Entity entity) { return isFaceSturdy(level, pos, Direction.UP); }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            return Block.isFaceFull(getBlockSupportShape(level, pos), face);
        }

        public boolean isPathfindable(PathComputationType type) { return owner.isPathfindable(asState(), type); }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
            return owner.updateShape(asState(), direction, neighbour, level, pos, neighbourPos);
        }

        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) { updateNeighbourShapes(level, pos, flags, 512); }

        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            // Neighbours are visited in Direction.values() order (down, up, north, south, west,
            // east); Minecraft uses west, east, north, south, down, up, so update order can
            // differ.
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.relative(direction);
                BlockState neighbour = level.getBlockState(neighbourPos);
                BlockState updated = neighbour.updateShape(direction.getOpposite(), asState(), level, neighbourPos, pos);
                Block.updateOrDestroy(neighbour, updated, level, neighbourPos, flags, recursionLeft);
            }
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighbourBlock, neighbourPos, movedByPiston);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(asState(), level, pos, oldState, movedByPiston); }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { owner.onRemove(asState(), level, pos, newState, movedByPiston); }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }

        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }

        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) { owner.spawnAfterBreak(asState(), level, pos, tool, dropExperience); }

        public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(asState(), params); }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }

        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(asState(), level, pos, id, param); }

        @Nullable
        public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(asState(), level, pos); }

        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }

        public BlockState mirror(Mirror mirror) { return owner.mirror(asState(), mirror); }

        public boolean skipRendering(BlockState adjacent, Direction direction) { return owner.skipRendering(asState(), adjacent, direction); }

        public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) { return owner.canHarvestBlock(asState(), level, pos, player); }

        public ItemStack getCloneItemStack(net.minecraft.world.phys.HitResult target, LevelReader level, BlockPos pos, Player player) {
            return owner.getCloneItemStack(asState(), target, level, pos, player);
        }

        public boolean isBed(BlockGetter level, BlockPos pos, @Nullable net.minecraft.world.entity.LivingEntity sleeper) {
            return owner.isBed(asState(), level, pos, sleeper);
        }

        public float getExplosionResistance(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
            return owner.getExplosionResistance(asState(), level, pos, explosion);
        }
    }
}
