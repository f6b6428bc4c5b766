// Stand-in for Minecraft's AbstractArrow: an arrow with base damage and a pickup rule.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    /** Set once the arrow hits a block; it flies no more. */
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double d) { baseDamage = d; }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) return;
        flyStep();
        setDeltaMovement(getDeltaMovement().scale(0.99));
        applyGravity();
    }

    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult hit) {
        super.onHitBlock(hit);
        inGround = true;
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
