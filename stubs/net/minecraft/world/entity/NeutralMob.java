// Stand-in for Minecraft's NeutralMob: a mob that turns angry at whoever hurts it.
package net.minecraft.world.entity;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();
    void setRemainingPersistentAngerTime(int ticks);
    @Nullable UUID getPersistentAngerTarget();
    void setPersistentAngerTarget(@Nullable UUID target);
    void startPersistentAngerTimer();

    default boolean isAngry() { return getRemainingPersistentAngerTime() > 0; }

    default void stopBeingAngry() {
        setLastHurtByMob(null);
        setPersistentAngerTarget(null);
        setTarget(null);
        setRemainingPersistentAngerTime(0);
    }

    void setLastHurtByMob(@Nullable LivingEntity mob);
    void setTarget(@Nullable LivingEntity target);
}
