// Stand-in for Minecraft's BuiltInRegistries: the game's static registries, kept in a registry of registries.
package net.minecraft.core.registries;

import java.util.Optional;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final WritableRegistry<Registry<?>> REGISTRY = new MappedRegistry(
            ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));

    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("air", Registries.ITEM) {
        @Override
        public net.minecraft.core.Holder.Reference<Item> register(ResourceKey<Item> key, Item item) {
            net.minecraft.core.Holder.Reference<Item> holder = super.register(key, item);
            // as the game does when a block item is registered: its block now names it
            if (item instanceof net.minecraft.world.item.BlockItem blockItem) blockItem.registerBlocks(Item.BY_BLOCK, item);
            return holder;
        }
    });
    public static final DefaultedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = simple(Registries.PARTICLE_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = simple(Registries.MOB_EFFECT);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = simple(Registries.RECIPE_SERIALIZER);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = simple(Registries.RECIPE_TYPE);
    public static final Registry<CriterionTrigger<?>> TRIGGER_TYPES = simple(Registries.TRIGGER_TYPE);
    public static final Registry<Feature<?>> FEATURE = simple(Registries.FEATURE);

    private static final String[] BOOTSTRAP_CLASSES = {
            "net.minecraft.core.component.DataComponents", "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType", "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.advancements.CriteriaTriggers"};

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key) { return add(new MappedRegistry<>(key)); }

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultId) {
        return add(new DefaultedMappedRegistry<>(defaultId, key));
    }

    /** Stand-in hook: adds a registry (e.g. one made by NeoForge's RegistryBuilder) to the registry of registries. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <R extends Registry<?>> R add(R registry) {
        ((Registry) REGISTRY).register((ResourceKey) ResourceKey.createRegistryKey(registry.key().location()), registry);
        return registry;
    }

    /** Stand-in hook: the registry registered under this key, if any. */
    @SuppressWarnings("unchecked")
    public static <T> Optional<Registry<T>> byKey(ResourceKey<? extends Registry<T>> key) {
        return Optional.ofNullable((Registry<T>) REGISTRY.get(key.location()));
    }

    /** Stand-in for the game's bootstrap: loads the classes that fill the built-in registries. */
    public static void bootStrap() {
        // The game's bootstrap also freezes and validates the registries. This one only
        // initializes the listed classes, so registries stay open for further register calls
        // afterward.
        for (String name : BOOTSTRAP_CLASSES) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // a stand-in not written: nothing to load
            }
        }
    }
}
