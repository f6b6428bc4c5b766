package io.github.priteto.createlanterns.feedback;

import java.util.Locale;

/**
 * How bad a bug is: the colour tells the reports apart at a glance.
 */
public enum Severity {
    /** A thing that still works, but not as well as it could. */
    LOW("Low", 0x55FF55),
    /** A thing that does not quite work. */
    MEDIUM("Medium", 0xFFFF55),
    /** A thing that does not work at all. */
    HIGH("High", 0xFFAA00),
    /** The game crashed. */
    CRASH("Crash", 0xFF5555);

    private final String title;
    private final int colour;

    /**
     * colour is a 24-bit 0xRRGGBB number, used as the embed colour.
     */
    Severity(String title, int colour) {
        this.title = title;
        this.colour = colour;
    }

    /** The name printed on the embed. */
    public String title() {
        return title;
    }

    /** The embed colour, as a 0xRRGGBB number. */
    public int colour() {
        return colour;
    }

    /** The translation key of this severity. */
    public String translationKey() {
        // The key comes from the constant's name, so CRASH gives
        // createlanterns.feedback.severity.crash. Renaming a constant changes its key.
        return "createlanterns.feedback.severity." + name().toLowerCase(Locale.ROOT);
    }
}
