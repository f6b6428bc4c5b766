package io.github.priteto.createlanterns.client.render;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The decisions behind drawing with a shader pack, kept free of GL state.
 */
public final class PackPasses {
    /** The least alpha a glow is drawn with. */
    public static final float LEAST_GLOW_ALPHA = 0.5F;

    private PackPasses() {}

    public static boolean keeps(boolean shaderPackInUse, boolean renderingShadows, boolean drawingPart, boolean inHand, boolean inWorldPass) {
        // This is the same rule as PackLight.keeps, taken as plain flags. Nothing is kept in the
        // shadow pass or while a part is drawn.
        return shaderPackInUse && !renderingShadows && !drawingPart && (inHand || inWorldPass);
    }

    /** Whether anything is drawn: everything except a shader pack's shadow pass. */
    public static boolean makes(boolean pack, boolean shadows) {
        // This is false only when a pack is in use and its shadow pass is running.
        return !pack || !shadows;
    }

    public static boolean glows(boolean shadows) {
        return !shadows;
    }

    public static boolean shouldMarkAgain(boolean lit, boolean plate, boolean keeps) {
        return lit && !plate && keeps;
    }

    public static boolean folds(boolean pip, boolean renderingShadows) {
        return pip || renderingShadows;
    }

    public static boolean tintsItems(boolean pack, boolean itemPart, boolean renderingShadows) {
        return pack && (itemPart || renderingShadows);
    }

    /** Whether the hand is skipped in this pass: only while hard light is held, and only when the pass kind matches {@code seeThrough}. */
    public static boolean skipsHand(boolean hardLightHeld, boolean solidPass, boolean seeThrough) {
        // With seeThrough true the hand is skipped in the solid pass; with it false, in the other
        // pass.
        return hardLightHeld && solidPass == seeThrough;
    }

    /** Moves every entry whose key is not in {@code always} out of {@code kept} and into {@code spare}. */
    public static <K, V> void giveBack(Map<K, V> kept, Collection<K> always, List<V> spare) {
        // Removing through the iterator lets entries leave the map while it is walked. The
        // remaining entries keep their order.
        for (Iterator<Map.Entry<K, V>> side = kept.entrySet().iterator(); side.hasNext(); ) {
            var entry = side.next();
            if (always.contains(entry.getKey())) continue;
            spare.add(entry.getValue());
            side.remove();
        }
    }

    /**
     * The alpha a glow is drawn at, from 0 to 255: at least {@link #LEAST_GLOW_ALPHA}, scaled by {@code factor}.
     */
    public static int glowAlpha(float ownLeastGlow, float factor) {
        float least = Math.max(LEAST_GLOW_ALPHA, ownLeastGlow);
        // For example, ownLeastGlow 0.2 and factor 0.8 give 0.5 × 0.8 = 0.4, which is 102. A
        // factor of 3 clamps to 1, which is 255.
        return Math.round(Math.clamp(least * factor, 0F, 1F) * 255F);
    }
}
