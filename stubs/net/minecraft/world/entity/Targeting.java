// Stand-in for Minecraft's Targeting: something that may have a target.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

public interface Targeting {
    @Nullable
    LivingEntity getTarget();
}
