// Stand-in for Minecraft's CustomData component: a wrapped compound tag, copied in and out.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /**
     * This stub reads only a compound tag, whereas Minecraft's codec also accepts the tag written
     * as an SNBT string.
     */
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::of, c -> c.tag);
    public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, c -> c.tag);

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> edit) {
        CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
        edit.accept(tag);
        if (tag.isEmpty()) stack.remove(type);
        else stack.set(type, of(tag));
    }

    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type);
        else stack.set(type, of(tag));
    }

    public CustomData update(Consumer<CompoundTag> edit) {
        CompoundTag copy = tag.copy();
        edit.accept(copy);
        return new CustomData(copy);
    }

    public boolean contains(String key) { return tag.contains(key); }

    public boolean isEmpty() { return tag.isEmpty(); }

    public CompoundTag copyTag() { return tag.copy(); }

    /** The tag itself; callers must not change it. */
    public CompoundTag getUnsafe() { return tag; }

    public int size() { return tag.size(); }

    @Override
    public boolean equals(Object o) { return o == this || o instanceof CustomData c && tag.equals(c.tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return tag.toString(); }
}
