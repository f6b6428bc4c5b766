// Stand-in for Flywheel's PartialModel: a model location, one instance per id.
package dev.engine_room.flywheel.lib.model.baked;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public final class PartialModel {
	private static final Map<ResourceLocation, PartialModel> ALL = new ConcurrentHashMap<>();

	private final ResourceLocation modelLocation;
	private BakedModel bakedModel;

	private PartialModel(ResourceLocation modelLocation) {
		this.modelLocation = modelLocation;
	}

	public static PartialModel of(ResourceLocation modelLocation) {
		return ALL.computeIfAbsent(modelLocation, PartialModel::new);
	}

	public ResourceLocation modelLocation() {
		return modelLocation;
	}

	/**
	 * Null until set is called; Flywheel fills it when models bake.
	 */
	public BakedModel get() {
		return bakedModel;
	}

	public void set(BakedModel bakedModel) {
		this.bakedModel = bakedModel;
	}

	public static java.util.Collection<PartialModel> all() {
		return ALL.values();
	}
}
