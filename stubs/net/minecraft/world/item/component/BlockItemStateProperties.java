// Stand-in for Minecraft's BlockItemStateProperties component: block state property values an item places with.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    public static final Codec<BlockItemStateProperties> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);
    public static final StreamCodec<ByteBuf, BlockItemStateProperties> STREAM_CODEC = ByteBufCodecs.<ByteBuf, String, String, Map<String, String>>map(
            HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8).map(BlockItemStateProperties::new, BlockItemStateProperties::properties);

    public BlockItemStateProperties {
        properties = Map.copyOf(properties);
    }

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> copy = new HashMap<>(properties);
        copy.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(copy);
    }

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, BlockState from) {
        return with(property, from.getValue(property));
    }

    public <T extends Comparable<T>> T get(Property<T> property) {
        String text = properties.get(property.getName());
        return text == null ? null : property.getValue(text).orElse(null);
    }

    public BlockState apply(BlockState state) {
        for (Map.Entry<String, String> e : properties.entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(e.getKey());
            if (property != null) state = update(state, property, e.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState update(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(v -> state.setValue(property, v)).orElse(state);
    }

    public boolean isEmpty() { return properties.isEmpty(); }
}
