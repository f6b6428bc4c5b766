// Stand-in for NeoForge's ICondition: a condition on loading a data file (recipe, pack entry).
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface ICondition {
    /** The field of a data file that holds its conditions. */
    String DEFAULT_FIELD = "neoforge:conditions";

    /** A condition: its "type" names the codec registered in NeoForgeRegistries.CONDITION_SERIALIZERS that reads the rest. */
    Codec<ICondition> CODEC = Codec.lazyInitialized(() -> NeoForgeRegistries.CONDITION_SERIALIZERS.byNameCodec()
            .<ICondition>dispatch(ICondition::codec, Function.identity()));

    Codec<List<ICondition>> LIST_CODEC = CODEC.listOf();

    /** Whether every condition in the file's "neoforge:conditions" holds (true without any); conditions that do not decode throw. */
    static <T> boolean conditionsMatched(DynamicOps<T> ops, T input, IContext context) {
        T conditions = ops.getMap(input).result().map(map -> map.get(DEFAULT_FIELD)).orElse(null);
        if (conditions == null) return true;
        for (ICondition condition : LIST_CODEC.parse(ops, conditions).getOrThrow(message -> new IllegalArgumentException(DEFAULT_FIELD + ": " + message))) {
            if (!condition.test(context)) return false;
        }
        return true;
    }

    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    interface IContext {
        IContext EMPTY = new IContext() {
            @Override
            public <T> Map<net.minecraft.resources.ResourceLocation, Collection<Holder<T>>> getAllTags(
                    net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry) {
                return Map.of();
            }
        };

        default <T> boolean isTagLoaded(TagKey<T> key) {
            return getAllTags(key.registry()).containsKey(key.location());
        }

        <T> Map<net.minecraft.resources.ResourceLocation, Collection<Holder<T>>> getAllTags(
                net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry);
    }
}
