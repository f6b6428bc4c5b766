// Stand-in for NeoForge's ICondition: a condition on loading a data file (recipe, pack entry).
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.MapCodec;
import java.util.Collection;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;

public interface ICondition {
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
