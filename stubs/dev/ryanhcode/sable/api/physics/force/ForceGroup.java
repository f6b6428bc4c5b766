// Stand-in for Sable's force group: a named kind of force (propulsion, drag...).
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.resources.ResourceLocation;

public record ForceGroup(ResourceLocation id) {
}
