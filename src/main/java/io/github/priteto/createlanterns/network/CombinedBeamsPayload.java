/*
 * Sends cut beams and the knots where beams meet, each knot with its own sides. A hand-written
 * codec pairs write and read. write truncates each list to its MOST_* limit, so a written count
 * never exceeds what read accepts. read rejects out-of-range counts or kinds with DecoderException
 * before it allocates anything. Shades travel as a light byte, a 24-bit colour and a dark flag.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.weapon.laser.BeamLights;
import io.github.priteto.createlanterns.weapon.laser.BeamMeetings;
import io.github.priteto.createlanterns.weapon.laser.BeamStrength;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Cut beams and the places where beams meet.
///
/// @param cuts  the cut beams
/// @param knots the places where beams meet
public record CombinedBeamsPayload(List<CombinedBeamsPayload.Cut> cuts, List<CombinedBeamsPayload.Knot> knots)
        implements CustomPacketPayload {

    /**
     * A cut beam: the rifle id, its length, the knot it joins and whether it has ended.
     */
    public record Cut(long rifle, float length, long knot, boolean ended) {
    }

    public record Side(long id, BeamStrength strength, BeamLights.Shade shade, boolean goesOn) {
        public Side {
            // Null strength and shade are replaced here so write can call strength().beams() and
            // shade().light() without null checks.
            strength = strength == null ? BeamStrength.NONE : strength;
            shade = shade == null ? BeamLights.Shade.LASER : shade;
        }
    }

    public record Knot(long family, long continues, long feeds, BeamMeetings.Kind kind, int count, List<Long> sources,
                       Vec3 point, float radius, Vec3 aim, float length, float halfWidth, float neck, float pull,
                       float blast, boolean lands, boolean endless, int age, BeamLights.Shade shade, List<Side> sides) {

        /**
         * A null shade defaults to LASER. List.copyOf makes sides immutable and rejects null
         * elements, so side() can loop without checks.
         */
        public Knot {
            shade = shade == null ? BeamLights.Shade.LASER : shade;
            sides = sides == null ? List.of() : List.copyOf(sides);
        }

        /**
         * Knot without colour data: LASER shade and no sides.
         */
        public Knot(long family, long continues, long feeds, BeamMeetings.Kind kind, int count, List<Long> sources,
                Vec3 point, float radius, Vec3 aim, float length, float halfWidth, float neck, float pull,
                float blast, boolean lands, boolean endless, int age) {
            this(family, continues, feeds, kind, count, sources, point, radius, aim, length, halfWidth, neck, pull,
                    blast, lands, endless, age, BeamLights.Shade.LASER, List.of());
        }


        public boolean combined() {
            return kind == BeamMeetings.Kind.COMBINED;
        }

        public boolean overpowered() {
            return kind == BeamMeetings.Kind.OVERPOWERED;
        }

        /// The side with the given id, or null if none.
        public @Nullable Side side(long lantern) {
            // Linear scan that returns the first match, so with duplicate ids the earliest side
            // wins; a decoded knot holds at most MOST_SIDES sides.
            for (Side side : sides) {
                if (side.id() == lantern) {
                    return side;
                }
            }
            return null;
        }
    }

    /**
     * True only when both lists are empty, as for EMPTY.
     */
    public boolean empty() {
        return cuts.isEmpty() && knots.isEmpty();
    }

    public static final CustomPacketPayload.Type<CombinedBeamsPayload> TYPE =
            new CustomPacketPayload.Type<>(CreateLanterns.id("combined_beams"));

    /**
     * StreamCodec.of takes the encoder first, then the decoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CombinedBeamsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
    );

    /// Most cuts the packet carries.
    public static final int MOST_CUTS = 64;
    /// Most meeting places the packet carries.
    public static final int MOST_KNOTS = 96;
    /// Most sources carried for one meeting place.
    public static final int MOST_SOURCES = 16;
    /// Most sides carried for one meeting place.
    public static final int MOST_SIDES = 16;

    public static final CombinedBeamsPayload EMPTY = new CombinedBeamsPayload(List.of(), List.of());

    private static void write(RegistryFriendlyByteBuf buf, CombinedBeamsPayload payload) {
        // Extras are dropped rather than rejected, e.g. 100 cuts write a count of 64 followed by
        // only the first 64 entries, so the count always matches the entries that follow.
        int cuts = Math.min(MOST_CUTS, payload.cuts.size());
        buf.writeVarInt(cuts);
        for (Cut cut : payload.cuts.subList(0, cuts)) {
            buf.writeLong(cut.rifle());
            buf.writeFloat(cut.length());
            buf.writeLong(cut.knot());
            buf.writeBoolean(cut.ended());
        }

        int knots = Math.min(MOST_KNOTS, payload.knots.size());
        buf.writeVarInt(knots);
        for (Knot knot : payload.knots.subList(0, knots)) {
            buf.writeLong(knot.family());
            buf.writeLong(knot.continues());
            buf.writeLong(knot.feeds());
            // Kind goes out as one byte holding its ordinal; read accepts only ordinals after NONE
            // and within the enum.
            buf.writeByte(knot.kind().ordinal());
            // Negative counts are sent as 0, so a decoded count is never negative; age and side
            // beams are clamped the same way.
            buf.writeVarInt(Math.max(0, knot.count()));
            // Sources and sides are capped like the outer lists, keeping each nested count within
            // what read allows.
            int sources = Math.min(MOST_SOURCES, knot.sources().size());
            buf.writeVarInt(sources);
            for (long source : knot.sources().subList(0, sources)) {
                buf.writeLong(source);
            }
            buf.writeVec3(knot.point());
            buf.writeFloat(knot.radius());
            buf.writeVec3(knot.aim());
            buf.writeFloat(knot.length());
            buf.writeFloat(knot.halfWidth());
            buf.writeFloat(knot.neck());
            buf.writeFloat(knot.pull());
            buf.writeFloat(knot.blast());
            buf.writeBoolean(knot.lands());
            buf.writeBoolean(knot.endless());
            buf.writeVarInt(Math.max(0, knot.age()));
            writeShade(buf, knot.shade());
            int sides = Math.min(MOST_SIDES, knot.sides().size());
            buf.writeVarInt(sides);
            for (Side side : knot.sides().subList(0, sides)) {
                buf.writeLong(side.id());
                buf.writeVarInt(Math.max(0, side.strength().beams()));
                buf.writeFloat(side.strength().pull());
                writeShade(buf, side.shade());
                buf.writeBoolean(side.goesOn());
            }
        }
    }

    private static void writeShade(RegistryFriendlyByteBuf buf, BeamLights.Shade shade) {
        // writeByte keeps only the low 8 bits, and readShade reads the byte back signed, so -1
        // survives the round trip.
        buf.writeByte(shade.light());
        // Only 24 colour bits are sent, e.g. 0xFF336699 goes out as 0x336699, and
        // readUnsignedMedium returns 0 to 0xFFFFFF.
        buf.writeMedium(shade.rgb() & 0xFFFFFF);
        buf.writeBoolean(shade.dark());
    }

    private static BeamLights.Shade readShade(RegistryFriendlyByteBuf buf) {
        int light = buf.readByte();
        int rgb = buf.readUnsignedMedium();
        boolean dark = buf.readBoolean();

        // A light that is neither -1 nor accepted by BeamLights.valid is replaced by -1, so a bad
        // byte never yields an invalid shade.
        return new BeamLights.Shade(light == -1 || BeamLights.valid(light) ? light : -1, rgb, dark);
    }

    private static CombinedBeamsPayload read(RegistryFriendlyByteBuf buf) {
        int cuts = buf.readVarInt();
        // A VarInt from the wire can be negative or huge; checking it before new ArrayList stops a
        // bad count from allocating or looping.
        if (cuts < 0 || cuts > MOST_CUTS) {
            throw new DecoderException("Too many cut beams: " + cuts);
        }
        List<Cut> cut = new ArrayList<>(cuts);
        for (int i = 0; i < cuts; i++) {
            // Java evaluates arguments left to right, so the fields are read in the order write
            // produced them: rifle, length, knot, ended.
            cut.add(new Cut(buf.readLong(), buf.readFloat(), buf.readLong(), buf.readBoolean()));
        }

        int knots = buf.readVarInt();
        if (knots < 0 || knots > MOST_KNOTS) {
            throw new DecoderException("Too many places where beams meet: " + knots);
        }
        List<Knot> knot = new ArrayList<>(knots);
        for (int i = 0; i < knots; i++) {
            long family = buf.readLong();
            long continues = buf.readLong();
            long feeds = buf.readLong();
            int kind = buf.readByte();
            // Rejects NONE and anything before it, as well as ordinals past the last constant,
            // before values()[kind] indexes the array.
            if (kind <= BeamMeetings.Kind.NONE.ordinal() || kind >= BeamMeetings.Kind.values().length) {
                throw new DecoderException("Unknown meeting: " + kind);
            }
            // count and age are not range-checked on read; only the list sizes are.
            int count = buf.readVarInt();
            int sources = buf.readVarInt();
            if (sources < 0 || sources > MOST_SOURCES) {
                throw new DecoderException("Too many lasers feed one meeting: " + sources);
            }
            List<Long> source = new ArrayList<>(sources);
            for (int each = 0; each < sources; each++) {
                source.add(buf.readLong());
            }
            Vec3 point = buf.readVec3();
            float radius = buf.readFloat();
            Vec3 aim = buf.readVec3();
            float length = buf.readFloat();
            float halfWidth = buf.readFloat();
            float neck = buf.readFloat();
            float pull = buf.readFloat();
            float blast = buf.readFloat();
            boolean lands = buf.readBoolean();
            boolean endless = buf.readBoolean();
            int age = buf.readVarInt();
            BeamLights.Shade shade = readShade(buf);
            int sides = buf.readVarInt();
            if (sides < 0 || sides > MOST_SIDES) {
                throw new DecoderException("Too many beams meet at one place: " + sides);
            }
            List<Side> side = new ArrayList<>(sides);
            for (int each = 0; each < sides; each++) {
                long id = buf.readLong();
                BeamStrength strength = new BeamStrength(buf.readVarInt(), buf.readFloat());
                // Read order matches write: id, then strength's beams and pull, then the shade,
                // then goesOn.
                side.add(new Side(id, strength, readShade(buf), buf.readBoolean()));
            }
            // Sources are copied to an immutable list here, while sides are copied by Knot's
            // compact constructor.
            knot.add(new Knot(family, continues, feeds, BeamMeetings.Kind.values()[kind], count, List.copyOf(source),
                    point, radius, aim, length, halfWidth, neck, pull, blast, lands, endless, age, shade, side));
        }

        // Both lists are returned immutable.
        return new CombinedBeamsPayload(List.copyOf(cut), List.copyOf(knot));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
