// Stand-in for Sable's force group registry: keeps force groups by id.
package dev.ryanhcode.sable.api.physics.force;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class ForceGroups {
    public static final Map<ResourceLocation, ForceGroup> REGISTRY = new LinkedHashMap<>();

    private ForceGroups() {
    }

    public static ForceGroup register(ResourceLocation id) {
        return REGISTRY.computeIfAbsent(id, ForceGroup::new);
    }
}
