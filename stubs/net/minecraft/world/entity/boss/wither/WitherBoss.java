// Stand-in for Minecraft's WitherBoss: invulnerable for a while after it is summoned.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    public int getInvulnerableTicks() { return invulnerableTicks; }
    public void setInvulnerableTicks(int t) { invulnerableTicks = t; }
}
