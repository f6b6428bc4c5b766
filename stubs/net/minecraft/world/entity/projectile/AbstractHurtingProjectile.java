// Stand-in for Minecraft's AbstractHurtingProjectile: a fireball-like projectile flying without gravity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        flyStep();
        // accelerationPower is never used here; Minecraft adds it along the heading each tick.
        setDeltaMovement(getDeltaMovement().scale(0.95));
    }
}
