// Stand-in for Brigadier's Suggestion: one completion text for a range of the command line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.Objects;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    public String apply(String input) {
        if (range.getStart() == 0 && range.getEnd() == input.length()) return text;
        return input.substring(0, range.getStart()) + text + (range.getEnd() < input.length() ? input.substring(range.getEnd()) : "");
    }

    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) return this;
        StringBuilder out = new StringBuilder();
        if (wider.getStart() < range.getStart()) out.append(command, wider.getStart(), range.getStart());
        out.append(text);
        if (wider.getEnd() > range.getEnd()) out.append(command, range.getEnd(), wider.getEnd());
        return new Suggestion(wider, out.toString(), tooltip);
    }

    public int compareTo(Suggestion o) { return text.compareTo(o.text); }

    public int compareToIgnoreCase(Suggestion b) { return text.compareToIgnoreCase(b.text); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text) && Objects.equals(tooltip, s.tooltip);
    }

    @Override
    public int hashCode() { return Objects.hash(range, text, tooltip); }

    /**
     * Leaves out the tooltip, which Brigadier's Suggestion.toString also prints.
     */
    @Override
    public String toString() { return "Suggestion{range=" + range + ", text='" + text + "'}"; }
}
