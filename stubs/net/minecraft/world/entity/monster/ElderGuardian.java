// Stand-in for Minecraft's ElderGuardian.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Monster directly; the library's ElderGuardian extends Guardian.
 */
public class ElderGuardian extends Monster {
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) {
        super(type, level);
    }
}
