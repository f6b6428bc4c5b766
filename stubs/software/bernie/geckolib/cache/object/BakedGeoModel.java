// Stand-in for GeckoLib's baked model: its top-level bones.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
