package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Pieces thrown as debris: the {@link #pieces}, the point {@link #from} which they burst, their
 * {@link #push}, the {@link #burst} speed and whether they are {@link #burning}.
 *
 * <p>At most {@link #MOST} pieces are written, cut in list order; a larger count is rejected when
 * decoding.
 */
public record DebrisPayload(List<Piece> pieces, Vec3 from, Vec3 push, double burst, boolean burning)
        implements CustomPacketPayload {
        /** One piece: its position and its state id. */
        public record Piece(BlockPos pos, int state) {}

        public static final Type<DebrisPayload> TYPE
                = new Type<>(CreateLanterns.id("debris"));
        public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, DebrisPayload>
                STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
                (buf, p) -> write(buf, p), buf -> read(buf));

        /** Most pieces carried by one payload. */
        public static final int MOST = 256;

        private static void write(RegistryFriendlyByteBuf buf, DebrisPayload p) {
                // Pieces past MOST are dropped, so the written count never exceeds what read
                // accepts.
                int n = Math.min(MOST, p.pieces.size());
                buf.writeVarInt(n);
                for (var c : p.pieces.subList(0, n)) {
                        buf.writeBlockPos(c.pos());
                        buf.writeVarInt(c.state());
                }
                // The trailing fields follow the pieces in this order. read passes them to the
                // constructor in the same order.
                buf.writeVec3(p.from);
                buf.writeVec3(p.push);
                buf.writeDouble(p.burst);
                buf.writeBoolean(p.burning);
        }

        private static DebrisPayload read(RegistryFriendlyByteBuf buf) {
                int n = buf.readVarInt();
                // A bad var-int can decode negative. Checking both bounds keeps the capacity below
                // at most 256.
                if (n > MOST || n < 0) throw new io.netty.handler.codec.DecoderException(
                        "Too many pieces of debris: " + n);
                var pieces = new java.util.ArrayList<Piece>(n);
                for (int i = 0; i < n; i++) {
                        // Each piece is read as position, then state id, matching write.
                        pieces.add(new Piece(buf.readBlockPos(), buf.readVarInt()));
                }
                return new DebrisPayload(pieces, buf.readVec3(), buf.readVec3(),
                        buf.readDouble(), buf.readBoolean());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
