package io.github.priteto.createlanterns.weapon.glove;

import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.weapon.WeaponMountBlock;
import io.github.priteto.createlanterns.weapon.WeaponMountBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The mount at the boxing glove's back end.
 */
public class GloveMountBlock extends WeaponMountBlock {

    public GloveMountBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Ties this block to the glove's own mount block entity type from the registry.
     */
    @Override
    public BlockEntityType<? extends WeaponMountBlockEntity> getBlockEntityType() {
        return GLBlockEntities.GLOVE_MOUNT.get();
    }
}
