// Stand-in for Simulated's block index: the spring block, made on first use (Simulated itself is not loaded).
package dev.simulated_team.simulated.index;

import com.google.common.base.Suppliers;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlock;
import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class SimBlocks {
    public static final Supplier<SpringBlock> SPRING = Suppliers.memoize(() -> new SpringBlock(BlockBehaviour.Properties.of()));

    private SimBlocks() {
    }
}
