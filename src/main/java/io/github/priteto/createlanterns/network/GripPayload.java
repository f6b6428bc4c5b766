/*
 * Carries one grip or ride request from client to server in a single fixed shape: an action plus a
 * body UUID, an entity id, a vector and a double. The static factories fill only the fields their
 * action uses and put filler in the rest. The server handler in GLNetwork reads back only those
 * fields. Boolean flags and gear numbers travel inside the double value, and gear() turns that
 * value back into an int.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/** Client → server: one Grip action. Fields the action does not use are zero/empty. */
public record GripPayload(Action action, UUID body, int entity, Vec3 vector, double value)
        implements CustomPacketPayload {

    /**
     * The enum crosses the wire as its ordinal through NeoForgeStreamCodecs.enumCodec, so
     * reordering or inserting constants changes what every sent number means.
     */
    public enum Action {
        TAKE, TAKE_ENTITY, LET_GO, HURL, PIN, REACH, SPIN, STEER, WIND, GEAR
    }

    /**
     * Filler for body on every action except TAKE.
     */
    private static final UUID NONE = new UUID(0L, 0L);

    public static final Type<GripPayload> TYPE =
            new Type<>(CreateLanterns.id("grip"));

    /**
     * Fields are written and read in this order: action, body, entity, vector, value. The vector
     * goes through the shared GripsPayload.VEC3 codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GripPayload> STREAM_CODEC =
            StreamCodec.composite(
                    NeoForgeStreamCodecs.enumCodec(Action.class),
                    GripPayload::action,
                    UUIDUtil.STREAM_CODEC,
                    GripPayload::body,
                    ByteBufCodecs.VAR_INT,
                    GripPayload::entity,
                    GripsPayload.VEC3,
                    GripPayload::vector,
                    ByteBufCodecs.DOUBLE,
                    GripPayload::value,
                    GripPayload::new);

    public static GripPayload take(UUID body, Vec3 anchor) {
        // TAKE sends the body's UUID and the anchor point, with entity set to -1 and value to 0.
        return new GripPayload(Action.TAKE, body, -1, anchor, 0);
    }

    public static GripPayload takeEntity(int entity) {
        // Only TAKE_ENTITY puts a real entity id into entity.
        return new GripPayload(Action.TAKE_ENTITY, NONE, entity, Vec3.ZERO, 0);
    }

    /**
     * Used for actions that take no argument, such as LET_GO, HURL and PIN.
     */
    public static GripPayload of(Action action) {
        return new GripPayload(action, NONE, -1, Vec3.ZERO, 0);
    }

    public static GripPayload reach(double distance) {
        return new GripPayload(Action.REACH, NONE, -1, Vec3.ZERO, distance);
    }

    public static GripPayload spin(double up, double right, double forward) {
        // The three axes are stored in vector x, y and z in this order, which the server's SPIN
        // case unpacks the same way.
        return new GripPayload(Action.SPIN, NONE, -1, new Vec3(up, right, forward), 0);
    }

    public static GripPayload wind(boolean on) {
        // On is encoded as 1 and off as 0, which the server reads with value > 0.5.
        return new GripPayload(Action.WIND, NONE, -1, Vec3.ZERO, on ? 1 : 0);
    }

    public static GripPayload steer(double turn, double vertical, double forward, boolean sprint) {
        return new GripPayload(Action.STEER, NONE, -1, new Vec3(turn, vertical, forward),
                sprint ? 1 : 0);
    }

    public static GripPayload gear(int gear) {
        // The int gear is widened to a double here and recovered by gear().
        return new GripPayload(Action.GEAR, NONE, -1, Vec3.ZERO, gear);
    }

    /** The value as a whole gear number; -1 when it is not a finite integer in int range. */
    public int gear() {
        // A value of 4.0 is finite, whole and in range, giving 4. A value of 4.5 fails the rint
        // test, NaN and infinities fail isFinite, and 3e9 fails the range test; each of these
        // gives -1. The strict comparison also rejects exactly Integer.MAX_VALUE.
        return Double.isFinite(value) && value == Math.rint(value)
                && Math.abs(value) < Integer.MAX_VALUE ? (int) value : -1;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
