/*
 * Carries a batch of beam states and the handles of beams that have ended, in one payload. A
 * hand-written write and read pair encodes the live beams first, each as a fixed sequence of
 * fields, then the gone handles as raw longs. Both lists get a var-int count prefix and share the
 * MOST cap. Writing quietly drops entries past the cap in list order, while reading rejects a
 * larger count.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Far beams and their motion, plus the handles of beams that are gone. At most {@link #MOST} of
 * each are written; a larger count is rejected when decoding.
 */
public record FarBeamsPayload(List<Beam> beams, List<Long> gone)
        implements CustomPacketPayload {
        /**
         * One beam's state, keyed by its {@code rifle} handle.
         *
         * @param muzzle where the beam starts.
         * @param aim the beam's direction.
         * @param reach the beam's length.
         */
        public record Beam(long rifle, boolean firing, Vec3 muzzle, Vec3 aim, float reach, boolean lands,
                           boolean endless, float charged, float rate, float power, int age) {}

        public static final Type<FarBeamsPayload> TYPE
                = new Type<>(CreateLanterns.id("far_beams"));
        /**
         * StreamCodec.of pairs the encoder and decoder below; the stream has no field tags, so the
         * two must agree field for field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FarBeamsPayload>
                STREAM_CODEC = StreamCodec.of(FarBeamsPayload::write, FarBeamsPayload::read);

        /**
         * Cap applied separately to each list: given 100 beams and 10 gone handles, write sends 64
         * beams and all 10 handles.
         */
        public static final int MOST = 64;

        private static void write(RegistryFriendlyByteBuf buf, FarBeamsPayload p) {
                // Over-long lists are trimmed here instead of failing, so data produced by write
                // never trips read's limit check.
                int live = Math.min(MOST, p.beams.size());
                buf.writeVarInt(live);
                for (var b : p.beams.subList(0, live)) {
                        buf.writeLong(b.rifle());
                        buf.writeBoolean(b.firing());
                        buf.writeVec3(b.muzzle());
                        buf.writeVec3(b.aim());
                        buf.writeFloat(b.reach());
                        buf.writeBoolean(b.lands());
                        buf.writeBoolean(b.endless());
                        buf.writeFloat(b.charged());
                        buf.writeFloat(b.rate());
                        buf.writeFloat(b.power());
                        // A negative age is sent as 0, so every decoded age is at least 0 (for
                        // example, -3 arrives as 0).
                        buf.writeVarInt(Math.max(0, b.age()));
                }
                // The gone list is trimmed on its own, no matter how many beams were sent.
                int gone = Math.min(MOST, p.gone.size());
                buf.writeVarInt(gone);
                for (long rifle : p.gone.subList(0, gone)) {
                        buf.writeLong(rifle);
                }
        }

        private static FarBeamsPayload read(RegistryFriendlyByteBuf buf) {
                int live = buf.readVarInt();
                // A var-int can decode as a negative number, and a negative count would make the
                // ArrayList constructor below throw, so it is rejected here with the same
                // exception as an over-large one.
                if (live > MOST || live < 0) {
                        throw new DecoderException("Too many far beams: " + live);
                }
                var beams = new ArrayList<Beam>(live);
                for (int i = 0; i < live; i++) {
                        // Java evaluates arguments left to right, so the reads run in the same
                        // order as the writes above, ending with age.
                        beams.add(new Beam(buf.readLong(), buf.readBoolean(), buf.readVec3(),
                                buf.readVec3(), buf.readFloat(), buf.readBoolean(),
                                buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                                buf.readFloat(), buf.readVarInt()));
                }
                int gone = buf.readVarInt();
                // Same bounds check as for the beam count, applied to the gone handles.
                if (gone > MOST || gone < 0) {
                        throw new DecoderException("Too many far beams gone: " + gone);
                }
                var ended = new ArrayList<Long>(gone);
                for (int i = 0; i < gone; i++) {
                        ended.add(buf.readLong());
                }
                return new FarBeamsPayload(beams, ended);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
