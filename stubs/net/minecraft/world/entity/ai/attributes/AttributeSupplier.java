// Stand-in for Minecraft's AttributeSupplier: default base values of an entity's attributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> bases;

    AttributeSupplier(Map<Holder<Attribute>, Double> bases) {
        this.bases = Map.copyOf(bases);
    }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return bases.containsKey(attribute); }

    /**
     * An unlisted attribute still gets an instance at its default here, and getBaseValue falls
     * back to that default, where Minecraft gives null and throws.
     */
    public AttributeInstance createInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        AttributeInstance i = new AttributeInstance(attribute, onDirty);
        Double base = bases.get(attribute);
        if (base != null) i.setBaseValue(base);
        return i;
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double base = bases.get(attribute);
        return base != null ? base : attribute.value().getDefaultValue();
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> bases = new LinkedHashMap<>();

        public Builder() {}

        public Builder add(Holder<Attribute> attribute) { bases.put(attribute, attribute.value().getDefaultValue()); return this; }
        public Builder add(Holder<Attribute> attribute, double base) { bases.put(attribute, base); return this; }
        public Builder combine(Builder other) { bases.putAll(other.bases); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(bases); }
    }
}
