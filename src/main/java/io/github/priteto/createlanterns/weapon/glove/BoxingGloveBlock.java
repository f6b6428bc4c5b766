/*
 * Defines the boxing glove's head as a four-cell weapon head anchored at cell 2, handing the
 * shared head logic its cell count, cell property, block entity type, matching mount and cog
 * blocks, and per-cell shapes. Taking ANCHOR as the layout's back cell, WeaponParts.cell puts cell
 * 0 two steps ahead of the anchor along the facing and cell 3 one step behind it. Shapes are built
 * once per facing when the class loads, then looked up by facing and cell index.
 */
package io.github.priteto.createlanterns.weapon.glove;

import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlockEntity;
import io.github.priteto.createlanterns.weapon.WeaponShapes;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The boxing glove's head: four cells, anchored at cell 2.
 */
public class BoxingGloveBlock extends WeaponHeadBlock {

    public static final int CELLS = 4;
    public static final int ANCHOR = 2;
    /**
     * The property's range is derived from CELLS, so every cell value it allows, 0 to 3, indexes
     * the four-entry shape arrays.
     */
    public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, CELLS - 1);

    /**
     * Holds an entry for every direction, because shapes() loops over Direction.values().
     */
    private static final Map<Direction, VoxelShape[]> SHAPES = shapes();

    public BoxingGloveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int cells() {
        return CELLS;
    }

    @Override
    public int anchorCell() {
        return ANCHOR;
    }

    @Override
    protected IntegerProperty cellProperty() {
        return CELL;
    }

    @Override
    protected BlockEntityType<? extends WeaponHeadBlockEntity> headType() {
        return GLBlockEntities.BOXING_GLOVE.get();
    }

    @Override
    protected VoxelShape shape(int cell, Direction facing) {
        // The cell must be between 0 and 3, since each array has exactly four entries and any
        // other index throws.
        return SHAPES.get(facing)[cell];
    }

    @Override
    public Block mountBlock() {
        return GLBlocks.GLOVE_MOUNT.get();
    }

    @Override
    public Block cogBlock() {
        return GLBlocks.GLOVE_COG.get();
    }

    /** Cell 0 is empty, cells 1 and 2 are the glove, cell 3 is the back plate with its shaft. */
    private static Map<Direction, VoxelShape[]> shapes() {
        Map<Direction, VoxelShape[]> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.values()) {
            // Cells 1 and 2 share this one shape object.
            VoxelShape glove = WeaponShapes.turned(facing, 0, 2, 0, 15, 15, 16);
            // The back plate is the union of two boxes, both turned to the same facing.
            VoxelShape back = Shapes.or(
                    WeaponShapes.turned(facing, 0, 0, 9, 16, 16, 16),
                    WeaponShapes.turned(facing, 3, 3, 0, 13, 13, 9)
            );
            // Cell 0 gets an empty shape, so that cell has no outline or collision of its own.
            shapes.put(facing, new VoxelShape[]{Shapes.empty(), glove, glove, back});
        }
        return shapes;
    }
}
