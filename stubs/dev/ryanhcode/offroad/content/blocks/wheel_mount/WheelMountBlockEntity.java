// Stand-in for Off-Road's wheel mount block entity: a one-slot inventory holding its tire.
package dev.ryanhcode.offroad.content.blocks.wheel_mount;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Clearable;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WheelMountBlockEntity extends BlockEntity implements Clearable {
    private final SimpleContainer inventory = new SimpleContainer(1);

    public WheelMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    @Override
    public void clearContent() {
        inventory.clearContent();
    }

    /** Tells the clients watching this block about its state. */
    public void sendData() {
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }
}
