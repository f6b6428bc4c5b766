// Stand-in for Minecraft's Dolphin.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Extends PathfinderMob directly, not Minecraft's water-creature superclass.
 */
public class Dolphin extends PathfinderMob {
    public Dolphin(EntityType<? extends Dolphin> type, Level level) {
        super(type, level);
    }
}
