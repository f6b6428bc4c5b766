// Stand-in for Ponder's PonderSceneRegistrationHelper: registers storyboards for components.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers storyboards for one component or for several at once.
 */
public interface PonderSceneRegistrationHelper<T> {
	StoryBoardEntry addStoryBoard(T component, ResourceLocation schematicLocation, PonderStoryBoard storyBoard);

	StoryBoardEntry addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard);

	@SuppressWarnings("unchecked")
	MultiSceneBuilder forComponents(T... components);

	MultiSceneBuilder forComponents(Iterable<? extends T> components);

	ResourceLocation asLocation(String path);
}
