package io.github.priteto.createlanterns.client.render;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Which armour and skin layers to show, decided per body part from how much
 * of each part the suit covers.
 */
public final class SuitCover {

    /** Coverage at or below this counts as none. */
    static final float NONE = 0.002f;

    /** Coverage at or above this counts as whole. */
    static final float WHOLE = 0.998f;

    private SuitCover() {}

    /**
     * Whether the armour in a slot is shown: not when the suit covers any of
     * the parts that slot's armour is drawn on.
     */
    public static boolean armourShown(EquipmentSlot slot, float[] made) {
        return switch (slot) {
            case HEAD -> !there(made, SuitVisuals.Part.BODY);
            case CHEST -> !there(made, SuitVisuals.Part.BODY)
                    && !there(made, SuitVisuals.Part.RIGHT_ARM)
                    && !there(made, SuitVisuals.Part.LEFT_ARM);
            case LEGS -> !there(made, SuitVisuals.Part.BODY)
                    && !there(made, SuitVisuals.Part.RIGHT_LEG)
                    && !there(made, SuitVisuals.Part.LEFT_LEG);
            case FEET -> !there(made, SuitVisuals.Part.RIGHT_LEG)
                    && !there(made, SuitVisuals.Part.LEFT_LEG);
            // Armour in any other slot is always shown.
            default -> true;
        };
    }

    /**
     * Whether a part's skin layer is hidden: only for a tight suit that covers
     * the whole part.
     */
    public static boolean skinLayerHidden(SuitVisuals.Part part, float[] made, boolean tight) {
        // made is read by Part ordinal, so it needs an entry for every Part in enum order.
        // Coverage from 0.998 up counts as whole, so near-full rounding still hides the layer.
        return tight && made[part.ordinal()] >= WHOLE;
    }

    /**
     * Whether the hat layer is hidden: only for a tight, masked suit that
     * covers the whole head.
     */
    public static boolean hatHidden(float head, boolean masked, boolean tight) {
        return tight && masked && head >= WHOLE;
    }

    private static boolean there(float[] made, SuitVisuals.Part part) {
        // Strictly above NONE: coverage of exactly 0.002 counts as none.
        return made[part.ordinal()] > NONE;
    }
}
