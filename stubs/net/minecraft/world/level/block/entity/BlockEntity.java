// Stand-in for Minecraft's BlockEntity: keeps its type, position, state, level and components; saves and loads through NBT.
package net.minecraft.world.level.block.entity;

import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;
    @Nullable
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public static BlockPos getPosFromTag(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    @Nullable
    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean hasLevel() { return level != null; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    @Deprecated
    public void setBlockState(BlockState state) { this.blockState = state; }

    public BlockEntityType<?> getType() { return type; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { this.remove = true; }

    public void clearRemoved() { this.remove = false; }

    public void setChanged() {
        if (level != null) {
            level.blockEntityChanged(worldPosition);
            if (!blockState.isAir()) level.updateNeighbourForOutputSignal(worldPosition, blockState.getBlock());
        }
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
    }

    /**
     * Only loadAdditional runs here. Minecraft's version also reads the tag's components entry
     * into this entity's components, so components never survive a save and load in this stub.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveMetadata(tag);
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveId(tag);
        return tag;
    }

    /**
     * Only saveAdditional writes into the tag here. Minecraft's version also writes the entity's
     * components, so every save method in this stub leaves them out.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null) throw new IllegalStateException(getClass() + " has an unregistered type");
        tag.putString("id", id.toString());
    }

    private void saveMetadata(CompoundTag tag) {
        saveId(tag);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
    }

    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null) return null;
        // An exception from create or loadWithComponents propagates to the caller here, whereas
        // Minecraft catches it, logs it and returns null.
        BlockEntity be = type.create(pos, state);
        if (be != null) be.loadWithComponents(tag, registries);
        return be;
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { loadWithComponents(tag, registries); }

    /** NeoForge's hook for the update packet a client receives: a tag with data is loaded. */
    public void onDataPacket(net.minecraft.network.Connection connection, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        if (!packet.getTag().isEmpty()) loadWithComponents(packet.getTag(), registries);
    }

    public boolean triggerEvent(int id, int param) { return false; }

    public boolean onlyOpCanSetNbt() { return false; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    public void requestModelDataUpdate() {
    }

    public void invalidateCapabilities() {
        if (level != null) level.invalidateCapabilities(worldPosition);
    }

    public DataComponentMap components() { return components; }

    public void setComponents(DataComponentMap components) { this.components = components; }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(DataComponentInput input) {
    }

    public void removeComponentsFromTag(CompoundTag tag) {
    }

    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        builder.addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    public final void applyComponentsFromItemStack(ItemStack stack) {
        DataComponentMap map = stack.getComponents();
        applyImplicitComponents(new DataComponentInput() {
            @Override
            public <T> T get(DataComponentType<T> type) { return map.get(type); }
        });
        // Keeps the stack's whole map, including the components applyImplicitComponents has
        // already read. Minecraft keeps only the stack's patch entries that were not read.
        this.components = map;
    }

    public interface DataComponentInput {
        @Nullable
        <T> T get(DataComponentType<T> type);

        @Nullable
        default <T> T get(Supplier<? extends DataComponentType<T>> type) { return get(type.get()); }

        default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
            T value = get(type);
            return value != null ? value : fallback;
        }
    }
}
