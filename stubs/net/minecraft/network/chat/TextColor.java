// Stand-in for Minecraft's TextColor: an RGB text colour, optionally named after a formatting colour.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class TextColor {
    public static final Codec<TextColor> CODEC = Codec.STRING.comapFlatMap(TextColor::parseColor, TextColor::serialize);

    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        Integer color = formatting.getColor();
        return color == null ? null : new TextColor(color, formatting.getName());
    }

    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        ChatFormatting formatting = ChatFormatting.getByName(text);
        if (formatting == null || !formatting.isColor()) return DataResult.error(() -> "Invalid color name: " + text);
        return DataResult.success(fromLegacyFormat(formatting));
    }

    public int getValue() { return value; }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    /**
     * Only the RGB value is compared here, so a colour named after a formatting and an unnamed
     * colour with the same value are equal; Minecraft's TextColor also compares the name, and its
     * hash covers it too.
     */
    @Override
    public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }

    @Override
    public int hashCode() { return Integer.hashCode(value); }

    @Override
    public String toString() { return serialize(); }
}
