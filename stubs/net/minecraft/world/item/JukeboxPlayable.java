// Stand-in for Minecraft's JukeboxPlayable component: which song an item plays in a jukebox.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * The song is a bare id here, where the game holds a reference to a registered jukebox song.
 */
public record JukeboxPlayable(ResourceLocation song, boolean showInTooltip) {
    public static final Codec<JukeboxPlayable> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("song").forGetter(JukeboxPlayable::song),
            Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(JukeboxPlayable::showInTooltip)
    ).apply(i, JukeboxPlayable::new));
    public static final StreamCodec<ByteBuf, JukeboxPlayable> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, JukeboxPlayable::song, ByteBufCodecs.BOOL, JukeboxPlayable::showInTooltip, JukeboxPlayable::new);
}
