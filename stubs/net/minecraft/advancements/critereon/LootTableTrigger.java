// Stand-in for Minecraft's LootTableTrigger: fires when a loot table is rolled for a player (a container or a brushed block unpacked).
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootTable;

public class LootTableTrigger extends SimpleCriterionTrigger<LootTableTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() { return TriggerInstance.CODEC; }

    public void trigger(ServerPlayer player, ResourceKey<LootTable> lootTable) {
        trigger(player, instance -> instance.lootTable().map(id -> id.equals(lootTable.location())).orElse(true));
    }

    /** The table is kept as an id. */
    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<ResourceLocation> lootTable) implements SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                ResourceLocation.CODEC.optionalFieldOf("loot_table").forGetter(TriggerInstance::lootTable)
        ).apply(i, TriggerInstance::new));
    }
}
