// Stand-in for Minecraft's Raider: a monster that can take part in a raid.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class Raider extends Monster {
    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public boolean isCaptain() { return false; }
    public boolean hasActiveRaid() { return false; }
}
