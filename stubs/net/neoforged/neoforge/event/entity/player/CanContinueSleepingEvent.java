// Stand-in for NeoForge's CanContinueSleepingEvent: whether a sleeping entity may stay asleep.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public class CanContinueSleepingEvent extends LivingEvent {
    protected boolean mayContinueSleeping;

    /** mayContinueSleeping: the game's own answer (no sleeping problem found). */
    public CanContinueSleepingEvent(LivingEntity sleeper, boolean mayContinueSleeping) {
        super(sleeper);
        this.mayContinueSleeping = mayContinueSleeping;
    }

    public boolean mayContinueSleeping() {
        return mayContinueSleeping;
    }

    public void setContinueSleeping(boolean sleeping) {
        this.mayContinueSleeping = sleeping;
    }
}
