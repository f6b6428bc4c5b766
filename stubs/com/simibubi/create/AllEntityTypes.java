// Stand-in for Create's AllEntityTypes: the entity types of Create's stand-in entities, registered when first used.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class AllEntityTypes {
	public static final EntityType<SuperGlueEntity> SUPER_GLUE = register(EntityType.Builder.<SuperGlueEntity>of(SuperGlueEntity::new, MobCategory.MISC)
			.sized(0.5F, 0.5F).build("super_glue"), "super_glue");
	public static final EntityType<SeatEntity> SEAT = register(EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC)
			.sized(0.25F, 0.35F).build("seat"), "seat");

	/**
	 * Registers each type straight into the built-in entity registry when this class first loads,
	 * unlike Create, which registers its entity types through its mod registration.
	 */
	private static <T extends Entity> EntityType<T> register(EntityType<T> type, String name) {
		Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("create", name), type);
		return type;
	}
}
