// Stand-in for Minecraft's MobEffectInstance: an effect with duration, amplifier and flags; counts down when ticked.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }
    public boolean is(Holder<MobEffect> other) { return effect.equals(other) || effect.value() == other.value(); }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Takes the stronger or longer of the two, as the game does when an effect is re-applied. */
    public boolean update(MobEffectInstance other) {
        // This keeps no hidden effect, so a weaker but longer re-application is dropped, where
        // Minecraft stores it to resume later; ambient is also copied on any difference, not only
        // when it is turned off or the level or duration changes.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && longer(other)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private boolean longer(MobEffectInstance other) {
        return !isInfiniteDuration() && (other.isInfiniteDuration() || other.duration > duration);
    }

    /** One tick: applies the effect's tick when it asks for one and counts down. False once run out. */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        if (duration == 0) return false;
        // onUpdate never runs, and an infinite duration passes -1, not the entity's tick count as
        // in Minecraft, to the period check.
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) return false;
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }

    public void onEffectStarted(LivingEntity entity) { effect.value().onEffectStarted(entity, amplifier); }

    @Override
    public int compareTo(MobEffectInstance o) {
        // This ranks by amplifier first, whereas Minecraft ranks by ambient, duration and effect
        // colour.
        return Integer.compare(o.amplifier, amplifier) != 0 ? Integer.compare(o.amplifier, amplifier) : Integer.compare(duration, o.duration);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance i && duration == i.duration && amplifier == i.amplifier && ambient == i.ambient
                && visible == i.visible && showIcon == i.showIcon && effect.equals(i.effect);
    }

    @Override
    public int hashCode() { return effect.hashCode() * 31 + duration * 7 + amplifier; }

    @Override
    public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
