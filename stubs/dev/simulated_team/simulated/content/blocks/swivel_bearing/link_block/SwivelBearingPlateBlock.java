// Stand-in for Simulated's swivel bearing plate block.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

import net.minecraft.world.level.block.Block;

public class SwivelBearingPlateBlock extends Block {
    public SwivelBearingPlateBlock(Properties properties) {
        super(properties);
    }
}
