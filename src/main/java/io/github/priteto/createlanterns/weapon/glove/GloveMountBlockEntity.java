/*
 * Gives the boxing glove's mount its own block entity type, with all of its behaviour inherited
 * from the shared weapon mount block entity.
 */
package io.github.priteto.createlanterns.weapon.glove;

import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.weapon.WeaponMountBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity of the boxing glove's mount.
 */
public class GloveMountBlockEntity extends WeaponMountBlockEntity {

    public GloveMountBlockEntity(BlockPos pos, BlockState blockState) {
        super(GLBlockEntities.GLOVE_MOUNT.get(), pos, blockState);
    }
}
