// Stand-in for Minecraft's FlowerBlock: a small flower (its suspicious-stew effect is kept, not used).
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerBlock extends BushBlock {
    private final Holder<MobEffect> effect;
    private final float seconds;

    public FlowerBlock(Holder<MobEffect> effect, float seconds, BlockBehaviour.Properties properties) {
        super(properties);
        this.effect = effect;
        this.seconds = seconds;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public float getEffectSeconds() { return seconds; }
}
