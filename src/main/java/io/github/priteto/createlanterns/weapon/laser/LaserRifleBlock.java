package io.github.priteto.createlanterns.weapon.laser;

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
 * The laser rifle head: three cells long, set on the weapon mount and turned by the weapon cog.
 */
public class LaserRifleBlock extends WeaponHeadBlock {

    /** How many cells the head spans. */
    public static final int CELLS = 3;
    /** The cell the head is anchored by. */
    public static final int ANCHOR = 1;

    /** Which cell of the head a block is. */
    public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, CELLS - 1);

    public LaserRifleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int cells() {
        return CELLS;
    }

    @Override
    public int anchorCell() {
        // The anchor is the middle of the three cells.
        return ANCHOR;
    }

    @Override
    protected IntegerProperty cellProperty() {
        return CELL;
    }

    @Override
    protected BlockEntityType<? extends WeaponHeadBlockEntity> headType() {
        return GLBlockEntities.LASER_RIFLE.get();
    }

    @Override
    protected VoxelShape shape(int cell, Direction facing) {
        // The cell indexes the array directly, so it must stay within 0 to CELLS − 1, as the CELL
        // property allows.
        return (SHAPES.get(facing))[cell];
    }

    @Override
    public Block mountBlock() {
        return GLBlocks.WEAPON_MOUNT.get();
    }

    @Override
    public Block cogBlock() {
        return GLBlocks.WEAPON_COG.get();
    }

    public static final int LIGHT = 12;
    private static final Map<Direction, VoxelShape[]> SHAPES = shapes();

    /** Per facing, each cell's shape: the two front cells are the plain barrel, the aft one a shorter barrel with a full back plate. */
    private static Map<Direction, VoxelShape[]> shapes() {
        Map<Direction, VoxelShape[]> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.values()) {
            // Coordinates are in sixteenths of a block. The barrel sits one sixteenth in from each
            // side and from the top, and runs the full depth.
            VoxelShape barrel = WeaponShapes.turned(facing, 1, 0, 0, 15, 15, 16);
            // The aft cell's barrel is cut to 13, and a full-face plate fills the last three
            // sixteenths.
            VoxelShape back = Shapes.or(
                    WeaponShapes.turned(facing, 1, 0, 0, 15, 15, 13),
                    WeaponShapes.turned(facing, 0, 0, 13, 16, 16, 16));
            // The array index is the cell, and cells 0 and 1 share the same barrel shape.
            shapes.put(facing, new VoxelShape[]{barrel, barrel, back});
        }
        return shapes;
    }
}
