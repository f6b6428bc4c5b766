// Stand-in for NeoForge's NeoForgeRegistries: NeoForge's own registries and their keys.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.common.crafting.IngredientType;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.crafting.FluidIngredientType;

public final class NeoForgeRegistries {
    public static final Registry<FluidType> FLUID_TYPES = make(Keys.FLUID_TYPES);
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = make(Keys.ATTACHMENT_TYPES);
    public static final Registry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = make(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
    /**
     * The stub puts only neoforge:false in this registry; NeoForge also fills it with codecs such
     * as neoforge:true, not, and, or and mod_loaded, which have none here.
     */
    public static final Registry<MapCodec<? extends ICondition>> CONDITION_SERIALIZERS = make(Keys.CONDITION_CODECS);
    public static final Registry<IngredientType<?>> INGREDIENT_TYPES = make(Keys.INGREDIENT_TYPES);
    public static final Registry<FluidIngredientType<?>> FLUID_INGREDIENT_TYPES = make(Keys.FLUID_INGREDIENT_TYPES);

    static {
        // NeoForge's own neoforge:false, which takes a data file away (the mod's recipe pack README tells of it).
        Registry.register(CONDITION_SERIALIZERS, ResourceLocation.fromNamespaceAndPath("neoforge", "false"),
                net.neoforged.neoforge.common.conditions.FalseCondition.CODEC);
    }

    private NeoForgeRegistries() {
    }

    static void ensureLoaded() {
    }

    private static <T> Registry<T> make(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new RegistryBuilder<>(key).create();
        RegistryManager.addOwn(registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = key("global_loot_modifier_serializers");
        public static final ResourceKey<Registry<MapCodec<? extends ICondition>>> CONDITION_CODECS = key("condition_codecs");
        public static final ResourceKey<Registry<IngredientType<?>>> INGREDIENT_TYPES = key("ingredient_serializer");
        public static final ResourceKey<Registry<FluidIngredientType<?>>> FLUID_INGREDIENT_TYPES = key("fluid_ingredient_type");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }
}
