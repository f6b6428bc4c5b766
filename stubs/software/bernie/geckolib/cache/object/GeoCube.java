// Stand-in for GeckoLib's model cube: its quads, pivot, rotation and size.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size) {
}
