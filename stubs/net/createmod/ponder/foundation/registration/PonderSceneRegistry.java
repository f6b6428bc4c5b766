// Stand-in for Ponder's scene registry: keeps the storyboards registered for each component and can build their scenes.
package net.createmod.ponder.foundation.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.registration.MultiSceneBuilder;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.StoryBoardEntry;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.api.scene.PositionUtil;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.SelectionUtil;
import net.createmod.ponder.api.scene.VectorUtil;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.PonderSceneBuilder;
import net.minecraft.resources.ResourceLocation;

public class PonderSceneRegistry {
	private final Map<ResourceLocation, List<StoryBoardEntry>> scenes = new LinkedHashMap<>();

	public Map<ResourceLocation, List<StoryBoardEntry>> getRegisteredEntries() {
		return scenes;
	}

	public List<StoryBoardEntry> get(ResourceLocation component) {
		return scenes.getOrDefault(component, List.of());
	}

	public StoryBoardEntry add(StoryBoardEntry entry) {
		scenes.computeIfAbsent(entry.component(), c -> new ArrayList<>()).add(entry);
		return entry;
	}

	/**
	 * The entry's schematic location is never read, so the storyboard runs on the level exactly as
	 * passed in; Ponder loads that schematic into the level first.
	 */
	public static PonderScene build(StoryBoardEntry entry, PonderLevel world) {
		PonderScene scene = new PonderScene(world, entry.namespace(), entry.component());
		SceneBuildingUtil util = new SceneBuildingUtil(new PositionUtil(), new VectorUtil(),
				new SelectionUtil(scene::getBasePlateOffsetX, scene::getBasePlateOffsetZ, scene::getBasePlateSize));
		entry.board().program(new PonderSceneBuilder(scene), util);
		return scene;
	}

	public PonderSceneRegistrationHelper<ResourceLocation> helperFor(String namespace) {
		return new Helper(namespace);
	}

	private class Helper implements PonderSceneRegistrationHelper<ResourceLocation> {
		private final String namespace;

		Helper(String namespace) {
			this.namespace = namespace;
		}

		@Override
		public StoryBoardEntry addStoryBoard(ResourceLocation component, ResourceLocation schematicLocation, PonderStoryBoard storyBoard) {
			return add(new StoryBoardEntry(storyBoard, namespace, schematicLocation, component));
		}

		@Override
		public StoryBoardEntry addStoryBoard(ResourceLocation component, String schematicPath, PonderStoryBoard storyBoard) {
			return addStoryBoard(component, asLocation(schematicPath), storyBoard);
		}

		@Override
		@SafeVarargs
		public final MultiSceneBuilder forComponents(ResourceLocation... components) {
			return forComponents(List.of(components));
		}

		@Override
		public MultiSceneBuilder forComponents(Iterable<? extends ResourceLocation> components) {
			List<ResourceLocation> all = new ArrayList<>();
			components.forEach(all::add);
			return new MultiSceneBuilder() {
				@Override
				public MultiSceneBuilder addStoryBoard(ResourceLocation schematicLocation, PonderStoryBoard storyBoard) {
					for (ResourceLocation component : all)
						Helper.this.addStoryBoard(component, schematicLocation, storyBoard);
					return this;
				}

				@Override
				public MultiSceneBuilder addStoryBoard(String schematicPath, PonderStoryBoard storyBoard) {
					return addStoryBoard(asLocation(schematicPath), storyBoard);
				}
			};
		}

		@Override
		public ResourceLocation asLocation(String path) {
			return ResourceLocation.fromNamespaceAndPath(namespace, path);
		}
	}
}
