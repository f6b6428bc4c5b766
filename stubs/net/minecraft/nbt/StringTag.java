// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * quoteAndEscape always uses double quotes; the game's switches to single quotes for text
 * containing double quotes.
 */
public class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String value) {
        return value.isEmpty() ? EMPTY : new StringTag(value);
    }

    public void write(DataOutput output) throws IOException {
        output.writeUTF(data);
    }

    public byte getId() { return TAG_STRING; }

    public StringTag copy() { return this; }

    @Override
    public String getAsString() { return data; }

    public static String quoteAndEscape(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public String toString() { return quoteAndEscape(data); }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag t && data.equals(t.data); }

    @Override
    public int hashCode() { return data.hashCode(); }
}
