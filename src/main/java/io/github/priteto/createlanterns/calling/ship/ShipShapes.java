package io.github.priteto.createlanterns.calling.ship;

import io.github.priteto.createlanterns.registry.GLShipBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The partial-block shapes a hull cell can take (full block, slab, vertical slab, stairs) and the choice
 * of which one best fits a cell whose filled octants are given as a bit mask.
 *
 * <p>The distinct shapes are found once from all states of the gunmetal plating blocks, skipping
 * waterlogged states and double slabs, and keeping one state per distinct octant mask.
 */
public final class ShipShapes {

    private record Entry(int mask, BlockState shape) {}

    /**
     * Built on first use and then shared. Two threads may each build the list from the same block
     * states; whichever write lands last is kept, and both lists hold the same entries.
     */
    private static volatile @Nullable List<Entry> catalogue;

    private ShipShapes() {}

    /** The full block shape. */
    public static BlockState whole() {
        return GLShipBlocks.plating(GLShipBlocks.Hull.GUNMETAL).full().get().defaultBlockState();
    }

    /** Whether a shape is the full block. */
    public static boolean isWhole(BlockState shape) {
        return shape.is(GLShipBlocks.plating(GLShipBlocks.Hull.GUNMETAL).full().get());
    }

    /**
     * States are listed full block first, then slabs, vertical slabs and stairs, and only the
     * first state for each mask is kept. So the full block always holds mask 0xFF and the
     * catalogue is never empty.
     */
    private static List<Entry> catalogue() {
        List<Entry> known = catalogue;
        if (known != null) return known;
        GLShipBlocks.Plating gunmetal = GLShipBlocks.plating(GLShipBlocks.Hull.GUNMETAL);
        List<BlockState> states = new ArrayList<>();
        states.add(gunmetal.full().get().defaultBlockState());
        for (BlockState s : gunmetal.slab().get().getStateDefinition().getPossibleStates()) states.add(s);
        for (BlockState s : gunmetal.vertical().get().getStateDefinition().getPossibleStates()) states.add(s);
        for (BlockState s : gunmetal.stairs().get().getStateDefinition().getPossibleStates()) states.add(s);
        List<Entry> entries = new ArrayList<>();
        Set<Integer> masks = new HashSet<>();
        for (BlockState s : states) {
            // Skipping wet states means the state kept for each mask is always dry, whatever order
            // the possible states come in.
            if (s.hasProperty(BlockStateProperties.WATERLOGGED) && s.getValue(BlockStateProperties.WATERLOGGED))
                continue;
            // A double slab fills the whole cell, the same as the full block.
            if (s.hasProperty(SlabBlock.TYPE) && s.getValue(SlabBlock.TYPE) == SlabType.DOUBLE) continue;
            int m = fills(s);
            if (masks.add(m)) entries.add(new Entry(m, s));
        }
        // The list is made unmodifiable before it is shared, so callers can't change it.
        catalogue = entries = List.copyOf(entries);
        return entries;
    }

    /** The octants a state's shape fills inside its block cell, as a bit mask. */
    static int fills(BlockState shape) {
        // The shape is taken at the origin with no neighbours, so its boxes lie in the unit cell.
        List<AABB> boxes = shape.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
        int mask = 0;
        // Bit 0 of the octant index picks x, bit 1 picks y and bit 2 picks z, and each octant is
        // tested at its centre. For example, a bottom slab covers y 0 to 0.5, so it fills octants
        // 0, 1, 4 and 5, giving mask 0x33.
        for (int i = 0; i < 8; i++) {
            double x = (i & 0b001) == 0 ? 0.25 : 0.75;
            double y = (i & 0b010) == 0 ? 0.25 : 0.75;
            double z = (i & 0b100) == 0 ? 0.25 : 0.75;
            for (AABB box : boxes)
                if (box.contains(x, y, z)) {
                    mask |= 1 << i;
                    break;
                }
        }
        return mask;
    }

    /**
     * The catalogued shape differing from a target octant mask in the fewest octants; ties prefer fewer
     * removed octants when {@code canOvershoot}, fewer added ones otherwise. If no shape is within one
     * octant, the full block is returned when {@code canOvershoot}, and null otherwise. Without
     * {@code canOvershoot}, targets with fewer than four octants also give null.
     */
    public static @Nullable BlockState best(int target, boolean canOvershoot) {
        // A full target gives the full block even without canOvershoot.
        if (target == 0xFF) return whole();
        Entry chosen = null;
        int score = Integer.MAX_VALUE;
        int chosenMiss = 0;
        for (Entry e : catalogue()) {
            int add = Integer.bitCount(e.mask & ~target);
            int keep = Integer.bitCount(target & ~e.mask);
            // The mismatch count is weighted by 16 and the tie-break is at most 8, so the
            // tie-break never outweighs one octant. With canOvershoot, one extra octant scores 16
            // and one missing octant scores 17.
            int s = (add + keep) * 16 + (canOvershoot ? keep : add);
            // The comparison is strict, so on equal scores the earlier catalogue entry is kept.
            if (s < score) {
                score = s;
                chosen = e;
                chosenMiss = add + keep;
            }
        }
        // chosen is never null here, because the full block is always in the catalogue.
        if (canOvershoot) return chosenMiss <= 1 ? chosen.shape() : whole();
        return Integer.bitCount(target) >= 4 && chosenMiss <= 1 ? chosen.shape() : null;
    }

    /** The same shape as {@code shape} in a different hull material, rotation included. */
    public static BlockState in(GLShipBlocks.Plating material, BlockState shape) {
        GLShipBlocks.Plating gunmetal = GLShipBlocks.plating(GLShipBlocks.Hull.GUNMETAL);
        BlockState next;
        if (shape.is(gunmetal.slab().get())) next = material.slab().get().defaultBlockState();
        else if (shape.is(gunmetal.stairs().get())) next = material.stairs().get().defaultBlockState();
        else if (shape.is(gunmetal.vertical().get())) next = material.vertical().get().defaultBlockState();
        else return material.full().get().defaultBlockState();
        // Each property the new block also has is copied across; properties it lacks are dropped.
        for (Property<?> property : shape.getProperties()) next = copy(shape, next, property);
        return next;
    }

    /**
     * This is generic so that the value read and the value set share one type T.
     */
    private static <T extends Comparable<T>> BlockState copy(
            BlockState from, BlockState to, Property<T> property) {
        if (to.hasProperty(property)) to = to.setValue(property, from.getValue(property));
        return to;
    }
}
