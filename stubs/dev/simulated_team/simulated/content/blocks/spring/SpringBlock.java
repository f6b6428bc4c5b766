// Stand-in for Simulated's spring block.
package dev.simulated_team.simulated.content.blocks.spring;

import net.minecraft.world.level.block.Block;

public class SpringBlock extends Block {
    public SpringBlock(Properties properties) {
        super(properties);
    }
}
