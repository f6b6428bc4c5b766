// Stand-in for Minecraft's EntityTypeTags: the EntityType tag keys the game defines (members come from tag data).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Only a few of Minecraft's entity type tag keys are declared here; others come from create.
 */
public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> UNDEAD = create("undead");
    public static final TagKey<EntityType<?>> SKELETONS = create("skeletons");
    public static final TagKey<EntityType<?>> ARTHROPOD = create("arthropod");
    public static final TagKey<EntityType<?>> RAIDERS = create("raiders");

    private EntityTypeTags() {
    }

    private static TagKey<EntityType<?>> create(String name) { return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name)); }

    public static TagKey<EntityType<?>> create(ResourceLocation id) { return TagKey.create(Registries.ENTITY_TYPE, id); }
}
