// Stand-in for Minecraft's StateHolder: an owner plus one value per property; switching a value returns the sibling state.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> table;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    void setTable(Map<Map<Property<?>, Comparable<?>>, S> table) { this.table = table; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return with(property, value);
    }

    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> property, V value) {
        // If the property exists but the value is not allowed, this returns the unchanged state,
        // while Minecraft's trySetValue throws.
        return values.containsKey(property) && property.getPossibleValues().contains(value) ? with(property, value) : self();
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int i = possible.indexOf(getValue(property));
        return with(property, possible.get((i + 1) % possible.size()));
    }

    @SuppressWarnings("unchecked")
    private S self() { return (S) this; }

    private S with(Property<?> property, Comparable<?> value) {
        if (value.equals(values.get(property))) return self();
        Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
        key.put(property, value);
        S s = table.get(key);
        if (s == null) throw new IllegalStateException("No state for " + key + " in " + owner);
        return s;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
