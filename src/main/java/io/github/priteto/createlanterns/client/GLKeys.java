package io.github.priteto.createlanterns.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.priteto.createlanterns.CreateLanterns;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The mod's key mappings.
 *
 * <p>
 * The summon keys are not registered with the controls screen; their chords
 * are kept in a properties file of their own under the config directory.
 */
public final class GLKeys {

    private GLKeys() { }

    public static final String CATEGORY = "key.categories.createlanterns";

    public static final KeyMapping CONSTRUCT_WHEEL = new KeyMapping("key.createlanterns.construct_wheel",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_R, CATEGORY);
    public static final KeyMapping SUIT = new KeyMapping("key.createlanterns.suit",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_H, CATEGORY);
    public static final KeyMapping GRIP = new KeyMapping("key.createlanterns.grip",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_V, CATEGORY);
    public static final KeyMapping TURN = new KeyMapping("key.createlanterns.grip_turn",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_TAB, CATEGORY);
    public static final KeyMapping ROLL_LEFT = new KeyMapping("key.createlanterns.roll_left",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_Z, CATEGORY);
    public static final KeyMapping ROLL_RIGHT = new KeyMapping("key.createlanterns.roll_right",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_C, CATEGORY);
    public static final KeyMapping POWER = new KeyMapping("key.createlanterns.power",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_B, CATEGORY);
    public static final KeyMapping SWITCH_POWER = new KeyMapping("key.createlanterns.switch_power",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_G, CATEGORY);

    // Active in game, but never conflicts with any other mapping, so it can share a key.
    public static final IKeyConflictContext HELD_WITH_OTHERS = new IKeyConflictContext() {

        @Override
        public boolean isActive() {
            // Active exactly when in-game mappings are.
            return KeyConflictContext.IN_GAME.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return false;
        }
    };

    public static final KeyMapping MODIFIER = new KeyMapping("key.createlanterns.modifier", HELD_WITH_OTHERS,
            InputConstants.Type.KEYSYM, InputConstants.KEY_LALT, CATEGORY);

    public static final KeyMapping[] SUMMON = summonKeys();

    private static final String SUMMON_FILE = "summon-keys.properties";

    private static boolean summonKeysLoaded;

    /**
     * Reads the summon keys out of their own file, or, when that file is
     * missing, out of the summon entries in {@code options.txt}, and then
     * writes the file.
     */
    public static void loadSummonKeys() {
        // Runs once. The flag is set before reading, so a failed read is not retried on later
        // calls.
        if (summonKeysLoaded) return;
        summonKeysLoaded = true;

        Properties saved = new Properties();
        Path file = summonFile();
        try {
            if (Files.exists(file)) {
                try (BufferedReader reader = Files.newBufferedReader(file)) {
                    saved.load(reader);
                }
            } else {
                saved = fromOptions(Minecraft.getInstance().gameDirectory.toPath().resolve("options.txt"));
            }
        } catch (IOException | RuntimeException e) {
            // After a failure, saved holds whatever was read before the error, possibly nothing.
            // Slots with no entry stay unbound.
            CreateLanterns.LOGGER.warn("Couldn't read the summon keys", e);
        }

        for (int slot = 0; slot < SUMMON.length; slot++) {
            // Entries are keyed "1" to "9" and hold a chord as chordName writes it, e.g.
            // "CONTROL+key.keyboard.g". A missing entry reads as "".
            String chord = saved.getProperty(String.valueOf(slot + 1), "");
            // Splits at the first '+': the modifier's name comes before it and the key's name
            // after.
            int plus = chord.indexOf('+');
            if (plus < 0) continue; // an unbound slot
            try {
                // A name that either call rejects with an exception is logged, and only that slot
                // keeps its old binding.
                SUMMON[slot].setKeyModifierAndCode(
                        KeyModifier.valueFromString(chord.substring(0, plus)),
                        InputConstants.getKey(chord.substring(plus + 1)));
            } catch (RuntimeException e) {
                CreateLanterns.LOGGER.warn("Couldn't read summon key {}: {}", slot + 1, chord);
            }
        }
        // Rebuilds the lookup from keys to mappings, so presses reach the summon keys under their
        // new keys.
        KeyMapping.resetMapping();

        // The file is written only when it was absent, so the next load reads the file and not
        // options.txt. An existing file that failed to read is left as it was.
        if (!Files.exists(file)) saveSummonKeys();
    }

    /** Writes the summon keys to their own file. */
    public static void saveSummonKeys() {
        Properties saved = new Properties();
        for (int slot = 0; slot < SUMMON.length; slot++) {
            // An unbound slot is stored as an empty value, which loads back as unbound.
            saved.setProperty(String.valueOf(slot + 1), chordName(SUMMON[slot]));
        }
        Path file = summonFile();
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file)) {
                saved.store(writer, null);
            }
        } catch (IOException e) {
            CreateLanterns.LOGGER.warn("Couldn't save the summon keys", e);
        }
    }

    private static Path summonFile() {
        return FMLPaths.CONFIGDIR.get().resolve("createlanterns").resolve(SUMMON_FILE);
    }

    /** Reads the summon keys out of a {@code options.txt} written before. */
    private static Properties fromOptions(Path options) throws IOException {
        Properties found = new Properties();
        if (!Files.exists(options)) return found;
        for (String line : Files.readAllLines(options)) {
            // A line like "key_key.createlanterns.summon_3:key.keyboard.g" becomes "3" =
            // "NONE+key.keyboard.g". A third part, when present, is taken as the modifier's name.
            if (!line.startsWith("key_key.createlanterns.summon_")) continue;
            String[] parts = line.substring("key_key.createlanterns.summon_".length()).split(":");
            // Unbound entries are dropped so their slots stay unbound.
            if (parts.length < 2 || parts[1].equals(InputConstants.UNKNOWN.getName())) continue;
            String modifier = parts.length > 2 ? parts[2] : KeyModifier.NONE.name();
            found.setProperty(parts[0], modifier + "+" + parts[1]);
        }
        return found;
    }

    private static KeyMapping[] summonKeys() {
        // Nine slots, numbered 1 to 9 in their names and in the file.
        KeyMapping[] keys = new KeyMapping[9];
        for (int slot = 0; slot < keys.length; slot++) {
            // The slots start unbound and are never passed to register, so only the summon file
            // binds them.
            keys[slot] = new KeyMapping("key.createlanterns.summon_" + (slot + 1),
                    KeyConflictContext.IN_GAME, InputConstants.UNKNOWN, CATEGORY);
        }
        return keys;
    }

    /**
     * A bound key mapping, other than a summon key, with the same chord as
     * {@code summon}, or null.
     */
    public static @Nullable KeyMapping clash(KeyMapping summon) {
        if (summon.isUnbound()) return null;
        String chord = chordName(summon);
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
            // Other summon keys are skipped, so two summon slots sharing a chord are not reported.
            // Both modifier and key must match.
            if (summonKey(other) == 0 && !other.isUnbound() && chordName(other).equals(chord)) return other;
        }
        return null;
    }

    /** The number of the summon slot this key is, one to nine, or 0 if it is none. */
    public static int summonKey(KeyMapping key) {
        for (int slot = 0; slot < SUMMON.length; slot++) {
            // Matched by identity, not by name.
            if (SUMMON[slot] == key) return slot + 1;
        }
        return 0;
    }

    /** The key's chord, or an empty string if it is unbound. */
    public static String chordName(KeyMapping key) {
        return key.isUnbound() ? "" : chordName(key.getKeyModifier(), key.getKey());
    }

    /** A chord written as the modifier's name, a plus and the key's name. */
    public static String chordName(KeyModifier modifier, InputConstants.Key key) {
        return modifier.name() + '+' + key.getName();
    }

    // Mappings that were down at their last tapped check.
    private static final Set<KeyMapping> HELD = new HashSet<>();

    /** True once per press: a click was counted and the key was not already held. */
    public static boolean tapped(KeyMapping key) {
        // Drain every pending click so old ones do not fire later.
        boolean clicked = false;
        while (key.consumeClick()) clicked = true;

        // HELD changes only here, so a key must be checked every tick for this to see its last
        // state. A key held across checks returns false until it is released and pressed again.
        boolean was = HELD.contains(key);
        if (key.isDown()) HELD.add(key);
        else HELD.remove(key);
        return clicked && !was;
    }

    /**
     * Whether the bound key is down right now, read straight off the window for
     * keys and mouse buttons.
     */
    public static boolean held(KeyMapping key) {
        InputConstants.Key bound = key.getKey();
        long window = Minecraft.getInstance().getWindow().getWindow();
        // Reads the window, not the mapping's pressed state, so the mapping's modifier and
        // conflict context play no part.
        return switch (bound.getType()) {
            // An unbound key has the UNKNOWN value and never counts as held.
            case KEYSYM -> bound.getValue() != InputConstants.UNKNOWN.getValue()
                    && InputConstants.isKeyDown(window, bound.getValue());
            case MOUSE -> GLFW.glfwGetMouseButton(window, bound.getValue()) == GLFW.GLFW_PRESS;
            // Scancodes fall back to the mapping's own state.
            case SCANCODE -> key.isDown();
        };
    }

    /**
     * Only these appear on the controls screen; SUMMON is bound through its own file.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(CONSTRUCT_WHEEL);
        event.register(SUIT);
        event.register(GRIP);
        event.register(TURN);
        event.register(ROLL_LEFT);
        event.register(ROLL_RIGHT);
        event.register(POWER);
        event.register(SWITCH_POWER);
        event.register(MODIFIER);
    }

    /** Whether the modifier key is held. */
    public static boolean modifierHeld() {
        return held(MODIFIER);
    }
}
