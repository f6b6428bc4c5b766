// Stand-in for Minecraft's EditBox: a one-line text field keeping its value, cursor, limit, hint and responder; typed keys edit it.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    @Nullable
    private Component hint;
    @Nullable
    private String suggestion;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int a = Math.min(cursorPos, highlightPos), b = Math.max(cursorPos, highlightPos);
        return value.substring(a, b);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void insertText(String text) {
        int a = Math.min(cursorPos, highlightPos), b = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (b - a);
        String add = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, a) + add + value.substring(b);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(a + add.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int to = Math.clamp(cursorPos + count, 0, value.length());
        int a = Math.min(cursorPos, to), b = Math.max(cursorPos, to);
        if (a == b) return;
        String next = value.substring(0, a) + value.substring(b);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(a);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.clamp(pos, 0, value.length());
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setSuggestion(@Nullable String suggestion) {
        this.suggestion = suggestion;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Rejects control characters and 127 but, unlike the game's EditBox, lets the section sign
        // through; the game filters that out as a disallowed chat character.
        if (!canConsumeInput() || c < 32 || c == 127) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Handles only Backspace, Delete, the arrow keys, Home and End, reading Shift from
        // modifier bit 1. The game's EditBox also handles select-all, copy, cut and paste, and
        // deletes whole words when Ctrl is held; here those keys return false or act one character
        // at a time.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 263 -> moveCursorTo(cursorPos - 1, (modifiers & 1) != 0);
            case 262 -> moveCursorTo(cursorPos + 1, (modifiers & 1) != 0);
            case 268 -> moveCursorToStart((modifiers & 1) != 0);
            case 269 -> moveCursorToEnd((modifiers & 1) != 0);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Only takes focus; the game's EditBox also moves the cursor to the clicked character.
        setFocused(true);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
