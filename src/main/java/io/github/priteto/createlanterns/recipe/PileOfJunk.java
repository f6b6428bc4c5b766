package io.github.priteto.createlanterns.recipe;

/**
 * A pile of junk.
 */
public final class PileOfJunk {

    /** The colour of the junk. */
    public static final int COLOUR = 0x8A7A66;

    /**
     * Holds only a constant and is never instantiated.
     */
    private PileOfJunk() {
    }
}
