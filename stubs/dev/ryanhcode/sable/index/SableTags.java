// Stand-in for Sable's tags.
package dev.ryanhcode.sable.index;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class SableTags {
    public static final TagKey<EntityType<?>> DESTROY_WITH_SUB_LEVEL =
        TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("sable", "destroy_with_sub_level"));

    private SableTags() {
    }
}
