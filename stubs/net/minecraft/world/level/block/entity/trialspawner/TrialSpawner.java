// Stand-in for Minecraft's TrialSpawner: the trial spawner's logic holder; no spawning here.
package net.minecraft.world.level.block.entity.trialspawner;

public class TrialSpawner {

    /** The spawner's server tick; nothing is spawned in this stand-in. */
    public void tickServer(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, boolean ominous) {
    }
}
