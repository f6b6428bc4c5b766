// Stand-in for Minecraft's TrialSpawner: the trial spawner's logic holder; no spawning here.
package net.minecraft.world.level.block.entity.trialspawner;

public class TrialSpawner {
}
