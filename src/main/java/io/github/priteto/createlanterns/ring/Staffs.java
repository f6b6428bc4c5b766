package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The Indigo Staff: a worn ring of a light that is a staff halves that light's
 * cooldowns.
 */
public final class Staffs {
    private Staffs() {}

    /** Whether the stack is an Indigo Staff. */
    public static boolean isStaff(ItemStack stack) {
        return stack.is(GLItems.INDIGO_STAFF.get());
    }

    /**
     * Whether the worn ring of the given light is a staff. The first ring is checked
     * when it has that light, otherwise the second, if two are worn.
     */
    public static boolean carries(RingState state, String light) {
        // When the first ring has this light, only it decides. A second ring of the same light is
        // not checked.
        if (RingItem.spectrum(state.ring()).name().equals(light)) {
            return isStaff(state.ring());
        }
        // other() is only read when two rings are worn.
        return state.wearsTwo()
                && RingItem.spectrum(state.other()).name().equals(light)
                && isStaff(state.other());
    }

    /** Whether the main hand is empty. */
    public static boolean handFree(Player player) {
        return player.getMainHandItem().isEmpty();
    }

    /** A cooldown for the given light: halved while a staff of that light is carried. */
    public static int cooldown(RingState state, String light, int cooldown) {
        // Integer halving rounds down: 7 becomes 3 and 1 becomes 0.
        return carries(state, light) ? cooldown / 2 : cooldown;
    }
}
