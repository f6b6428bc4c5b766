// Stand-in for Minecraft's CriterionTrigger: a kind of advancement criterion that players' listeners wait on.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    void addPlayerListener(UUID player, Listener<T> listener);

    void removePlayerListener(UUID player, Listener<T> listener);

    void removePlayerListeners(UUID player);

    Codec<T> codec();

    /** A criterion of an advancement waiting for this trigger; award is what granting it does. */
    record Listener<T extends CriterionTriggerInstance>(T trigger, ResourceLocation advancement, String criterion, Runnable award) {
        public void run() { award.run(); }
    }
}
