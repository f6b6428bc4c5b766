package io.github.priteto.createlanterns.construct;

import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import net.minecraft.world.item.ItemStack;

/// Marks copycats made of hard light. Such a copycat holds no consumed item.
public final class HardLightCopycats {
    public static final String MARK = "createlanterns:HardLight";

    private HardLightCopycats() {}

    /// Marks the copycat as hard light and drops its consumed item.
    public static void empty(CopycatBlockEntity copycat) {
        // Only copycats implementing Marked take the mark, but every copycat loses its consumed
        // item.
        if (copycat instanceof Marked) ((Marked) copycat).createlanterns$markHardLight();
        copycat.setConsumedItem(ItemStack.EMPTY);
    }

    /// Whether the copycat is marked as hard light.
    public static boolean marked(CopycatBlockEntity copycat) {
        // False for any copycat that does not implement Marked.
        return copycat instanceof Marked && ((Marked) copycat).createlanterns$hardLight();
    }

    /// Implemented on copycat block entities to carry the mark.
    public interface Marked {
        void createlanterns$markHardLight();

        boolean createlanterns$hardLight();
    }
}
