package io.github.priteto.createlanterns.construct;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Marks an item as ring-made hard light: the owner it is bound to, a slot, the
 * summon it belongs to, and the colour that tinted it.
 */
public record HardLightItem(UUID owner, int slot, UUID summon, int color) {
    /**
     * These field names are the saved form; renaming one stops existing items from decoding.
     */
    public static final Codec<HardLightItem> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(HardLightItem::owner),
            Codec.INT.fieldOf("slot").forGetter(HardLightItem::slot),
            UUIDUtil.CODEC.fieldOf("summon").forGetter(HardLightItem::summon),
            Codec.INT.fieldOf("color").forGetter(HardLightItem::color)
    ).apply(i, HardLightItem::new));

    /**
     * Field order must match on both ends. Colour is a fixed four-byte int, so values with the
     * alpha bits set cost no more.
     */
    public static final StreamCodec<ByteBuf, HardLightItem> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, HardLightItem::owner,
            ByteBufCodecs.VAR_INT, HardLightItem::slot,
            UUIDUtil.STREAM_CODEC, HardLightItem::summon,
            ByteBufCodecs.INT, HardLightItem::color,
            HardLightItem::new
    );
}
