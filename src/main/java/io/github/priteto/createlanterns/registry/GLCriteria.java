/*
 * Registers one advancement trigger under the createlanterns namespace and defines how its
 * criteria match. The deferred register holds the trigger until register hands it to the mod event
 * bus. Game code then calls trigger on the held instance with a player and a ring flag. Each
 * advancement listening on it passes or fails by comparing its optional ring field to that flag.
 */
package io.github.priteto.createlanterns.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Advancement triggers. */
public final class GLCriteria {

    /**
     * Entries added here enter the game registry only after register(modBus) has run; until then
     * FOUNDRY_FORGED is not bound to a trigger.
     */
    private static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "createlanterns");

    public static final DeferredHolder<CriterionTrigger<?>, FoundryForged> FOUNDRY_FORGED =
            TRIGGERS.register("foundry_forged", FoundryForged::new);

    private GLCriteria() {}

    public static void register(IEventBus modBus) {
        TRIGGERS.register(modBus);
    }

    /** Fires for a player; an instance's {@code ring}, when present, must match the given flag. */
    public static final class FoundryForged extends SimpleCriterionTrigger<FoundryForged.Instance> {

        public void trigger(ServerPlayer player, boolean ring) {
            // The predicate passes when the criterion has no ring field (orElse(true)) or when
            // that field equals the flag. For example, an absent ring matches calls with true and
            // with false, while ring=false matches only trigger(player, false).
            this.trigger(player, instance ->
                    instance.ring().map(expected -> expected == ring).orElse(true));
        }

        @Override
        public Codec<Instance> codec() {
            return Instance.CODEC;
        }

        public record Instance(Optional<ContextAwarePredicate> player, Optional<Boolean> ring)
                implements SimpleInstance {

            /**
             * Both fields are optional, so a criterion that states neither decodes to an instance
             * whose ring test passes on every firing.
             */
            public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                    EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
                    Codec.BOOL.optionalFieldOf("ring").forGetter(Instance::ring)
            ).apply(i, Instance::new));
        }
    }
}
