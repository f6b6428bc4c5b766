package io.github.priteto.createlanterns.battery;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Appearance variants for the battery lanterns: {@code look} (1..3) selects one of three
 * models in the blockstates.
 *
 * <p>The look lives on the block-state and is carried in the item's block-state component.
 * {@code look} 0 (absent from the component) shows look 1; see {@link #shown}.
 */
public final class LanternLook {

    /**
     * Zero is outside this range, so given() can use 0 to mean "no look carried" without clashing
     * with a real look.
     */
    public static final IntegerProperty LOOK = IntegerProperty.create("look", 1, 3);
    public static final int FIRST = 1;
    /**
     * Must match the number of values in LOOK, or choose() would draw looks the property rejects.
     */
    private static final int LOOKS = 3;

    private LanternLook() {}

    public static boolean has(BlockState state) {
        return state.hasProperty(LOOK);
    }

    /** The look {@code state} shows; {@link #FIRST} when the lantern has no variants. */
    public static int of(BlockState state) {
        return state.hasProperty(LOOK) ? state.getValue(LOOK) : FIRST;
    }

    /**
     * The look carried on {@code stack}, or 0 when it carries none. 0 means "not chosen yet":
     * a random look is drawn when that lantern is placed.
     */
    public static int given(ItemStack stack) {
        BlockItemStateProperties state = stack.get(DataComponents.BLOCK_STATE);
        // There is no component on a stack that was never stamped or carried, and the component
        // may also lack this property; both cases give 0.
        Integer look = state == null ? null : state.get(LOOK);
        return look == null ? 0 : look;
    }

    /** The look shown for {@code stack} right now (see {@link #given}; 0 shows as 1). */
    public static int shown(ItemStack stack) {
        int look = given(stack);
        return look == 0 ? FIRST : look;
    }

    public static int choose(RandomSource random) {
        // nextInt(3) yields 0..2, so the result is 1..3, for example 0 gives 1 and 2 gives 3.
        return FIRST + random.nextInt(LOOKS);
    }

    /**
     * Draw a random look for {@code state}; states without the property are returned unchanged.
     */
    public static BlockState chosen(BlockState state, RandomSource random) {
        return state.hasProperty(LOOK) ? state.setValue(LOOK, choose(random)) : state;
    }

    /**
     * Copy the look of {@code state} onto {@code stack}'s block-state component, if the state
     * has one.
     */
    public static ItemStack carry(BlockState state, ItemStack stack) {
        if (state.hasProperty(LOOK)) {
            // Starts from EMPTY when the stack has no component, and keeps any other properties
            // already stored beside the look.
            stack.update(
                    DataComponents.BLOCK_STATE,
                    BlockItemStateProperties.EMPTY,
                    kept -> kept.with(LOOK, state));
        }
        return stack;
    }

    /** Whether the block this stack places has looks at all. */
    public static boolean hasLookVariants(ItemStack stack) {
        return stack.getItem() instanceof BlockItem item
                && item.getBlock().defaultBlockState().hasProperty(LOOK);
    }

    /**
     * Stamp a freshly rolled look onto a stack that has variants but carries no look yet.
     * Returns whether the stack was changed.
     */
    public static boolean stamp(ItemStack stack, RandomSource random) {
        // A stack that already carries a look is never rolled again, so repeated calls leave it as
        // it is.
        if (!hasLookVariants(stack) || given(stack) != 0) {
            return false;
        }
        int look = choose(random);
        stack.update(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY, kept -> kept.with(LOOK, look));
        return true;
    }
}
