// Stand-in for Minecraft's ContextAwarePredicate: an advancement's entity conditions, kept as read; only an empty set is evaluated (it matches).
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public final class ContextAwarePredicate {
    public static final ContextAwarePredicate EMPTY = new ContextAwarePredicate(List.of());
    public static final Codec<ContextAwarePredicate> CODEC = Codec.PASSTHROUGH.listOf().xmap(ContextAwarePredicate::new, p -> p.conditions);

    private final List<Dynamic<?>> conditions;

    private ContextAwarePredicate(List<Dynamic<?>> conditions) { this.conditions = List.copyOf(conditions); }

    public static ContextAwarePredicate of(Dynamic<?> raw) { return new ContextAwarePredicate(List.of(raw)); }

    public boolean isEmpty() { return conditions.isEmpty(); }

    /** The stand-in evaluates no loot conditions: a predicate with conditions does not match. */
    public boolean matches(ServerPlayer player) { return conditions.isEmpty(); }

    public List<Dynamic<?>> conditions() { return conditions; }
}
