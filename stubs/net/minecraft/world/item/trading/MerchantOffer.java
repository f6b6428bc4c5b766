// Stand-in for Minecraft's MerchantOffer: one villager trade (costs, result, uses).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
    }

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp) { this(costA, ItemStack.EMPTY, result, 0, maxUses, xp); }

    /**
     * Returns the stored cost unchanged; Minecraft scales the first cost's count by demand, price
     * multiplier and special price.
     */
    public ItemStack getCostA() { return costA.copy(); }

    public ItemStack getCostB() { return costB.copy(); }

    public ItemStack getResult() { return result; }

    public ItemStack assemble() { return result.copy(); }

    public int getUses() { return uses; }

    public int getMaxUses() { return maxUses; }

    public int getXp() { return xp; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    public void increaseUses() { uses++; }
}
