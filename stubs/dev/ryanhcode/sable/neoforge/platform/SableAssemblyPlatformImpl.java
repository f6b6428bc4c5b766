// Stand-in for Sable's NeoForge assembly platform: opens and closes ignore-on-place scopes through the level's snapshot capture.
package dev.ryanhcode.sable.neoforge.platform;

import net.minecraft.world.level.Level;

public class SableAssemblyPlatformImpl {
    public void setIgnoreOnPlace(Level level, boolean ignore) {
        level.captureBlockSnapshots = ignore;
        if (!ignore) level.capturedBlockSnapshots.clear();
    }
}
