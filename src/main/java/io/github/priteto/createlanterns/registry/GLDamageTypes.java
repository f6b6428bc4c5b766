/*
 * Holds resource keys for the mod's damage types and builds DamageSource values from them against
 * a server level's damage-type registry. A key only names an entry, so the DamageType itself must
 * be present in the level's registry data; the lookup throws when it is absent. Most helpers go
 * through of, which puts the given bearer in the causing-entity slot. Several helpers always pass
 * null there, so their sources carry no entity. punch differs from the rest by building a source
 * tied to a position instead of an entity.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Damage types, with helpers building a source for each. */
public final class GLDamageTypes {

    /**
     * The keys are plain constants built at class load and need no registration step of their own.
     */
    public static final ResourceKey<DamageType> HARD_LIGHT = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("hard_light"));
    public static final ResourceKey<DamageType> CORROSION = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("corrosion"));
    public static final ResourceKey<DamageType> SEARING = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("searing"));
    public static final ResourceKey<DamageType> DRAIN = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("drain"));
    public static final ResourceKey<DamageType> SHIP_CRASH = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("ship_crash"));
    public static final ResourceKey<DamageType> SHIP_BLAST = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("ship_blast"));
    public static final ResourceKey<DamageType> SHOCK = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("shock"));
    public static final ResourceKey<DamageType> THRUSTER = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("thruster"));
    public static final ResourceKey<DamageType> LASER = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("laser"));
    public static final ResourceKey<DamageType> PUNCH = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("punch"));
    public static final ResourceKey<DamageType> CRASH = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("crash"));
    public static final ResourceKey<DamageType> IMPACT_BLAST = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("impact_blast"));
    public static final ResourceKey<DamageType> FOUNDRY_BLAST = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("foundry_blast"));
    public static final ResourceKey<DamageType> RED_RING = ResourceKey.create(Registries.DAMAGE_TYPE,
            CreateLanterns.id("red_ring"));

    private GLDamageTypes() {}

    /**
     * crash, foundryBlast, shipCrash, shipBlast, shock, thruster and the one-argument laser all
     * pass a null bearer, so their sources report no attacking entity.
     */
    public static DamageSource crash(ServerLevel level) {
        return of(level, CRASH, null);
    }

    /**
     * A null bearer gives the same result as the entity-free helpers: a source of this type with
     * no entity attached.
     */
    public static DamageSource impactBlast(ServerLevel level, @Nullable Entity bearer) {
        return of(level, IMPACT_BLAST, bearer);
    }

    public static DamageSource foundryBlast(ServerLevel level) {
        return of(level, FOUNDRY_BLAST, null);
    }

    public static DamageSource redRing(ServerLevel level, @Nullable Entity bearer) {
        return of(level, RED_RING, bearer);
    }

    public static DamageSource hardLight(ServerLevel level, @Nullable Entity bearer) {
        return of(level, HARD_LIGHT, bearer);
    }

    public static DamageSource corrosion(ServerLevel level, @Nullable Entity bearer) {
        return of(level, CORROSION, bearer);
    }

    public static DamageSource searing(ServerLevel level, @Nullable Entity bearer) {
        return of(level, SEARING, bearer);
    }

    public static DamageSource drain(ServerLevel level, @Nullable Entity bearer) {
        return of(level, DRAIN, bearer);
    }

    public static DamageSource shipCrash(ServerLevel level) {
        return of(level, SHIP_CRASH, null);
    }

    public static DamageSource shipBlast(ServerLevel level) {
        return of(level, SHIP_BLAST, null);
    }

    public static DamageSource shock(ServerLevel level) {
        return of(level, SHOCK, null);
    }

    public static DamageSource thruster(ServerLevel level) {
        return of(level, THRUSTER, null);
    }

    public static DamageSource laser(ServerLevel level) {
        return of(level, LASER, null);
    }

    /** The laser source, attributed to the given owner. */
    public static DamageSource laser(ServerLevel level, @Nullable Entity owner) {
        // This uses the same LASER key as the one-argument overload, so the two sources share a
        // damage type and differ only in attribution.
        return of(level, LASER, owner);
    }

    /** A punch source positioned at the given point, with no attacking entity. */
    public static DamageSource punch(ServerLevel level, Vec3 at) {
        // The position constructor leaves both entity slots empty and records only where the
        // damage came from, so no entity is credited for it.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(PUNCH), at);
    }

    /**
     * The bearer becomes the causing entity while the direct entity stays null. For example,
     * redRing(level, player) yields a source whose getEntity() is the player and whose
     * getDirectEntity() is null.
     */
    private static DamageSource of(ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity bearer) {
        // registryOrThrow throws if the level has no damage-type registry, and getHolderOrThrow
        // throws if the key has no loaded entry, so every helper fails fast rather than returning
        // a source without a type.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type), null, bearer);
    }
}
