package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.registry.GLBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the Burning Wreckage block; drives its client-side animation.
 */
public class BurningWreckageBlockEntity extends BlockEntity {

    /**
     * The client animation, ticked with the entity's age. Does nothing until replaced.
     */
    public static Fx CLIENT_TICK = (level, pos, state, age) -> {};

    private long age;

    public BurningWreckageBlockEntity(BlockPos pos, BlockState state) {
        super(GLBlockEntities.BURNING_WRECKAGE.get(), pos, state);
    }

    static void clientTick(Level level, BlockPos pos, BlockState state, BurningWreckageBlockEntity be) {
        // The age is passed before it is incremented, so the first tick sees 0, the next 1, and so
        // on.
        CLIENT_TICK.tick(level, pos, state, be.age++);
    }

    public interface Fx {
        void tick(Level level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state, long age);
    }
}
