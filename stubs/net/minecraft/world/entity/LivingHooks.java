// Stand-in helper (no game counterpart): posts NeoForge's living-entity events from the living stand-ins.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import org.jetbrains.annotations.Nullable;

final class LivingHooks {
    private LivingHooks() {}

    /** LivingIncomingDamageEvent; null when a listener cancelled the damage. */
    @Nullable
    static LivingIncomingDamageEvent incoming(LivingEntity entity, DamageSource source, float amount) {
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, source, amount));
        return event.isCanceled() ? null : event;
    }

    /** LivingDamageEvent.Pre; the damage left after listeners. */
    static float pre(LivingEntity entity, DamageSource source, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, source, amount)).getNewDamage();
    }

    static void post(LivingEntity entity, DamageSource source, float original, float dealt) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, source, original, dealt));
    }

    /** LivingDeathEvent; true when a listener cancelled the death. */
    static boolean death(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    static void drops(LivingEntity entity, DamageSource source, java.util.Collection<ItemEntity> drops, boolean recentlyHit) {
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops, recentlyHit));
        if (!event.isCanceled()) for (ItemEntity drop : event.getDrops()) entity.level().addFreshEntity(drop);
    }

    /** LivingUseTotemEvent; true when a listener refused the totem. */
    static boolean useTotem(LivingEntity entity, DamageSource source, net.minecraft.world.item.ItemStack totem, net.minecraft.world.InteractionHand hand) {
        return NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent(entity, source, totem, hand)).isCanceled();
    }

    /** LivingKnockBackEvent; null when cancelled. */
    @Nullable
    static net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent knockback(LivingEntity entity, float strength, double x, double z) {
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent(entity, strength, x, z));
        return event.isCanceled() ? null : event;
    }

    /** LivingChangeTargetEvent for a mob's target; null when cancelled. */
    @Nullable
    static net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent changeTarget(LivingEntity entity, @Nullable LivingEntity target) {
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(entity, target,
                net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        return event.isCanceled() ? null : event;
    }

    static boolean effectApplicable(LivingEntity entity, MobEffectInstance effect) {
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(entity, effect));
        return event.getApplicationResult(entity.canBeAffected(effect));
    }

    /** The breathing step of NeoForge's baseTick: LivingBreatheEvent, then air used (drowning below -20) or refilled. */
    static void breathe(LivingEntity entity) {
        // Breathing here depends only on whether the eye fluid is air, with fixed amounts of 1 air
        // used and 4 refilled per call; in the game, a mob that can breathe in that fluid, or one
        // with the Water Breathing effect, keeps its air too.
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingBreatheEvent(entity,
                entity.getEyeInFluidType().isAir(), 1, 4));
        if (event.canBreathe()) {
            entity.setAirSupply(Math.min(entity.getMaxAirSupply(), entity.getAirSupply() + event.getRefillAirAmount()));
        } else {
            entity.setAirSupply(entity.getAirSupply() - event.getConsumeAirAmount());
            if (entity.getAirSupply() <= -20) {
                entity.setAirSupply(0);
                if (!entity.level().isClientSide) entity.hurt(entity.damageSources().drown(), 2.0F);
            }
        }
    }

    static void effectAdded(LivingEntity entity, @Nullable MobEffectInstance old, MobEffectInstance effect, @Nullable Entity source) {
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(entity, old, effect, source));
    }
}
