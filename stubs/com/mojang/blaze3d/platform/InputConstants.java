// Stand-in for Minecraft's InputConstants: key codes and named keys; which keys are held is a set the launcher can change.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_C = 67;
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_R = 82;
    public static final int KEY_V = 86;
    public static final int KEY_Z = 90;
    public static final int KEY_TAB = 258;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    /** For the launcher: holds or releases a keyboard key. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }

    /**
     * Ignores the window handle and reads the HELD set that setKeyDown fills; Minecraft asks GLFW
     * for the key's state in that window.
     */
    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            Key key = type.byName.get(name);
            if (key != null) return key;
        }
        for (Type type : Type.values()) {
            if (name.startsWith(type.prefix + ".")) {
                String rest = name.substring(type.prefix.length() + 1);
                try {
                    // A number after the prefix is used as the code itself, mouse keys included;
                    // Minecraft subtracts one for mouse keys, so a "key.mouse.4" not yet made
                    // gives code 4 here and 3 there.
                    return type.getOrCreate(Integer.parseInt(rest));
                } catch (NumberFormatException ignored) {
                }
                if (rest.length() == 1) {
                    char c = Character.toUpperCase(rest.charAt(0));
                    if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') return type.getOrCreate(c);
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> byCode = new HashMap<>();
        private final Map<String, Key> byName = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int code) {
            return byCode.computeIfAbsent(code, c -> {
                Key key = new Key(nameOf(c), this, c);
                byName.put(key.getName(), key);
                return key;
            });
        }

        private String nameOf(int code) {
            if (code == -1) return "key.keyboard.unknown";
            if (this == KEYSYM) {
                if (code >= 'A' && code <= 'Z') return prefix + "." + Character.toLowerCase((char) code);
                if (code >= '0' && code <= '9') return prefix + "." + (char) code;
                return switch (code) {
                    case KEY_TAB -> prefix + ".tab";
                    case KEY_ESCAPE -> prefix + ".escape";
                    case KEY_RETURN -> prefix + ".enter";
                    case KEY_BACKSPACE -> prefix + ".backspace";
                    case KEY_LSHIFT -> prefix + ".left.shift";
                    case KEY_LCONTROL -> prefix + ".left.control";
                    case KEY_LALT -> prefix + ".left.alt";
                    case KEY_RSHIFT -> prefix + ".right.shift";
                    case KEY_RCONTROL -> prefix + ".right.control";
                    case KEY_RALT -> prefix + ".right.alt";
                    default -> prefix + "." + code;
                };
            }
            if (this == MOUSE) {
                return switch (code) {
                    case 0 -> prefix + ".left";
                    case 1 -> prefix + ".right";
                    case 2 -> prefix + ".middle";
                    default -> prefix + "." + (code + 1);
                };
            }
            return prefix + "." + code;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public net.minecraft.network.chat.Component getDisplayName() {
            return net.minecraft.network.chat.Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
