// Stand-in for NeoForge's MobEffectEvent: a mob effect is checked for or added to a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public abstract class MobEffectEvent extends LivingEvent {
    @Nullable
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity living, @Nullable MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    @Nullable
    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    public static class Applicable extends MobEffectEvent {
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }

        @Override
        public MobEffectInstance getEffectInstance() {
            return super.getEffectInstance();
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }

        /** Whether the effect goes on, given the game's own answer. */
        public boolean getApplicationResult(boolean byDefault) {
            return result == Result.APPLY || (result == Result.DEFAULT && byDefault);
        }

        public enum Result {
            APPLY,
            DEFAULT,
            DO_NOT_APPLY
        }
    }

    public static class Added extends MobEffectEvent {
        @Nullable
        private final MobEffectInstance oldEffectInstance;
        @Nullable
        private final Entity source;

        public Added(LivingEntity living, @Nullable MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, @Nullable Entity source) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.source = source;
        }

        @Override
        public MobEffectInstance getEffectInstance() {
            return super.getEffectInstance();
        }

        @Nullable
        public MobEffectInstance getOldEffectInstance() {
            return oldEffectInstance;
        }

        @Nullable
        public Entity getEffectSource() {
            return source;
        }
    }

    public static class Remove extends MobEffectEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Remove(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }

    public static class Expired extends MobEffectEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Expired(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }
}
