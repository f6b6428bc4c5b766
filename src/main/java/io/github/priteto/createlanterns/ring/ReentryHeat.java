package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.power.Willpower;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Сгорание при входе в атмосферу (Cosmonautics) у игрока с включённым ядром
 * гасится энергией: расход — 0,8 от урона с поправкой на эффективность воли.
 * Не хватит энергии — прорывается остаток урона.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class ReentryHeat {
    private ReentryHeat() {
    }

    /**
     * High priority lets the energy payment reduce or cancel the damage before normal-priority
     * listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Zero or negative amounts and anything but on-fire damage pass through untouched.
        if (event.getAmount() <= 0.0f || !event.getSource().is(DamageTypes.ON_FIRE)) return;
        RingState state = RingService.worn(player);
        if (state == null || !state.power().isOn()) return;
        if (!Cosmonautics.isReentryBurning(player)) return;

        float harm = event.getAmount();
        float efficiency = Willpower.efficiency(RingService.profile(player).willpower());
        // Example: 5 burn damage at efficiency 1 costs 4 energy.
        float cost = harm * 0.8f * efficiency;
        // Negative energy counts as zero. The payment never exceeds the cost, so energy only falls
        // by what was available.
        float paid = Math.min(cost, Math.max(0f, state.energy()));
        state.addEnergy(-paid);

        // Поглощённая доля урона — блик по щиту
        float shielded = cost <= 0f ? 1f : paid / cost;
        Vec3 chest = player.position().add(0, player.getBbHeight() * 0.55, 0);
        LightFx.send(player.serverLevel(), LightFx.Kind.SHIELD_STRUCK,
                chest, chest.add(0, -1, 0), LightPowers.lightOf(player),
                0.6f + 0.6f * shielded);

        // Хватило целиком — сожжения нет вовсе; нет — прорвавшаяся часть
        float through = harm * (1f - shielded);
        // A remainder of 0.01 or less cancels the event instead of leaving a negligible hit.
        if (through > 0.01f) {
            event.setAmount(through);
        } else {
            event.setCanceled(true);
        }
    }
}
