// Stand-in for Minecraft's EntityPredicate: only the codec advancements use for their "player" field.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;

public final class EntityPredicate {
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.withAlternative(ContextAwarePredicate.CODEC,
            Codec.PASSTHROUGH.xmap(ContextAwarePredicate::of, p -> p.conditions().get(0)));

    private EntityPredicate() {
    }
}
