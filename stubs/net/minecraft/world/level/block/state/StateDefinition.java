// Stand-in for Minecraft's StateDefinition: builds every combination of property values as a canonical state.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    protected StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.propertiesByName = Collections.unmodifiableMap(new TreeMap<>(properties));
        List<Property<?>> props = new ArrayList<>(propertiesByName.values());
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : props) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
        List<S> list = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            S s = factory.create(owner, c);
            table.put(c, s);
            list.add(s);
        }
        for (S s : list) s.setTable(table);
        this.states = Collections.unmodifiableList(list);
    }

    public List<S> getPossibleStates() { return states; }

    public S any() { return states.get(0); }

    public O getOwner() { return owner; }

    public Collection<Property<?>> getProperties() { return propertiesByName.values(); }

    public Property<?> getProperty(String name) { return propertiesByName.get(name); }

    @Override
    public String toString() { return "StateDefinition{" + owner + ", " + propertiesByName.keySet() + "}"; }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Unlike Minecraft's builder, which also rejects properties with invalid names or fewer
         * than two values, this one checks only for duplicate names.
         */
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has property " + p.getName() + " twice");
                properties.put(p.getName(), p);
            }
            return this;
        }

        /**
         * The defaultState function is ignored here, while Minecraft's builder uses it to build
         * the state codec.
         */
        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
