package io.github.priteto.createlanterns.weapon;

/**
 * Arithmetic for a weapon's stored work: units held back plus items that can be eaten for more.
 */
public final class WeaponStore {

    private WeaponStore() {
    }

    /** What a pull looked like: the units carried on, how many items were eaten, and whether it paid. */
    public record Drawn(float units, int eaten, boolean paid) {
    }

    /**
     * Draws {@code amount} of work, eating items as needed.
     *
     * @param units  work held back so far
     * @param items  items available
     * @param worth  work from one item
     * @param amount work to draw
     */
    public static Drawn draw(float units, int items, float worth, float amount) {
        // Non-finite or negative held work counts as none.
        float held = Float.isFinite(units) ? Math.max(0, units) : 0;

        if (amount <= 0) {
            return new Drawn(held, 0, true); // nothing to pay
        }

        int eaten = 0;
        // The loop stops once the amount is covered, the items run out, or worth is not positive.
        // For example, held 0.5, worth 2 and amount 3 eats two items and carries 1.5.
        while (held < amount && eaten < items && worth > 0) {
            held += worth;
            eaten++;
        }

        // On failure the eaten count and the raised held value are still returned, and paid is
        // false.
        if (held < amount) {
            return new Drawn(held, eaten, false);
        }
        return new Drawn(held - amount, eaten, true);
    }

    /**
     * All work available: held units plus what the items are worth.
     */
    public static float total(float units, int items, float worth) {
        // Negative units, items or worth count as zero.
        return Math.max(0, units) + Math.max(0, items) * Math.max(0, worth);
    }

    /**
     * Whether the available work covers {@code amount}.
     */
    public static boolean holds(float units, int items, float worth, float amount) {
        return amount <= 0 || total(units, items, worth) >= amount;
    }

    /**
     * Whether a run may begin: either the whole amount is there, or the store is full of items
     * and at least the first step is covered.
     *
     * @param whole the full amount
     * @param step  the first step's amount
     */
    public static boolean starts(float units, int items, int perUnit, float worth,
                                 float whole, float step) {
        // The second branch needs a full store (items >= perUnit) that covers the first step. The
        // items > 0 check keeps an empty store from passing when perUnit is zero or below.
        return holds(units, items, worth, whole)
                || items > 0 && items >= perUnit && worth > 0 && holds(units, items, worth, step);
    }

    /**
     * The comparator level for the item count: at least 1 when anything is present, 0 otherwise.
     *
     * @param perUnit the item capacity
     */
    public static int signal(int items, int perUnit) {
        if (items <= 0 || perUnit <= 0) {
            return 0;
        }
        // With 32 of 64 items the level is 1 + floor(7) = 8. A full store gives 15, and a single
        // item gives at least 1.
        return Math.clamp(1 + (int) Math.floor(14.0 * items / perUnit), 1, 15);
    }
}
