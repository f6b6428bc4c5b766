// Stand-in for Minecraft's AttributeMap: the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import org.jetbrains.annotations.Nullable;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /** Attributes the supplier does not list are made on first ask at their default value. */
    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // An attribute the supplier lacks gets a new instance at its default value here, where
        // Minecraft returns null and its getValue throws. The dirty callback does nothing, so no
        // change is tracked.
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(a, i -> {}));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute) || supplier.hasAttribute(attribute); }
    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance i = attributes.get(attribute);
        return i != null && i.getModifier(id) != null;
    }
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }
    public double getModifierValue(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        return getInstance(attribute).getModifier(id).amount();
    }
    /**
     * Returns every instance made so far, where Minecraft keeps only the attributes synced to
     * clients.
     */
    public Collection<AttributeInstance> getSyncableAttributes() { return attributes.values(); }
    public void assignAllValues(AttributeMap other) {
        for (Map.Entry<Holder<Attribute>, AttributeInstance> e : other.attributes.entrySet()) getInstance(e.getKey()).replaceFrom(e.getValue());
    }
}
