/*
 * Gives the boxing glove's cog its own block entity type, with all of its behaviour inherited from
 * the shared weapon cog block entity.
 */
package io.github.priteto.createlanterns.weapon.glove;

import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.weapon.WeaponCogBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity of the boxing glove's cog.
 */
public class GloveCogBlockEntity extends WeaponCogBlockEntity {

    public GloveCogBlockEntity(BlockPos pos, BlockState blockState) {
        super(GLBlockEntities.GLOVE_COG.get(), pos, blockState);
    }
}
