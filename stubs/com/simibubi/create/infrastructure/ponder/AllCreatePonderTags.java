// Stand-in for Create's AllCreatePonderTags: the ids of Create's ponder tags.
package com.simibubi.create.infrastructure.ponder;

import net.minecraft.resources.ResourceLocation;

public class AllCreatePonderTags {
	public static final ResourceLocation KINETIC_APPLIANCES = ResourceLocation.fromNamespaceAndPath("create", "kinetic_appliances");
	public static final ResourceLocation KINETIC_SOURCES = ResourceLocation.fromNamespaceAndPath("create", "kinetic_sources");
}
