// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments, filled in from the language table.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.Nullable;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    @Nullable
    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    /** The translated template split into literal pieces and the arguments they name. */
    private List<FormattedText> decompose() {
        // The parts are rebuilt from the current language on every visit; Minecraft's
        // TranslatableContents keeps them and rebuilds only when the language instance changes.
        Language language = Language.getInstance();
        String template = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(template);
        int next = 0;
        int at = 0;
        while (m.find(at)) {
            if (m.start() > at) parts.add(FormattedText.of(template.substring(at, m.start())));
            String type = m.group(2);
            if ("%".equals(type)) {
                parts.add(FormattedText.of("%"));
            } else if ("s".equals(type) || "d".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                parts.add(argument(index));
            } else {
                parts.add(FormattedText.of(m.group()));
            }
            at = m.end();
            if (m.end() == m.start()) break;
        }
        if (at < template.length()) parts.add(FormattedText.of(template.substring(at)));
        return parts;
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) return FormattedText.of("");
        Object arg = args[index];
        if (arg instanceof Component component) return component;
        return FormattedText.of(arg == null ? "null" : String.valueOf(arg));
    }

    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
