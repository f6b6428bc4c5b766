// Stand-in for Minecraft's StringSplitter: measures and wraps plain text by a per-glyph width function.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    /**
     * Every code point is measured, section-sign formatting codes included, whereas Minecraft
     * reads those codes as style changes and gives them no width.
     */
    public float stringWidth(String text) {
        float w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += widthProvider.getWidth(cp, Style.EMPTY);
            i += Character.charCount(cp);
        }
        return w;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    public float stringWidth(FormattedCharSequence text) {
        float[] w = {0};
        text.accept((index, style, codePoint) -> {
            w[0] += widthProvider.getWidth(codePoint, style);
            return true;
        });
        return w[0];
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        float w = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            w += widthProvider.getWidth(cp, style);
            if (w > maxWidth) break;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        float w = 0;
        int i = text.length();
        while (i > 0) {
            int cp = text.codePointBefore(i);
            w += widthProvider.getWidth(cp, style);
            if (w > maxWidth) break;
            i -= Character.charCount(cp);
        }
        return text.substring(i);
    }

    /**
     * The result keeps only the plain string, so the input's styles are lost here, unlike
     * Minecraft, which keeps each part's style in the head it returns.
     */
    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        return FormattedText.of(plainHeadByWidth(text.getString(), maxWidth, style));
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        return splitLines(FormattedText.of(text), maxWidth, style);
    }

    /**
     * Lines come back as plain text without the input's styles, unlike Minecraft, whose wrapped
     * lines keep them.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            float lineW = 0;
            for (String word : paragraph.split(" ", -1)) {
                float wordW = stringWidth(word);
                float spaceW = line.isEmpty() ? 0 : widthProvider.getWidth(' ', style);
                if (!line.isEmpty() && lineW + spaceW + wordW > maxWidth) {
                    out.add(FormattedText.of(line.toString()));
                    line.setLength(0);
                    lineW = 0;
                    spaceW = 0;
                }
                while (line.isEmpty() && wordW > maxWidth && word.length() > 1) {
                    String head = plainHeadByWidth(word, maxWidth, style);
                    if (head.isEmpty()) head = word.substring(0, Character.charCount(word.codePointAt(0)));
                    out.add(FormattedText.of(head));
                    word = word.substring(head.length());
                    wordW = stringWidth(word);
                }
                if (spaceW > 0) line.append(' ');
                line.append(word);
                lineW += spaceW + wordW;
            }
            out.add(FormattedText.of(line.toString()));
        }
        return out;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
