// Stand-in for Sable's block entity actor hook: called each physics step for block entities in a sub-level.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlockEntitySubLevelActor {
    default void sable$tick(ServerSubLevel subLevel) {
    }

    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }
}
