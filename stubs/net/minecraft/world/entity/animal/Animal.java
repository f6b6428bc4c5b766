// Stand-in for Minecraft's Animal: an ageable mob that can breed (no breeding runs).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean isInLove() { return inLove > 0; }
    public boolean canFallInLove() { return inLove <= 0; }
    public void setInLove(@org.jetbrains.annotations.Nullable net.minecraft.world.entity.player.Player player) { inLove = 600; }
    /** What this animal eats; the vanilla animals each name their foods, none are kept here. */
    public boolean isFood(net.minecraft.world.item.ItemStack stack) { return false; }
    public void setInLoveTime(int ticks) { inLove = ticks; }
}
