package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.Nullable;

/**
 * The suit: the ring's light drawn over the whole body.
 *
 * While worn it spends charge to absorb part of the damage that reaches the
 * wearer, costs upkeep every tick, and makes the wearer harder to knock back.
 */
public final class RingSuit {

    /** What forming the suit costs. */
    public static final float FORM_COST = 12f;

    /** What keeping the suit on costs a second, before Will has its say. */
    public static final float UPKEEP_PER_SECOND = 0.15f;

    /** The charge one point of absorbed damage costs. */
    public static final float COST_PER_DAMAGE = 2.5f;

    /** How long the suit takes to form. */
    public static final int FORM_TICKS = 30;

    /** How long the suit takes to dissolve. */
    public static final int DISSOLVE_TICKS = 30;

    /** How much harder the suit makes its wearer to knock back. */
    public static final double SUIT_KNOCKBACK_RESISTANCE = 0.6;

    /**
     * The same id is used to add and to remove, so re-forming replaces the modifier rather than
     * stacking a second one, and removal finds it by this id.
     */
    private static final ResourceLocation STEADY = CreateLanterns.id("ring_suit");

    private RingSuit() {
    }

    /** Draw the suit up, or put it away. */
    public static void toggle(ServerPlayer player) {
        // With no worn ring, toggling does nothing.
        RingState state = RingService.worn(player);
        if (state == null) {
            return;
        }
        if (state.suited()) {
            dismiss(player, state);
        } else {
            form(player, state);
        }
    }

    /**
     * What share of incoming damage the suit turns away, from the configured
     * protection curve at the wielder's Will progress.
     */
    public static float protection(float willpower) {
        // The config curve takes Will progress, not raw Will.
        return GLConfig.SERVER.suit().protection(Willpower.progress(willpower));
    }

    /**
     * Whether the suit stands in front of {@code source} at all: not damage that
     * bypasses invulnerability, and not starvation.
     */
    public static boolean canShield(DamageSource source) {
        // Damage outside these two kinds passes canShield; absorb still needs the suit to be on
        // and damage above zero.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypes.STARVE);
    }

    /** Put the suit on, if it is enabled and there is charge to pay for it. */
    static void form(ServerPlayer player, RingState state) {
        if (!GLConfig.SERVER.suit().enabled()) {
            return;
        }
        // Every gate is checked before any charge is spent, so a refused form costs nothing.
        if (!player.isAlive() || player.isSpectator() || !RingService.wake(player)) {
            return;
        }
        // Will efficiency scales the form cost: a cost of 12 at efficiency 0.5 takes 6.
        float cost = GLConfig.SERVER.suit().formCost()
            * Willpower.efficiency(RingService.profile(player).willpower());
        // With too little charge the suit stays off and nothing is deducted.
        if (state.energy() < cost) {
            return;
        }
        state.addEnergy(-cost);
        // Both style slots are settled before the state syncs, so the client receives the suit
        // with its look already chosen.
        SuitStyle.settle(state.ring(), player.getRandom());
        SuitStyle.settle(state.other(), player.getRandom());
        // The form time is stored with the flag.
        state.setSuited(true, player.level().getGameTime());
        // Knockback resistance goes on together with the suited flag and comes off together with
        // it in dismiss.
        steady(player, true);
        RingService.sync(player, state);
        RingService.sendEvent(player, RingEventType.SUIT_UP);
        CorpsSounds.suitUp(player);
    }

    /** Dissipate it. */
    public static void dismiss(ServerPlayer player) {
        // Reads the attachment without creating one, so dismissing a player who never had a ring
        // adds no ring state.
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state != null) {
            dismiss(player, state);
        }
        // Also take the modifiers off the player directly, even with no ring state.
        steady(player, false);
    }

    /** {@link #dismiss(ServerPlayer)} given the state already in hand. */
    public static void dismiss(ServerPlayer player, RingState state) {
        // Dismissing a suit that is already off sends no sync and no event.
        if (!state.suited()) {
            return;
        }
        state.setSuited(false, player.level().getGameTime());
        steady(player, false);
        RingService.sync(player, state);
        RingService.sendEvent(player, RingEventType.SUIT_DOWN);
    }

    /**
     * The suit's upkeep while worn. The suit is dismissed when the ring is off,
     * the wearer is dead or spectating, or the suit is disabled.
     */
    static void tick(ServerPlayer player, RingState state) {
        if (!state.suited()) {
            return;
        }
        // Any of these ends the suit before upkeep is charged. Otherwise upkeep is the per-second
        // cost over 20 ticks: 0.15 a second is 0.0075 a tick, before the Will and potency factors.
        if (!state.power().isOn() || !player.isAlive() || player.isSpectator()
                || !GLConfig.SERVER.suit().enabled()) {
            dismiss(player, state);
            return;
        }
        // Willpower makes upkeep cheaper, and the ring's potency scales the drain.
        state.addEnergy(-GLConfig.SERVER.suit().upkeepPerSecond() / 20f
            * Willpower.efficiency(RingService.profile(player).willpower())
            * RingPotency.drain(player));
    }

    /**
     * Let the suit absorb part of {@code damage}, paid for in charge.
     *
     * Returns what is left over for the wearer to take.
     */
    public static float absorb(ServerPlayer player, DamageSource source, float damage) {
        RingState state = RingService.worn(player);
        // Each of these passes the damage through untouched and spends no charge.
        if (state == null || !state.suited() || damage <= 0f || !canShield(source)) {
            return damage;
        }
        float will = RingService.profile(player).willpower();
        // For example, 10 damage at 0.4 protection absorbs 4. At 2.5 per point and efficiency 1
        // that costs 10 charge, and the wearer takes 6.
        float taken = damage * protection(will);
        float cost = taken * GLConfig.SERVER.suit().costPerDamage() * Willpower.efficiency(will);
        // Absorption is all or nothing. The suit never takes a partial share when charge runs
        // short.
        if (state.energy() < cost) {
            // Not enough charge: the ring empties, the suit drops, and the full
            // damage goes through.
            state.setEnergy(0f);
            dismiss(player, state);
            return damage;
        }
        state.addEnergy(-cost);
        RingService.sendEvent(player, RingEventType.SUIT_HIT);
        return damage - taken;
    }

    /** Add or remove the suit's transient knockback resistance modifiers. */
    private static void steady(ServerPlayer player, boolean on) {
        // Both the ordinary and the explosion knockback attributes get the same modifier.
        steady(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), on);
        steady(player.getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE), on);
    }

    /**
     * An entity without the attribute is skipped.
     */
    private static void steady(@Nullable AttributeInstance resistance, boolean on) {
        if (resistance == null) {
            return;
        }
        if (on) {
            // A transient modifier, so it is not saved with the player.
            resistance.addOrUpdateTransientModifier(new AttributeModifier(
                STEADY, GLConfig.SERVER.suit().steadiness(), AttributeModifier.Operation.ADD_VALUE));
        } else {
            resistance.removeModifier(STEADY);
        }
    }
}
