// Stand-in for Minecraft's SpawnerBlock: a mob spawner block; no spawning here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SpawnerBlock extends Block {
    public SpawnerBlock(BlockBehaviour.Properties properties) { super(properties); }
}
