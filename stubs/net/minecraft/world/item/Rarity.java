// Stand-in for Minecraft's Rarity: item rarities with their name colours.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.ChatFormatting;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum Rarity implements StringRepresentable {
    COMMON(0, "common", ChatFormatting.WHITE),
    UNCOMMON(1, "uncommon", ChatFormatting.YELLOW),
    RARE(2, "rare", ChatFormatting.AQUA),
    EPIC(3, "epic", ChatFormatting.LIGHT_PURPLE);

    public static final Codec<Rarity> CODEC = StringRepresentable.fromValues(Rarity::values);
    /**
     * An id outside 0 to 3 throws here, where the game's id lookup falls back to COMMON.
     */
    public static final StreamCodec<ByteBuf, Rarity> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(i -> values()[i], Rarity::ordinal);

    private final int id;
    private final String name;
    private final ChatFormatting color;

    Rarity(int id, String name, ChatFormatting color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public ChatFormatting color() { return color; }

    @Override
    public String getSerializedName() { return name; }
}
