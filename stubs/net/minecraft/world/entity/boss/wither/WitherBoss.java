// Stand-in for Minecraft's WitherBoss: invulnerable for a while after it is summoned.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    @Override
    protected AttributeSupplier.Builder defaultAttributes() {
        // Minecraft's wither also sets flying speed 0.6 and follow range 40, which are not set
        // here.
        return Monster.createMobAttributes().add(Attributes.MAX_HEALTH, 300.0).add(Attributes.MOVEMENT_SPEED, 0.6F).add(Attributes.ARMOR, 4.0);
    }

    public int getInvulnerableTicks() { return invulnerableTicks; }
    public void setInvulnerableTicks(int t) { invulnerableTicks = t; }
}
