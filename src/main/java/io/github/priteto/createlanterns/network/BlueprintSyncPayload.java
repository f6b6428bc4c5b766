/*
 * Sends a slot index together with the blueprint in it, or with none when the slot is empty. The
 * codec writes the slot as a VarInt, then a presence flag, and the blueprint through
 * Blueprint.STREAM_CODEC only when present.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.construct.Blueprint;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The blueprint held in one slot, if any.
public record BlueprintSyncPayload(int slot, Optional<Blueprint> blueprint) implements CustomPacketPayload {

    /**
     * Channel id namespaced through CreateLanterns.id; the sender and the receiver must register
     * the same TYPE.
     */
    public static final Type<BlueprintSyncPayload> TYPE =
            new Type<>(CreateLanterns.id("blueprint_sync"));

    /**
     * The composite order fixes the wire order: slot first, then the optional blueprint. An empty
     * Optional costs only its flag byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BlueprintSyncPayload::slot,
                    ByteBufCodecs.optional(Blueprint.STREAM_CODEC), BlueprintSyncPayload::blueprint,
                    BlueprintSyncPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
