// Stand-in for Create's CreateRegistries: keys of the registries Create adds.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreateRegistries {
	public static final ResourceKey<Registry<DisplaySource>> DISPLAY_SOURCE =
			ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "display_source"));
}
