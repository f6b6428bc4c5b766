// Stand-in for Simulated's player typewriter extension: the typewriter a player is typing at.
package dev.simulated_team.simulated.mixin_interface;

import net.minecraft.core.BlockPos;
import org.jetbrains.annotations.Nullable;

public interface PlayerTypewriterExtension {
    @Nullable
    BlockPos simulated$getCurrentTypewriter();

    void simulated$setCurrentTypewriter(@Nullable BlockPos pos);
}
