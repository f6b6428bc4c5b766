// Stand-in for NeoForge's KeyModifier: the control, shift or alt key that must be held with a key mapping.
package net.neoforged.neoforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Supplier;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public enum KeyModifier {
    CONTROL {
        @Override
        public boolean matches(InputConstants.Key key) {
            int code = key.getValue();
            // Only the Control keys match here; on macOS NeoForge matches the left and right Super
            // keys instead.
            return code == InputConstants.KEY_LCONTROL || code == InputConstants.KEY_RCONTROL;
        }

        @Override
        public boolean isActive(IKeyConflictContext conflictContext) {
            return Screen.hasControlDown();
        }

        @Override
        public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
            // NeoForge switches to a separate Mac translation key on macOS and passes the key name
            // as a string.
            return Component.translatable("neoforge.controlsgui.control", defaultLogic.get());
        }
    },
    SHIFT {
        @Override
        public boolean matches(InputConstants.Key key) {
            int code = key.getValue();
            return code == InputConstants.KEY_LSHIFT || code == InputConstants.KEY_RSHIFT;
        }

        @Override
        public boolean isActive(IKeyConflictContext conflictContext) {
            return Screen.hasShiftDown();
        }

        @Override
        public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
            return Component.translatable("neoforge.controlsgui.shift", defaultLogic.get());
        }
    },
    ALT {
        @Override
        public boolean matches(InputConstants.Key key) {
            int code = key.getValue();
            return code == InputConstants.KEY_LALT || code == InputConstants.KEY_RALT;
        }

        @Override
        public boolean isActive(IKeyConflictContext conflictContext) {
            return Screen.hasAltDown();
        }

        @Override
        public Component getCombinedName(InputConstants.Key keyCode, Supplier<Component> defaultLogic) {
            return Component.translatable("neoforge.controlsgui.alt", defaultLogic.get());
        }
    },
    NONE {
        @Override
        public boolean matches(InputConstants.Key key) {
            return false;
        }

        @Override
        public boolean isActive(IKeyConflictContext conflictContext) {
            // A mapping that may clash with in-game ones is live whatever modifier keys are down.
            if (conflictContext != null && conflictContext.conflicts(KeyConflictContext.IN_GAME)) return true;
            // With a null context this stub still checks the modifiers and returns false while one
            // is held; NeoForge returns true for a null context without checking them.
            for (KeyModifier modifier : MODIFIER_VALUES) {
                if (modifier.isActive(conflictContext)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
            return defaultLogic.get();
        }
    };

    public static final KeyModifier[] MODIFIER_VALUES = {SHIFT, CONTROL, ALT};

    public static KeyModifier getActiveModifier() {
        for (KeyModifier modifier : MODIFIER_VALUES) {
            if (modifier.isActive(null)) {
                return modifier;
            }
        }
        return NONE;
    }

    public static boolean isKeyCodeModifier(InputConstants.Key key) {
        for (KeyModifier modifier : MODIFIER_VALUES) {
            if (modifier.matches(key)) {
                return true;
            }
        }
        return false;
    }

    public static KeyModifier valueFromString(String stringValue) {
        try {
            return valueOf(stringValue);
        } catch (NullPointerException | IllegalArgumentException ignored) {
            return NONE;
        }
    }

    public abstract boolean matches(InputConstants.Key key);

    public abstract boolean isActive(IKeyConflictContext conflictContext);

    public abstract Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic);
}
