package io.github.priteto.createlanterns.weapon.laser;

import java.util.UUID;

/**
 * Beam short ids, spread by a hash of the player rather than packed from zero.
 */
public final class BeamIds
{
    /** The value the low twelve bits of every shoulder id hold. */
    public static final long BELOW_THE_WORLD = 2048L;

    /** The low twelve bits. */
    private static final long HEIGHT = 0xFFFL;

    /** The bit that tells a bearer's two shoulders apart. */
    private static final long SIDE = 4096L;

    /** The whole shoulder-id slice one player owns. */
    private static final long LOW = HEIGHT | 0x1000L;

    private BeamIds() {}

    /** A player's bearer id: a hash of the UUID with its low slice set to the shoulder marker. */
    public static long bearer(UUID player)
    {
        // Clearing LOW wipes the twelve marker bits and the side bit. Every bearer id therefore
        // has side 0 and low bits equal to BELOW_THE_WORLD.
        return (BeamMeeting.mix(player.getMostSignificantBits() ^ BeamMeeting.mix(player.getLeastSignificantBits())) & ~LOW) | BELOW_THE_WORLD;
    }

    /** The id of one of a bearer's shoulders. */
    public static long shoulder(UUID player, int side)
    {
        // Any side other than 0 sets the side bit.
        return bearer(player) | (side == 0 ? 0L : SIDE);
    }

    /** Whether this id leaves from a shoulder. */
    public static boolean shoulder(long id)
    {
        // Only the low twelve bits are tested, so either side passes.
        return (id & HEIGHT) == BELOW_THE_WORLD;
    }

    /** Which shoulder this id leaves from. */
    public static int side(long id)
    {
        return (int) (id >>> 12 & 1L);
    }

    /** The bearer behind one of its shoulders. */
    public static long bearerOf(long id)
    {
        // Clearing the side bit gives the side-0 id, which is the bearer id.
        return id & ~SIDE;
    }
}
