package io.github.priteto.createlanterns.client.anim;

import net.minecraft.util.Mth;

/**
 * Offsets of the neck and both shoulders from the hip for a bent and turned
 * torso. {@link #place} computes the offsets for one bend/turn;
 * {@link #moved} gives the difference between two of them.
 */
final class Spine {

    /** Hip-to-neck length. */
    static final float TORSO = 12f;
    /** How far each shoulder sits below the neck. */
    static final float SHOULDER_DROP = 2f;
    /** How far each shoulder sits to the side of the neck. */
    static final float SHOULDER_OUT = 5f;

    // Start indices of each x/y/z triple in the output array.
    static final int NECK = 0, RIGHT_SHOULDER = 3, LEFT_SHOULDER = 6;
    /**
     * Any array passed to place needs at least this many elements.
     */
    static final int SIZE = 9;

    private Spine() {}

    /**
     * Writes the neck, right shoulder and left shoulder offsets for the given
     * bend and turn into {@code out}.
     */
    static void place(float bend, float turn, float[] out) {
        float sb = Mth.sin(bend), cb = Mth.cos(bend);
        float st = Mth.sin(turn), ct = Mth.cos(turn);
        // Neck: the torso tilted by the bend in the direction of the turn.
        float nx = -TORSO * sb * st, ny = TORSO - TORSO * cb, nz = -TORSO * sb * ct;
        out[0] = nx; out[1] = ny; out[2] = nz;
        // Shoulders: dropped along the torso axis.
        float dx = SHOULDER_DROP * sb * st, dy = SHOULDER_DROP * cb, dz = SHOULDER_DROP * sb * ct;
        // And offset sideways, perpendicular to the turn.
        float lx = SHOULDER_OUT * ct, lz = SHOULDER_OUT * st;
        // With bend 0 and turn 0, the right shoulder is at (-5, 2, 0) and the left at (5, 2, 0).
        out[3] = nx - lx + dx; out[4] = ny + dy; out[5] = nz + lz + dz;
        out[6] = nx + lx + dx; out[7] = ny + dy; out[8] = nz - lz + dz;
    }

    /**
     * The offsets for {@code bend}/{@code turn} minus those for
     * {@code ownBend}/{@code ownTurn}. {@code scratch} is overwritten.
     */
    static void moved(float ownBend, float ownTurn, float bend, float turn,
                      float[] out, float[] scratch) {
        // out and scratch must be different arrays. If they are the same array, every offset comes
        // out zero.
        place(ownBend, ownTurn, scratch);
        place(bend, turn, out);
        for (int i = 0; i < SIZE; i++) out[i] -= scratch[i];
    }
}
