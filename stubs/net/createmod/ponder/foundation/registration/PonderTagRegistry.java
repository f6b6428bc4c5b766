// Stand-in for Ponder's tag registry: keeps the components added to each ponder tag.
package net.createmod.ponder.foundation.registration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.createmod.ponder.api.registration.MultiTagBuilder;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

/**
 * Members keep insertion order without duplicates; an unknown tag gives an empty set, and getAll
 * returns the live map.
 */
public class PonderTagRegistry implements PonderTagRegistrationHelper<ResourceLocation> {
	private final Map<ResourceLocation, Set<ResourceLocation>> tags = new LinkedHashMap<>();

	@Override
	public MultiTagBuilder.Tag<ResourceLocation> addToTag(ResourceLocation tag) {
		Set<ResourceLocation> members = tags.computeIfAbsent(tag, t -> new LinkedHashSet<>());
		return new MultiTagBuilder.Tag<>() {
			@Override
			public MultiTagBuilder.Tag<ResourceLocation> add(ResourceLocation component) {
				members.add(component);
				return this;
			}
		};
	}

	public Set<ResourceLocation> getItems(ResourceLocation tag) {
		return tags.getOrDefault(tag, Set.of());
	}

	public Map<ResourceLocation, Set<ResourceLocation>> getAll() {
		return tags;
	}
}
