// Stand-in for Minecraft's SimpleCriterionTrigger: keeps each player's listeners and fires those whose instance passes a test.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    /**
     * Listeners are keyed by the player's UUID here, where Minecraft keys them by the player's
     * advancement tracker.
     */
    private final Map<UUID, Set<Listener<T>>> players = new HashMap<>();

    @Override
    public final void addPlayerListener(UUID player, Listener<T> listener) {
        players.computeIfAbsent(player, p -> new LinkedHashSet<>()).add(listener);
    }

    @Override
    public final void removePlayerListener(UUID player, Listener<T> listener) {
        Set<Listener<T>> set = players.get(player);
        if (set != null) {
            set.remove(listener);
            if (set.isEmpty()) players.remove(player);
        }
    }

    @Override
    public final void removePlayerListeners(UUID player) { players.remove(player); }

    protected void trigger(ServerPlayer player, Predicate<T> test) {
        Set<Listener<T>> set = players.get(player.getUUID());
        if (set == null || set.isEmpty()) return;
        List<Listener<T>> passed = new ArrayList<>();
        for (Listener<T> l : set) {
            T instance = l.trigger();
            // A player predicate that holds conditions never passes here, because the
            // ContextAwarePredicate stub does not evaluate them; Minecraft tests them against the
            // player.
            if (test.test(instance) && instance.player().map(p -> p.matches(player)).orElse(true)) passed.add(l);
        }
        passed.forEach(Listener::run);
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
