// Stand-in for NeoForge's LivingIncomingDamageEvent: damage is about to reach a living entity; the amount can change or the hit be cancelled.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final float originalAmount;
    private float amount;
    private float invulnerabilityTicks = 20;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.originalAmount = amount;
        this.amount = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getOriginalAmount() {
        return originalAmount;
    }

    public void setInvulnerabilityTicks(int ticks) {
        this.invulnerabilityTicks = ticks;
    }

    public float getInvulnerabilityTicks() {
        return invulnerabilityTicks;
    }
}
