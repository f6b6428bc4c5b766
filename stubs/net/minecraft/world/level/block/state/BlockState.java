// Stand-in for Minecraft's BlockState: one canonical combination of a block's property values.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.<Saved>create(i -> i.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").forGetter(Saved::block),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Saved::properties)
    ).apply(i, Saved::new)).xmap(Saved::toState, Saved::of);

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    @Override
    protected BlockState asState() { return this; }

    private record Saved(Block block, Map<String, String> properties) {
        static Saved of(BlockState state) {
            Map<String, String> out = new java.util.TreeMap<>();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) out.put(e.getKey().getName(), name(e.getKey(), e.getValue()));
            return new Saved(state.getBlock(), out);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }

        BlockState toState() {
            BlockState state = block.defaultBlockState();
            for (Map.Entry<String, String> e : properties.entrySet()) {
                Property<?> p = block.getStateDefinition().getProperty(e.getKey());
                if (p != null) state = set(state, p, e.getValue());
            }
            return state;
        }

        private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value) {
            return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
        }
    }
}
