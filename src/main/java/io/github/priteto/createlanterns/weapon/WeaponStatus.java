package io.github.priteto.createlanterns.weapon;

import java.util.Locale;

/**
 * How an assembled weapon stands.
 *
 * <p>Every value but {@link #RUNNING} and {@link #NO_SIGNAL} refuses to fire.
 */
public enum WeaponStatus {
    /**
     * byIndex reads ordinals, so reordering or inserting values changes what a stored index means.
     */
    NOT_FORMED, OVERSTRESSED, NO_ROTATION, TOO_SLOW, NO_SIGNAL, EMPTY, RUNNING;

    /**
     * Derives the state from one reading of a weapon's marks; the first failing check wins.
     *
     * @param formed       the weapon is whole
     * @param trapped      the weapon is overstressed
     * @param speed        the driving speed
     * @param minimumSpeed the least speed the weapon runs at
     * @param signal       a redstone signal is present
     * @param paid         the shot is paid for
     */
    public static WeaponStatus of(boolean formed, boolean trapped, float speed, float minimumSpeed,
                                  boolean signal, boolean paid) {
        if (!formed) {
            return NOT_FORMED;
        }
        if (trapped) {
            return OVERSTRESSED;
        }
        // A speed of zero or below is always NO_ROTATION, even when minimumSpeed is zero or below.
        // TOO_SLOW therefore only applies to positive speeds.
        if (speed <= 0) {
            return NO_ROTATION;
        }
        if (speed < minimumSpeed) {
            return TOO_SLOW;
        }
        if (!signal) {
            return NO_SIGNAL;
        }
        if (!paid) {
            return EMPTY;
        }
        return RUNNING;
    }

    /** Whether the weapon refuses to run in this state. */
    public boolean refuses() {
        // NO_SIGNAL is ready but idle, so it does not refuse.
        return this != RUNNING && this != NO_SIGNAL;
    }

    /** The lower-case name, used as a message key. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Undoes {@link #ordinal}. Anything out of range reads as {@link #NOT_FORMED}. */
    public static WeaponStatus byIndex(int index) {
        WeaponStatus[] all = values();
        // Negative or too-large indexes fall back to NOT_FORMED and never throw.
        return index >= 0 && index < all.length ? all[index] : NOT_FORMED;
    }
}
