/*
 * Registers the mod's entity types. Each is in the MISC category, immune to fire and excluded from
 * summoning. Hitbox size, client tracking range and update interval in ticks differ per type. The
 * falling ship type is added only when Edition.ships() is true at class initialization. None of
 * the types exists until register passes the deferred register to the mod bus.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.calling.FallingShip;
import io.github.priteto.createlanterns.calling.RingSeeker;
import io.github.priteto.createlanterns.ring.LightZone;
import io.github.priteto.createlanterns.ring.RagePlasma;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/** Entity types. */
public final class GLEntities {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "createlanterns");

    /**
     * This is a 0.5 by 0.5 hitbox, tracked within a range of 10 and updated every tick (interval
     * 1), the most frequent updates of the types here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RingSeeker>> RING_SEEKER =
            ENTITIES.register("ring_seeker", () -> EntityType.Builder
                    .<RingSeeker>of(RingSeeker::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon()
                    .build("ring_seeker"));

    /**
     * This type uses a smaller 0.3 box, a tracking range of 6 and an update every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RagePlasma>> RAGE_PLASMA =
            ENTITIES.register("rage_plasma", () -> EntityType.Builder
                    .<RagePlasma>of(RagePlasma::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f).clientTrackingRange(6).updateInterval(2)
                    .fireImmune().noSummon()
                    .build("rage_plasma"));

    /**
     * An updateInterval of 100 sends tracking updates about every 5 seconds at 20 ticks per
     * second, far less often than the two types above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LightZone>> LIGHT_ZONE =
            ENTITIES.register("light_zone", () -> EntityType.Builder
                    .<LightZone>of(LightZone::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(10).updateInterval(100)
                    .fireImmune().noSummon()
                    .build("light_zone"));

    /** Registered only when the edition has ships; null otherwise. */
    @Nullable
    public static final DeferredHolder<EntityType<?>, EntityType<FallingShip>>
            FALLING_SHIP = !Edition.ships() ? null
                    : ENTITIES.register("falling_ship", () -> EntityType.Builder
                            .<FallingShip>of(FallingShip::new, MobCategory.MISC)
                            .sized(6f, 6f).clientTrackingRange(16).updateInterval(40)
                            .fireImmune().noSummon()
                            .build("falling_ship"));

    private GLEntities() {}

    /**
     * FALLING_SHIP is fixed once at class initialization and stays null when ships are off, so
     * Edition.ships() must give its final answer before GLEntities is first loaded, and callers
     * must null-check the holder.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
