// Stand-in for Minecraft's Font: measures text with a simple fixed glyph advance table and wraps it at spaces; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(Font::advance);

    /** Pixel advance of one code point in the stand-in's fixed table. */
    public static float advance(int codePoint, Style style) {
        int base = switch (codePoint) {
            case ' ', 'I', 't', '[', ']' -> 4;
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 'f', 'k', '(', ')', '{', '}', '<', '>', '"', '*' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
        return style != null && style.isBold() ? base + 1 : base;
    }

    public int width(String text) {
        if (text == null) return 0;
        float w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += advance(cp, Style.EMPTY);
            i += Character.charCount(cp);
        }
        return (int) Math.ceil(w);
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth, Style.EMPTY) : plainSubstrByWidth(text, maxWidth);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return splitter.headByWidth(text, maxWidth, Style.EMPTY);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            // Each line gets the empty style in this stub, so the input's colours and bold are
            // lost, unlike Minecraft, whose split lines keep their styles.
            out.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        }
        return out;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * splitter.splitLines(text, maxWidth, Style.EMPTY).size();
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public boolean isBidirectional() {
        // This stub always answers false, unlike Minecraft, which answers from whether the current
        // language is written right to left.
        return false;
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
