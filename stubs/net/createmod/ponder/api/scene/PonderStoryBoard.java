// Stand-in for Ponder's PonderStoryBoard: writes one scene with a builder and helpers.
package net.createmod.ponder.api.scene;

@FunctionalInterface
public interface PonderStoryBoard {
	void program(SceneBuilder scene, SceneBuildingUtil util);
}
