// Stand-in for Curios' curio item hooks, with Curios' permissive defaults.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurioItem {
    default boolean canEquip(SlotContext context, ItemStack stack) {
        return true;
    }

    /**
     * Always true here; Curios' default refuses stacks with Curse of Binding outside creative.
     */
    default boolean canUnequip(SlotContext context, ItemStack stack) {
        return true;
    }

    default ICurio.DropRule getDropRule(SlotContext context, DamageSource source, boolean recentlyHit, ItemStack stack) {
        return ICurio.DropRule.DEFAULT;
    }

    default ICurio.DropRule getDropRule(SlotContext context, DamageSource source, int lootingLevel, boolean recentlyHit, ItemStack stack) {
        return getDropRule(context, source, recentlyHit, stack);
    }
}
