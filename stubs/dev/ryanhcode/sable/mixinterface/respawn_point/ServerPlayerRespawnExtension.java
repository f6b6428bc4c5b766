// Stand-in for Sable's player respawn extension: the tracking point a player respawns at.
package dev.ryanhcode.sable.mixinterface.respawn_point;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface ServerPlayerRespawnExtension {
    @Nullable
    UUID sable$getRespawnPoint();

    void sable$setRespawnPoint(@Nullable UUID point);
}
