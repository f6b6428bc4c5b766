/*
 * A lightly falling thrown projectile that deals direct damage to whatever entity it strikes and
 * leaves living targets with a corroding mark; both amounts are multiplied by the strength set
 * before launch. A player the server-player owner is not allowed to harm takes nothing from the
 * hit. On the server, any hit then plays a splash effect and sound and removes the projectile. It
 * also removes itself after LIFE_TICKS ticks.
 */
package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLEntities;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Сгусток плазмы: попал в существо — оно получает урон и «Разъедание»;
 * по игрокам, которых владелец бить не может, не попадает.
 */
public class RagePlasma extends ThrowableProjectile {
    /** Урон напрямую. */
    static final float DAMAGE = 6.0f;
    /** Тиков Разъедания после попадания. */
    static final int CORRODE_TICKS = 80;
    /** Время полёта перед самоуничтожением. */
    static final int LIFE_TICKS = 60;
    /** Сила Разъедания. */
    static final float CORRODE_DAMAGE = 1.5f;

    /**
     * Multiplies both damage and corrosion; for example, strength 2 gives 12 direct damage and 3.0
     * corrosion.
     */
    private float strength = 1.0f;

    public RagePlasma(EntityType<? extends RagePlasma> type, Level level) {
        super(type, level);
    }

    /**
     * Records the bearer as owner, which onHitEntity reads for the friendly-fire check and for
     * damage attribution.
     */
    public RagePlasma(Level level, LivingEntity bearer) {
        super(GLEntities.RAGE_PLASMA.get(), bearer, level);
    }

    /** Множитель урона сгустка. */
    public void setStrength(float strength) {
        this.strength = strength;
    }

    /**
     * Same product that onHitEntity applies directly.
     */
    float harm() {
        return DAMAGE * strength;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() {
        // Much lower than the usual throwable gravity, so the arc stays flat.
        return 0.012;
    }

    @Override
    public void tick() {
        super.tick();
        // Server only; with tickCount above 60 the projectile vanishes on tick 61, about three
        // seconds.
        if (!level().isClientSide && tickCount > LIFE_TICKS) {
            discard();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity struck = hit.getEntity();
        Entity bearer = getOwner();
        // По своим не лупим
        if (struck instanceof Player target && bearer instanceof ServerPlayer spat
                && target != spat && !LightPowers.canHarm(spat, target)) {
            return;
        }
        // Damage is attributed to the owner only if it is a living entity, otherwise to no one.
        struck.hurt(damageSources().mobProjectile(this,
                        bearer instanceof LivingEntity living ? living : null),
                DAMAGE * strength);
        // Corrosion applies only if the target survived the direct hit: 80 ticks at 1.5 ×
        // strength.
        if (struck instanceof LivingEntity living && living.isAlive() && !level().isClientSide) {
            LightMarks.put(living, LightMarks.Kind.CORRODING, CORRODE_TICKS,
                    CORRODE_DAMAGE * strength, GLRegistries.RED.get().hardLight(), bearer);
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Block and entity hits both end here, on the server only.
        if (level() instanceof ServerLevel level) {
            LightFx.send(level, LightFx.Kind.PLASMA_SPLASH, position(),
                    getDeltaMovement(), GLRegistries.RED.get(), 1.0f);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 0.6f);
            discard();
        }
    }
}
