// Stand-in for Minecraft's NbtUtils: block positions and block states to and from NBT, and the data version tag.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** A position stored as an int array [x, y, z] under the key. */
    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] xyz = tag.getIntArray(key);
        return xyz.length == 3 ? Optional.of(new BlockPos(xyz[0], xyz[1], xyz[2])) : Optional.empty();
    }

    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static UUID loadUUID(Tag tag) {
        // A tag of another type is read here as an empty array and fails the length check; the
        // game rejects it earlier, with a message naming the wrong tag type.
        int[] ints = tag instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
        if (ints.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + ints.length + ".");
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** "Name" is the block id, "Properties" the property values by name; unknown blocks read as air. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        // With tryParse, a malformed block name reads as air here; the game parses it with
        // ResourceLocation.parse, which throws instead.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<? extends Holder<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block owner = block.get().value();
        BlockState state = owner.defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.getCompound("Properties");
            StateDefinition<Block, BlockState> definition = owner.getStateDefinition();
            for (String name : properties.getAllKeys()) {
                Property<?> property = definition.getProperty(name);
                if (property != null) state = withValue(state, property, properties.getString(name));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        Optional<T> value = property.getValue(text);
        // A property value that does not parse is dropped silently here; the game also keeps the
        // state unchanged but logs a warning.
        return value.isPresent() ? state.setValue(property, value.get()) : state;
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                properties.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    public static CompoundTag addDataVersion(CompoundTag tag, int version) {
        tag.putInt("DataVersion", version);
        return tag;
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.contains("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.getInt("DataVersion") : fallback;
    }
}
