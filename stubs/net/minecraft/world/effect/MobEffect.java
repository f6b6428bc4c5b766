// Stand-in for Minecraft's MobEffect: a category, a colour and attribute modifiers; ticks do nothing unless overridden.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import org.jetbrains.annotations.Nullable;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, Modifier> attributeModifiers = new LinkedHashMap<>();
    @Nullable private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public void applyInstantenousEffect(@Nullable net.minecraft.world.entity.Entity source, @Nullable net.minecraft.world.entity.Entity indirect, LivingEntity entity, int amplifier, double health) {
        applyEffectTick(entity, amplifier);
    }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}
    public void onEffectAdded(LivingEntity entity, int amplifier) {}
    public boolean isInstantenous() { return false; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(this);
            // An unregistered effect gets "effect.unregistered" here, whereas Minecraft builds the
            // id with Util.makeDescriptionId, which gives "effect.unregistered_sadface".
            descriptionId = key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath();
        }
        return descriptionId;
    }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        attributeModifiers.put(attribute, new Modifier(id, amount, op));
        return this;
    }

    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> out) {
        attributeModifiers.forEach((a, m) -> out.accept(a, m.create(amplifier)));
    }

    public void removeAttributeModifiers(AttributeMap map) {
        attributeModifiers.forEach((a, m) -> {
            AttributeInstance i = map.getInstance(a);
            if (i != null) i.removeModifier(m.id());
        });
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        attributeModifiers.forEach((a, m) -> {
            AttributeInstance i = map.getInstance(a);
            if (i != null) {
                i.removeModifier(m.id());
                i.addPermanentModifier(m.create(amplifier));
            }
        });
    }

    record Modifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), operation); }
    }
}
