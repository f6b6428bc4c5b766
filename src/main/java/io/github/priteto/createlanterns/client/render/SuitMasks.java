package io.github.priteto.createlanterns.client.render;

public final class SuitMasks {
    /** The helmet a wearer draws. */
    public enum Worn {NONE, SPLIT, FIRST, SECOND}

    private SuitMasks() {
    }

    /** Whether a design wears its own mask: its mask is drawn and masks are enabled. */
    public static boolean wearsMask(boolean drawn, boolean masks) {
        return drawn && masks;
    }

    /**
     * The helmet to draw: none without either piece, split unless whole, otherwise the piece
     * present, the first one preferred.
     */
    public static Worn worn(boolean first, boolean second, boolean whole) {
        // For example worn(true, true, false) gives SPLIT; worn(false, true, true) gives SECOND.
        if (!first && !second) {
            return Worn.NONE;
        }
        if (!whole) {
            return Worn.SPLIT;
        }
        return first ? Worn.FIRST : Worn.SECOND;
    }
}
