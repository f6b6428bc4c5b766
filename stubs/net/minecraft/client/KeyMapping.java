// Stand-in for Minecraft's KeyMapping (with the loader's modifier and conflict-context additions): keeps its key, held state and click count; press() lets the launcher press it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final KeyModifier defaultModifier;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private KeyModifier modifier;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this(name, context, KeyModifier.NONE, key, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode,
                      String category) {
        this(name, context, modifier, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Key key, String category) {
        this.name = name;
        this.conflictContext = context;
        this.defaultModifier = modifier;
        this.modifier = modifier;
        this.defaultKey = key;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    /** Launcher hook: presses (or releases) this mapping, as the key would. */
    public void press(boolean down) {
        if (down) clickCount++;
        setDown(down);
    }

    /** Launcher hook: presses and releases once. */
    public void click() {
        clickCount++;
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL.values()) if (m.key.equals(key)) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL.values()) if (m.key.equals(key)) m.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    /**
     * This is empty here because the static click and set methods scan every mapping, so there is
     * no lookup to rebuild.
     */
    public static void resetMapping() {
    }

    /**
     * This does nothing here, unlike Minecraft, which sets each mapping's held state from its
     * key's current state in the window.
     */
    public static void setAll() {
    }

    public boolean isDown() {
        return isDown && conflictContext.isActive() && modifier.isActive(conflictContext);
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    public KeyModifier getDefaultKeyModifier() {
        return defaultModifier;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.modifier = modifier;
        this.key = key;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDefault() {
        return key.equals(defaultKey) && modifier == defaultModifier;
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key) && modifier == other.modifier;
    }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == -1) return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public boolean isActiveAndMatches(InputConstants.Key keyCode) {
        return keyCode.equals(key) && conflictContext.isActive() && modifier.isActive(conflictContext);
    }

    public Component getTranslatedKeyMessage() {
        Component keyName = key.getDisplayName();
        if (modifier == KeyModifier.NONE) return keyName;
        return Component.literal(modifier.name() + " + ").append(keyName);
    }

    public static List<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Categories and names are compared as raw strings here, while Minecraft ranks categories
        // in a fixed order and compares names by their translated text.
        int c = category.compareTo(other.category);
        return c != 0 ? c : name.compareTo(other.name);
    }
}
