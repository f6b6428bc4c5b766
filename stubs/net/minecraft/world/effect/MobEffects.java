// Stand-in for Minecraft's MobEffects: the vanilla effects, registered under their ids; a few carry their attribute changes or ticks.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33ebff).addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.speed"), 0.2F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8bafe0).addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SPEED = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xd9c043).addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.haste"), 0.1F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4a4217).addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.mining_fatigue"), -0.1F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xffc700).addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    /**
     * Instant health and damage are plain effects here: isInstantenous stays false and nothing
     * heals or hurts, whereas Minecraft's are instant and act through applyInstantenousEffect.
     */
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(MobEffectCategory.BENEFICIAL, 0xf82423));
    public static final Holder<MobEffect> HARM = register("instant_damage", new MobEffect(MobEffectCategory.HARMFUL, 0xa9656a));
    public static final Holder<MobEffect> JUMP = register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xfdff84).addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, id("effect.jump_boost"), 1.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> CONFUSION = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551d4a));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) {
        @Override public boolean applyEffectTick(LivingEntity e, int amp) { if (e.getHealth() < e.getMaxHealth()) e.heal(1.0F); return true; }
        @Override public boolean shouldApplyEffectTickThisTick(int d, int amp) { int i = 50 >> amp; return i <= 0 || d % i == 0; }
    });
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146f0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xff9900));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x98dac0));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0xf6f6f6));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1f1f23));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xc2ff66));
    /**
     * Hunger does nothing here, whereas Minecraft's adds food exhaustion to a player every tick.
     */
    public static final Holder<MobEffect> HUNGER = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 0x587653));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484d48).addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 0x87A363) {
        @Override public boolean applyEffectTick(LivingEntity e, int amp) { if (e.getHealth() > 1.0F) e.hurt(e.damageSources().magic(), 1.0F); return true; }
        @Override public boolean shouldApplyEffectTickThisTick(int d, int amp) { int i = 25 >> amp; return i <= 0 || d % i == 0; }
    });
    public static final Holder<MobEffect> WITHER = register("wither", new MobEffect(MobEffectCategory.HARMFUL, 0x736156) {
        @Override public boolean applyEffectTick(LivingEntity e, int amp) { e.hurt(e.damageSources().wither(), 1.0F); return true; }
        @Override public boolean shouldApplyEffectTickThisTick(int d, int amp) { int i = 40 >> amp; return i <= 0 || d % i == 0; }
    });
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xf87d23).addAttributeModifier(Attributes.MAX_HEALTH, id("effect.health_boost"), 4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
        @Override public boolean applyEffectTick(LivingEntity e, int amp) { return e.getAbsorptionAmount() > 0.0F || e.level().isClientSide; }
        @Override public boolean shouldApplyEffectTickThisTick(int d, int amp) { return true; }
        @Override public void onEffectStarted(LivingEntity e, int amp) { e.setAbsorptionAmount(Math.max(e.getAbsorptionAmount(), 4 * (1 + amp))); }
    }.addAttributeModifier(Attributes.MAX_ABSORPTION, id("effect.absorption"), 4.0, AttributeModifier.Operation.ADD_VALUE));
    /**
     * Saturation does nothing and is not instant here, whereas Minecraft's restores a player's
     * food and saturation.
     */
    public static final Holder<MobEffect> SATURATION = register("saturation", new MobEffect(MobEffectCategory.BENEFICIAL, 0xf82423));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94a061));
    public static final Holder<MobEffect> LEVITATION = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xceffff));
    public static final Holder<MobEffect> LUCK = register("luck", new MobEffect(MobEffectCategory.BENEFICIAL, 0x59c106).addAttributeModifier(Attributes.LUCK, id("effect.luck"), 1.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> UNLUCK = register("unluck", new MobEffect(MobEffectCategory.HARMFUL, 0xc0a44d).addAttributeModifier(Attributes.LUCK, id("effect.unluck"), -1.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xf3cfb9));
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", new MobEffect(MobEffectCategory.BENEFICIAL, 0x1dc2d1));
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace", new MobEffect(MobEffectCategory.BENEFICIAL, 0x88a3be));
    /**
     * Bad omen does nothing here, whereas Minecraft's leads to a raid when the player enters a
     * village.
     */
    public static final Holder<MobEffect> BAD_OMEN = register("bad_omen", new MobEffect(MobEffectCategory.NEUTRAL, 0xb6138));
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", new MobEffect(MobEffectCategory.BENEFICIAL, 0x44ff44));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));

    private MobEffects() {}

    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }
}
