/*
 * Ring events, each flagged for broadcast; every constant except ASK_AGAIN is broadcast. byOrdinal
 * decodes a numeric id, so inserting or reordering constants changes the ids of those after them.
 */
package io.github.priteto.createlanterns.ring;

/**
 * События ядра.
 */
public enum RingEventType {
    BIND(true),
    WEAR(true),
    REMOVE(true),
    REJECT(true),
    FIZZLE(true),
    DEPLETED(true),
    LOW_POWER(true),

    RELEASED(true),

    TAKE_FLIGHT(true),
    SUIT_UP(true),
    SUIT_DOWN(true),
    SUIT_HIT(true),
    UNWORTHY(true),
    BESTOWED(true),
    GRIP_HURLED(true),

    GRIP_SLIPPED(true),
    BARREL_ROLL_LEFT(true),
    BARREL_ROLL_RIGHT(true),

    POWER_CAST(true),

    CONSTRUCT_SUMMONED(true),
    CONSTRUCT_DISMISSED(true),

    POWER_GATHER(true),

    ASK_AGAIN(false);

    private static final RingEventType[] VALUES = values();
    public final boolean broadcast;

    RingEventType(boolean broadcast) {
        this.broadcast = broadcast;
    }

    /** Неизвестный номер даёт {@link #WEAR}. */
    public static RingEventType byOrdinal(int ordinal) {
        // An out-of-range id, for example -1 or 23, decodes as WEAR instead of throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : WEAR;
    }
}
