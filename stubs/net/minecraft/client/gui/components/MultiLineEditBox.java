// Stand-in for Minecraft's MultiLineEditBox: a multi-line text field keeping its value, limit and listener.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = s -> {
    };

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        this.characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }

    public void setValue(String text) {
        this.value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        valueListener.accept(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Always appends at the end of the value, and still accepts 127 and the section sign. The
        // game's box inserts at the cursor and rejects characters that are not allowed in chat.
        if (!visible || !isFocused() || c < 32 || value.length() >= characterLimit) return false;
        setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        // Only Backspace at the end and Enter are handled. The game's box edits at the cursor and
        // also handles arrows, selection and the clipboard.
        if (keyCode == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        if (keyCode == 257 && value.length() < characterLimit) {
            setValue(value + "\n");
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
