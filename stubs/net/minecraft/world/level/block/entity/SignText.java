// Stand-in for Minecraft's SignText: four lines of text (plus filtered lines), a dye colour and glow.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.DyeColor;

public class SignText {
    /**
     * Any number of lines decodes here; Minecraft's codec accepts exactly four.
     */
    private static final Codec<Component[]> LINES_CODEC = ComponentSerialization.FLAT_CODEC.listOf()
            .xmap(list -> list.toArray(new Component[0]), List::of);
    /**
     * filtered_messages is always written here; Minecraft leaves it out when the filtered lines
     * equal the messages.
     */
    public static final Codec<SignText> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            LINES_CODEC.fieldOf("messages").forGetter(s -> s.messages),
            LINES_CODEC.optionalFieldOf("filtered_messages").forGetter(s -> Optional.of(s.filteredMessages)),
            DyeColor.CODEC.fieldOf("color").orElse(DyeColor.BLACK).forGetter(s -> s.color),
            Codec.BOOL.fieldOf("has_glowing_text").orElse(false).forGetter(s -> s.hasGlowingText)
    ).apply(i, (messages, filtered, color, glowing) -> new SignText(messages, filtered.orElse(messages), color, glowing)));

    private final Component[] messages;
    private final Component[] filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()},
                new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, Component[] filteredMessages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    public Component[] getMessages(boolean filtered) { return filtered ? filteredMessages : messages; }

    public Component getMessage(int index, boolean filtered) { return getMessages(filtered)[index]; }

    public DyeColor getColor() { return color; }

    public boolean hasGlowingText() { return hasGlowingText; }
}
