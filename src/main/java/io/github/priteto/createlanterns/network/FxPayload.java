/*
 * Sends one light effect as seven fields in a fixed order: kind, two positions, colour, scale,
 * dark flag and source. The hand-written write and read below must keep that order. Positions go
 * as full doubles, the kind as its ordinal, and the source is shifted up by one so that its -1
 * default is written as 0.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.ring.LightFx;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * One light effect (see {@link LightFx}): its kind, two points, colour, scale, whether it is dark,
 * and a source id ({@code -1} by default).
 */
public record FxPayload(LightFx.Kind kind, Vec3 at, Vec3 to, int rgb, float scale, boolean dark,
                        int source) implements CustomPacketPayload {
        public static final Type<FxPayload> TYPE
                = new Type<>(CreateLanterns.id("fx"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> STREAM_CODEC
                = StreamCodec.of(FxPayload::write, FxPayload::read);

        /**
         * For effects that have no source: fills in -1, which write sends as 0.
         */
        public FxPayload(LightFx.Kind kind, Vec3 at, Vec3 to, int rgb, float scale, boolean dark) {
                this(kind, at, to, rgb, scale, dark, -1);
        }

        private static void write(RegistryFriendlyByteBuf buf, FxPayload p) {
                // The kind travels by ordinal and is decoded through byOrdinal, so reordering the
                // LightFx.Kind constants changes what a sent number means.
                buf.writeVarInt(p.kind.ordinal());
                writeVec(buf, p.at);
                writeVec(buf, p.to);
                buf.writeInt(p.rgb);
                buf.writeFloat(p.scale);
                buf.writeBoolean(p.dark);
                // Offset by one so the -1 default is written as 0.
                buf.writeVarInt(Math.max(-1, p.source) + 1);
        }

        /**
         * The last read undoes the offset, so 0 becomes -1 and 6 becomes 5. Any source below -1
         * was written as 0, so it decodes as -1.
         */
        private static FxPayload read(RegistryFriendlyByteBuf buf) {
                return new FxPayload(LightFx.Kind.byOrdinal(buf.readVarInt()), readVec(buf),
                        readVec(buf), buf.readInt(), buf.readFloat(), buf.readBoolean(),
                        buf.readVarInt() - 1);
        }

        /**
         * Three doubles per vector, 24 bytes, so positions keep full precision, unlike the float
         * directions in FlightImpactPayload.
         */
        private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
                buf.writeDouble(v.x);
                buf.writeDouble(v.y);
                buf.writeDouble(v.z);
        }

        /**
         * Reads x, y, z in the order writeVec wrote them.
         */
        private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
                return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
