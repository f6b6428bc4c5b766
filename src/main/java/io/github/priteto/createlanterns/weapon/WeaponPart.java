package io.github.priteto.createlanterns.weapon;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that forms part of a weapon: which way it points.
 *
 * <p>Every part of a weapon lines up along one axis, given by its facing.
 */
public interface WeaponPart {

    /**
     * The way this part points, read from its block state.
     */
    Direction facing(BlockState state);
}
