// Stand-in for Minecraft's CriteriaTriggers: the game's criterion triggers, registered in the trigger registry.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.ConsumeItemTrigger;
import net.minecraft.advancements.critereon.LootTableTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Only two triggers are registered in this stub; the game's class registers many more.
 */
public final class CriteriaTriggers {
    public static final ConsumeItemTrigger CONSUME_ITEM = register("consume_item", new ConsumeItemTrigger());
    public static final LootTableTrigger GENERATE_LOOT = register("player_generates_container_loot", new LootTableTrigger());

    private CriteriaTriggers() {
    }

    public static <T extends CriterionTrigger<?>> T register(String name, T trigger) {
        return Registry.register(BuiltInRegistries.TRIGGER_TYPES, name, trigger);
    }
}
