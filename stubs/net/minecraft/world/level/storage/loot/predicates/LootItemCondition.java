// Stand-in for Minecraft's LootItemCondition: a test on a loot context.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    /** Conditions read by their "condition" id; no condition types are known here, so a named one fails to read. */
    com.mojang.serialization.Codec<LootItemCondition> DIRECT_CODEC = net.minecraft.resources.ResourceLocation.CODEC.fieldOf("condition").codec()
            .comapFlatMap(id -> com.mojang.serialization.DataResult.error(() -> "Unknown loot condition " + id), condition -> {
                throw new UnsupportedOperationException("Loot conditions cannot be written here");
            });
}
