// Stand-in for Minecraft's HangingEntity: a block-attached entity facing a direction.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends BlockAttachedEntity {
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        super(type, level, pos);
    }

    @Override
    public Direction getDirection() { return direction; }

    protected void setDirection(Direction d) {
        // No horizontal check, yRotO update or bounding-box recalculation here, unlike Minecraft.
        direction = d;
        if (d.getAxis().isHorizontal()) setYRot(d.get2DDataValue() * 90);
    }
}
