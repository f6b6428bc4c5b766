/*
 * Wraps one ConstructsPayload.Will so it can travel on its own construct_will channel.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// Carries a single construct will.
public record ConstructWillPayload(ConstructsPayload.Will will) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ConstructWillPayload> TYPE =
            new CustomPacketPayload.Type<>(CreateLanterns.id("construct_will"));

    /**
     * Reuses Will's codec and maps it into and out of this record, so the wire form is exactly one
     * Will with no extra framing, and any change to that codec changes this packet too.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConstructWillPayload> STREAM_CODEC =
            ConstructsPayload.Will.STREAM_CODEC.map(ConstructWillPayload::new, ConstructWillPayload::will);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
