// Stand-in for Minecraft's BowItem: a bow; shoots arrows.
package net.minecraft.world.item;


import java.util.function.Predicate;

/**
 * Unlike Minecraft's bow, this stub never draws or fires an arrow.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) { super(properties); }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }

    @Override
    public int getDefaultProjectileRange() { return 15; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }
}
