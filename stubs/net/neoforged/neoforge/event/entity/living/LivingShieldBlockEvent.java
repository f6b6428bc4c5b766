// Stand-in for NeoForge's LivingShieldBlockEvent: a shield is about to block damage; the blocked amount can change.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final float originalBlocked;
    private float blocked;
    private boolean shieldTakesDamage = true;
    private boolean originalBlock;
    private boolean block;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageSource source, float originalDamage, boolean originalBlock) {
        super(blocker);
        this.source = source;
        this.originalBlocked = originalDamage;
        this.blocked = originalDamage;
        this.originalBlock = originalBlock;
        this.block = originalBlock;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public float getOriginalBlockedDamage() {
        return originalBlocked;
    }

    public float getBlockedDamage() {
        return blocked;
    }

    public void setBlockedDamage(float blocked) {
        // This stub only caps the value at the original blocked damage and keeps negative values,
        // unlike NeoForge, which clamps it between zero and the original.
        this.blocked = Math.min(blocked, originalBlocked);
    }

    public boolean shieldTakesDamage() {
        return shieldTakesDamage;
    }

    public void setShieldTakesDamage(boolean shieldTakesDamage) {
        this.shieldTakesDamage = shieldTakesDamage;
    }

    public boolean getOriginalBlock() {
        return originalBlock;
    }

    public boolean getBlocked() {
        return block;
    }

    public void setBlocked(boolean block) {
        this.block = block;
    }
}
