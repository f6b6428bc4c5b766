// Stand-in for Minecraft's MultiLineLabel: text wrapped into lines by a font; rendering does nothing.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public interface MultiLineLabel {
    MultiLineLabel EMPTY = new Lines(List.of(), List.of());

    static MultiLineLabel create(Font font, FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = font.split(text, maxWidth);
        List<Integer> widths = new ArrayList<>();
        for (FormattedCharSequence line : lines) widths.add(font.width(line));
        return new Lines(lines, widths);
    }

    static MultiLineLabel create(Font font, int maxWidth, FormattedText... texts) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText t : texts) lines.addAll(font.split(t, maxWidth));
        List<Integer> widths = new ArrayList<>();
        for (FormattedCharSequence line : lines) widths.add(font.width(line));
        return new Lines(lines, widths);
    }

    int renderCentered(GuiGraphics graphics, int x, int y);

    int renderCentered(GuiGraphics graphics, int x, int y, int lineHeight, int color);

    int renderLeftAligned(GuiGraphics graphics, int x, int y, int lineHeight, int color);

    int getLineCount();

    int getWidth();

    record Lines(List<FormattedCharSequence> lines, List<Integer> widths) implements MultiLineLabel {
        @Override
        public int renderCentered(GuiGraphics graphics, int x, int y) {
            return renderCentered(graphics, x, y, 9, 0xFFFFFF);
        }

        @Override
        public int renderCentered(GuiGraphics graphics, int x, int y, int lineHeight, int color) {
            // Draws nothing and only returns the y below the last line, for example 3 lines at
            // height 9 from y 10 give 37. The game's label draws each line centered on x.
            return y + lines.size() * lineHeight;
        }

        @Override
        public int renderLeftAligned(GuiGraphics graphics, int x, int y, int lineHeight, int color) {
            return y + lines.size() * lineHeight;
        }

        @Override
        public int getLineCount() {
            return lines.size();
        }

        @Override
        public int getWidth() {
            int w = 0;
            for (int i : widths) w = Math.max(w, i);
            return w;
        }
    }
}
