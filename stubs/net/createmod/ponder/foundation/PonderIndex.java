// Stand-in for Ponder's PonderIndex: keeps the added plugins and registers their scenes and tags.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.foundation.registration.PonderSceneRegistry;
import net.createmod.ponder.foundation.registration.PonderTagRegistry;

/**
 * registerAll runs each added plugin's scene and tag registration against the shared registries,
 * in the order added.
 */
public class PonderIndex {
	private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
	private static final PonderSceneRegistry SCENES = new PonderSceneRegistry();
	private static final PonderTagRegistry TAGS = new PonderTagRegistry();

	public static void addPlugin(PonderPlugin plugin) {
		PLUGINS.add(plugin);
	}

	public static List<PonderPlugin> getPlugins() {
		return PLUGINS;
	}

	public static void registerAll() {
		for (PonderPlugin plugin : PLUGINS) {
			plugin.registerScenes(SCENES.helperFor(plugin.getModId()));
			plugin.registerTags(TAGS);
		}
	}

	public static PonderSceneRegistry getSceneAccess() {
		return SCENES;
	}

	public static PonderTagRegistry getTagAccess() {
		return TAGS;
	}
}
