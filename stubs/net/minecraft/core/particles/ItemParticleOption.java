// Stand-in for Minecraft's ItemParticleOption: an item-textured particle.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    /**
     * Unlike the game's constructor, this accepts an empty stack without throwing.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack.copy();
    }

    public ItemStack getItem() { return stack; }

    @Override
    public ParticleType<ItemParticleOption> getType() { return type; }
}
