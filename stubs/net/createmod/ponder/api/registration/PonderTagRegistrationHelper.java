// Stand-in for Ponder's PonderTagRegistrationHelper: adds components to ponder tags.
package net.createmod.ponder.api.registration;

import net.minecraft.resources.ResourceLocation;

public interface PonderTagRegistrationHelper<T> {
	MultiTagBuilder.Tag<T> addToTag(ResourceLocation tag);
}
