// Stand-in for Minecraft's ProjectileWeaponItem: a weapon that shoots projectiles taken from the inventory.
package net.minecraft.world.item;


import java.util.function.Predicate;
import net.minecraft.tags.ItemTags;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.is(ItemTags.ARROWS);
    /**
     * Tests the item's class, where the game tests for the firework rocket item itself.
     */
    public static final Predicate<ItemStack> ARROW_OR_FIREWORK = ARROW_ONLY.or(stack -> stack.getItem() instanceof FireworkRocketItem);

    public ProjectileWeaponItem(Properties properties) { super(properties); }

    public Predicate<ItemStack> getSupportedHeldProjectiles() { return getAllSupportedProjectiles(); }

    public abstract Predicate<ItemStack> getAllSupportedProjectiles();

    public Predicate<ItemStack> getAllSupportedProjectiles(ItemStack weapon) { return getAllSupportedProjectiles(); }

    public abstract int getDefaultProjectileRange();
}
