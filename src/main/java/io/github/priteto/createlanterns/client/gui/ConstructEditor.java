package io.github.priteto.createlanterns.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.construct.SummonKeys;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.jetbrains.annotations.Nullable;

/**
 * The name field and key button of the save screen, with the key capture and its warnings.
 *
 * <p>{@link #shownKeyName} names the key that will actually be used, including a chord just caught
 * and not yet saved.
 */
final class ConstructEditor {
    // LWJGL key codes for the modifier keys — a held modifier is the first press, so it must not
    // be taken as the whole chord before the key that completes it.
    private static final Set<Integer> MODIFIERS = Set.of(
        org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL,
        org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT,
        org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT,
        org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SUPER, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SUPER
    );


    /**
     * A message set by say() is shown for this many milliseconds and then drops out of said() on
     * its own.
     */
    private static final long MESSAGE_MS = 3000L;

    /** The key button's offset below the top of the name field. */
    static final int KEY_TOP = 22;
    /**
     * Height of both the name field and the key button; isOverKey uses the same value, so clicks
     * line up with the drawn button.
     */
    static final int HEIGHT = 16;

    final EditBox name;
    final int slot;
    /** The summon key number, or {@code 0} for none. */
    int key;
    /**
     * The chord to register onto the summon key when saving — set only when the caught press
     * needs a rebind, empty otherwise.
     */
    @Nullable private KeyModifier bindModifier;
    /**
     * Non-null only while a caught chord waits for bind(). Until then changed() counts it as an
     * edit even if the key number is unchanged.
     */
    @Nullable private InputConstants.Key bindKey;
    /**
     * While true, the next key press goes to keyPressed here instead of to the screen.
     */
    boolean capturing;

    @Nullable private Component said;
    private boolean messageIsError;
    private long messagedAt;

    /** What the key and the name were when the editor opened. */
    private final String startName;
    /**
     * press() frees this key in its slot table once the editor has moved off it.
     */
    private final int startKey;

    ConstructEditor(Font font, int slot, String name, int key) {
        this.slot = slot;
        this.name = new EditBox(font, 0, 0, 100, 9, Component.translatable("screen.createlanterns.save.name"));
        this.name.setBordered(false);
        this.name.setMaxLength(32);
        this.name.setHint(Component.translatable("screen.createlanterns.save.name"));
        this.name.setValue(name);
        this.key = key;
        this.startName = name;
        this.startKey = key;
    }

    /**
     * Names are compared after Blueprint.cleanName, so edits that clean to the same name do not
     * count as a change.
     */
    boolean changed() {
        return !Blueprint.cleanName(name.getValue()).equals(Blueprint.cleanName(startName))
            || key != startKey || bindKey != null;
    }

    String chosenName() {
        return Blueprint.cleanName(name.getValue());
    }

    /** The key the button and the warnings speak of — the one that will actually be used. */
    Component shownKeyName() {
        if (capturing) {
            return Component.translatable("screen.createlanterns.key.press");
        }
        if (!SummonKeys.valid(key)) {
            return Component.translatable("screen.createlanterns.key.none");
        }
        // A key just caught is spoken of by the chord itself, before it is saved.
        if (bindKey != null) {
            return chordName(bindModifier, bindKey);
        }
        // A summon key with no name falls back to "none", the same as an invalid key.
        Component bound = ConstructWheel.keyName(key);
        return bound != null ? bound : Component.translatable("screen.createlanterns.key.none");
    }

    Component keyBoxText() {
        return capturing
            ? shownKeyName()
            : Component.translatable("screen.createlanterns.save.key", shownKeyName());
    }

    /**
     * A null or NONE modifier shows the bare key name, with no modifier prefix.
     */
    private static Component chordName(@Nullable KeyModifier modifier, InputConstants.Key key) {
        return modifier != null && modifier != KeyModifier.NONE
            ? modifier.getCombinedName(key, key::getDisplayName)
            : key.getDisplayName();
    }

    @Nullable
    Component said() {
        // A message said at 1000 ms is returned until 3999 ms and null from 4000 ms on.
        return said != null && Util.getMillis() - messagedAt < MESSAGE_MS ? said : null;
    }

    boolean messageIsError() {
        return messageIsError;
    }

    private void say(Component words, boolean wrong) {
        said = words;
        messageIsError = wrong;
        messagedAt = Util.getMillis();
    }

    void capture() {
        // A second click on the key button cancels capture. Unfocusing the name stops it taking
        // typed text while a key is awaited.
        capturing = !capturing;
        if (capturing) name.setFocused(false);
    }

    /**
     * Hears a press while the capture is waiting.
     *
     * @return whether the press was taken
     */
    boolean keyPressed(int keyCode, int scanCode) {
        if (!capturing) {
            return false;
        }
        // Escape backs out. Delete and Backspace *clear* — the way to unassign a key.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            capturing = false;
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE
            || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE) {
            // Clearing sets key 0 ("none") and drops any pending chord and message, so bind() will
            // do nothing.
            key = 0;
            bindModifier = null;
            bindKey = null;
            said = null;
            capturing = false;
            return true;
        }
        // A modifier on its own is just the first key down; keep waiting for the rest of the chord.
        if (MODIFIERS.contains(keyCode)) {
            // The press is reported as taken so a lone modifier never reaches the screen.
            return true;
        }
        // The modifier held at this moment is combined with the pressed key into one chord.
        press(KeyModifier.getActiveModifier(), InputConstants.getKey(keyCode, scanCode));
        return true;
    }

    /** Decides what a caught chord does: refuse it, take a free slot, or assign one that is full. */
    void press(KeyModifier modifier, InputConstants.Key pressed) {
        // Capture ends on any full chord, including one that is refused below.
        capturing = false;
        String chord = GLKeys.chordName(modifier, pressed);
        Minecraft mc = Minecraft.getInstance();

        // A chord already bound to anything that is not summoning is refused.
        for (KeyMapping other : mc.options.keyMappings) {
            // Summon keys and unbound mappings are skipped here; SummonKeys.choose settles clashes
            // among the summon keys.
            if (GLKeys.summonKey(other) != 0 || other.isUnbound()) continue;
            if (GLKeys.chordName(other).equals(chord)) {
                say(Component.translatable("screen.createlanterns.key.taken",
                    chordName(modifier, pressed), Component.translatable(other.getName())), true);
                return;
            }
        }

        // Summon keys are reloaded before their chord names are read, so bound reflects the stored
        // bindings.
        GLKeys.loadSummonKeys();
        List<String> bound = new ArrayList<>();
        for (KeyMapping k : GLKeys.SUMMON) bound.add(GLKeys.chordName(k));
        LanternProfile profile = mc.player != null
            ? mc.player.getData(GLAttachments.PROFILE) : new LanternProfile();

        // The slot the player would keep, as the screen sees it — this one's unsaved edits too.
        int[] slots = profile.keys();
        if (SummonKeys.valid(startKey) && key != startKey) slots[startKey - 1] = -1;
        if (SummonKeys.valid(key)) slots[key - 1] = slot;

        SummonKeys.Choice choice = SummonKeys.choose(bound, slots, chord, slot);
        // Key 0 from choose means no summon key could be given to this slot.
        if (choice.key() == 0) {
            say(Component.translatable("screen.createlanterns.key.all_given"), true);
            return;
        }
        key = choice.key();
        // A chord is kept for binding only when choose asks for a rebind; otherwise the chosen key
        // already answers to it.
        bindModifier = choice.rebind() ? modifier : null;
        bindKey = choice.rebind() ? pressed : null;

        // Say which design lost the key, by its name.
        String from = choice.takenFrom() >= 0
            ? profile.blueprint(choice.takenFrom()).map(Blueprint::name).orElse(null)
            : null;
        // A name is shown only when the key came from another slot that has a blueprint; otherwise
        // any earlier message is cleared.
        if (from != null) {
            say(Component.translatable("screen.createlanterns.key.from", from), false);
        } else {
            said = null;
        }
    }

    /** Registers the caught chord onto the summon key, if one is waiting. */
    void bind() {
        // With no pending chord, or no valid key, the bindings are left untouched.
        if (bindKey == null || !SummonKeys.valid(key)) return;
        KeyMapping mapping = GLKeys.SUMMON[key - 1];
        mapping.setKeyModifierAndCode(bindModifier != null ? bindModifier : KeyModifier.NONE, bindKey);
        // The mapping lookup is rebuilt so the new chord takes effect, and then the summon keys
        // are stored.
        KeyMapping.resetMapping();
        GLKeys.saveSummonKeys();
        // Cleared so a second bind() does nothing and changed() no longer counts the chord.
        bindKey = null;
        bindModifier = null;
    }

    void render(GuiGraphics g, Font font, LanternTheme t, int x, int y, int width,
            boolean keyHovered, float a) {
        boolean focused = name.isFocused();
        Pixel.sprite(g, focused ? Pixel.FIELD_FOCUSED : Pixel.FIELD,
            x, y, width, HEIGHT, focused ? t.fieldFocusedTones() : t.fieldTones(), a);
        name.setX(x + 5);
        name.setY(y + 4);
        name.setWidth(width - 10);
        name.setTextColor(t.text(1.0F));

        int ky = y + KEY_TOP;
        if (capturing) {
            Pixel.sprite(g, Pixel.FIELD_FOCUSED, x, ky, width, HEIGHT, t.fieldFocusedTones(), a);
        } else {
            Pixel.sprite(g, keyHovered ? Pixel.BUTTON_HOVERED : Pixel.BUTTON,
                x, ky, width, HEIGHT, keyHovered ? t.buttonHoveredTones() : t.buttonTones(), a);
        }
        // Only the first line that fits width-10 is drawn; longer text is cut off.
        Pixel.text(g, font, font.split(keyBoxText(), width - 10).getFirst(),
            x + 5, ky + 4, SummonKeys.valid(key) || capturing ? t.text(a) : t.textDim(a));

        Component said = said();
        if (said != null) {
            // Errors are drawn in a fixed red; other notes use the dim text colour.
            int colour = messageIsError ? Spectrum.Palette.argb(0xFF5B3D, a) : t.textDim(a);
            Pixel.text(g, font, font.split(said, width).getFirst(), x, ky + HEIGHT + 3, colour);
        }
    }

    /** Whether {@code mouseX,mouseY} is over the key button drawn at {@code x,y} above. */
    static boolean isOverKey(double mouseX, double mouseY, int x, int y, int width) {
        // The ranges are half-open, matching the sprite drawn at y+KEY_TOP that is width by HEIGHT
        // in size.
        return mouseX >= x && mouseX < x + width
            && mouseY >= y + KEY_TOP && mouseY < y + KEY_TOP + HEIGHT;
    }
}
