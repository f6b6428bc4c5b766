package io.github.priteto.createlanterns.ring;

/**
 * One power a ring's wheel can show.
 *
 * @param light        the name of the light it belongs to.
 * @param id           its id within that light.
 * @param slot         its position on its light's wheel, starting at 0.
 * @param ultimate     true for a light's ultimate power.
 * @param base         its default cost, cooldown and wind-up.
 * @param icon         the id of the item that represents it.
 */
public record Ability(String light, String id, int slot, boolean ultimate,
                      LightPowers.Power base, String icon) {

    public String key() {
        return light + "." + id;
    }

    /** Whether this is its light's first power. */
    public boolean first() {
        return slot == 0;
    }

    /** The first power is tracked under the light's name, the others under their own key. */
    public String readyKey() {
        // Red's plasma is tracked as "red", and red's eruption as "red.eruption".
        return first() ? light : key();
    }

    public String section() {
        return first() ? "power" : id;
    }

    public String nameKey() {
        // Red's plasma gives "power.createlanterns.red", and eruption gives
        // "power.createlanterns.red.eruption".
        return first() ? "power.createlanterns." + light : "power.createlanterns." + light + "." + id;
    }

    public String useKey() {
        return nameKey() + ".use";
    }
}
