// Stand-in for Minecraft's CriterionTriggerInstance: one criterion's conditions for a trigger.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
    default void validate(Object validator) {
    }
}
