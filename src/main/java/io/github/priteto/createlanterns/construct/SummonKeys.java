package io.github.priteto.createlanterns.construct;

import java.util.List;

/** Chooses which of the summon keys a slot is bound to. */
public final class SummonKeys {
    /**
     * Keys run from 1 to COUNT. slots[key - 1] is the slot holding a key, negative when free;
     * bound.get(key - 1) is what is bound to it, empty when nothing is. Both must hold at least
     * COUNT entries.
     */
    public static final int COUNT = 9;
    /** No key. */
    public static final int NONE = 0;
    /** No slot. */
    public static final int KEEP = -1;

    private SummonKeys() {
    }

    public record Choice(int key, boolean rebind, int takenFrom) {}

    /** Whether this number is one of the keys. */
    public static boolean valid(int key) {
        return key >= 1 && key <= COUNT;
    }

    /**
     * The key for a slot: the key bound to `pressed`, else the key already on the slot, else a free unbound key, else
     * any free key; NONE when every key is taken.
     */
    public static Choice choose(List<String> bound, int[] slots, String pressed, int slot) {
        // The key already bound to what was pressed, taken from the slot that held it.
        for (int key = 1; key <= COUNT; key++)
            if (!pressed.isEmpty() && pressed.equals(bound.get(key - 1)))
                return new Choice(key, false, slots[key - 1] == slot ? KEEP : slots[key - 1]);
        // The key this slot already has.
        for (int key = 1; key <= COUNT; key++)
            if (slots[key - 1] == slot)
                return new Choice(key, true, KEEP);
        // A free key with nothing bound.
        for (int key = 1; key <= COUNT; key++)
            if (slots[key - 1] < 0 && bound.get(key - 1).isEmpty())
                return new Choice(key, true, KEEP);
        // Any free key.
        for (int key = 1; key <= COUNT; key++)
            if (slots[key - 1] < 0)
                return new Choice(key, true, KEEP);
        // Reached only when every key already holds a slot.
        return new Choice(NONE, false, KEEP);
    }
}
