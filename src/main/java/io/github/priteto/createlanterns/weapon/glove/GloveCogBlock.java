/*
 * Declares the cog block that drives a boxing glove, reusing the shared weapon cog behaviour and
 * differing only in the block entity type it supplies.
 */
package io.github.priteto.createlanterns.weapon.glove;

import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.weapon.WeaponCogBlock;
import io.github.priteto.createlanterns.weapon.WeaponCogBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The cog that drives a boxing glove.
 */
public class GloveCogBlock extends WeaponCogBlock {

    public GloveCogBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Ties this block to the glove's own cog block entity type from the registry.
     */
    @Override
    public BlockEntityType<? extends WeaponCogBlockEntity> getBlockEntityType() {
        return GLBlockEntities.GLOVE_COG.get();
    }
}
