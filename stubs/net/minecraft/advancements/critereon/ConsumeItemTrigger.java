// Stand-in for Minecraft's ConsumeItemTrigger: fires when a player finishes eating or drinking an item.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger extends SimpleCriterionTrigger<ConsumeItemTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() { return TriggerInstance.CODEC; }

    public void trigger(ServerPlayer player, ItemStack stack) {
        trigger(player, instance -> instance.item().map(id -> id.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))).orElse(true));
    }

    /** The item is kept as an id (the game's item predicate reduced to its item). */
    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<ResourceLocation> item) implements SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                ResourceLocation.CODEC.optionalFieldOf("item").forGetter(TriggerInstance::item)
        ).apply(i, TriggerInstance::new));
    }
}
