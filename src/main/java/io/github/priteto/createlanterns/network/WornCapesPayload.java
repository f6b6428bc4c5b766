/*
 * Carries a map from player UUID to a cape string, plus a flag telling a full table from a set of
 * changes, as a custom network payload. The codec writes the map first and the flag after it.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Worn capes by player uuid: a set of changes, or - when {@code whole} - the full table.
 */
public record WornCapesPayload(Map<UUID, String> worn, boolean whole) implements CustomPacketPayload {
    public static final Type<WornCapesPayload> TYPE = new Type<>(CreateLanterns.id("worn_capes"));
    /**
     * The map codec decodes into a new HashMap and encodes UUIDs with UUIDUtil's codec. Strings
     * are capped at 32 characters and the entry count at 1024, and going past either limit makes
     * the codec fail. The whole flag follows as one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WornCapesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.map(HashMap::new, UUIDUtil.STREAM_CODEC, ByteBufCodecs.stringUtf8(32), 1024),
                    WornCapesPayload::worn,
                    ByteBufCodecs.BOOL, WornCapesPayload::whole,
                    WornCapesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
