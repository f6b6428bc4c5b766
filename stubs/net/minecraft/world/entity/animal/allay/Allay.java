// Stand-in for Minecraft's Allay: dances while a jukebox plays nearby.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Allay extends PathfinderMob {
    private boolean dancing;

    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    public boolean isDancing() { return dancing; }
    public void setDancing(boolean b) { dancing = b; }
}
