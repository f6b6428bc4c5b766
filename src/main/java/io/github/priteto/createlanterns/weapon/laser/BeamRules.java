/*
 * Decides which living entities a beam may damage and whom the damage is credited to. `weapon`
 * returns one of two shared rule sets, `and` intersects two rule sets while keeping the first
 * non-null owner, and `hurts` also requires a living, non-spectating target.
 */
package io.github.priteto.createlanterns.weapon.laser;

import io.github.priteto.createlanterns.registry.GLDamageTypes;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public record BeamRules(@Nullable Entity owner, Predicate<LivingEntity> harms) {

    private static final BeamRules EVERYONE = new BeamRules(null, living -> true);

    private static final BeamRules NO_PLAYERS =
            new BeamRules(null, living -> !(living instanceof Player));

    public static BeamRules weapon(boolean fireOnPlayers) {
        return fireOnPlayers ? EVERYONE : NO_PLAYERS;
    }

    public boolean hurts(LivingEntity living) {
        return living.isAlive() && !living.isSpectator() && this.harms.test(living);
    }

    public BeamRules and(BeamRules other) {
        // EVERYONE restricts nothing, so combining with it, or with itself, needs no new
        // predicate.
        if (other == this || other == EVERYONE) return this;
        if (this == EVERYONE) return other;

        Predicate<LivingEntity> mine = this.harms;
        Predicate<LivingEntity> theirs = other.harms;
        // This owner takes precedence, and other's owner is used only when this one is null.
        return new BeamRules(this.owner != null ? this.owner : other.owner,
                living -> mine.test(living) && theirs.test(living));
    }

    public DamageSource source(ServerLevel level) {
        return GLDamageTypes.laser(level, this.owner);
    }

    /**
     * Only a player owner yields a UUID, and any other owner gives null.
     */
    public @Nullable UUID melter() {
        return this.owner instanceof Player player ? player.getUUID() : null;
    }

    @Override
    public @Nullable Entity owner() {
        return this.owner;
    }
}
