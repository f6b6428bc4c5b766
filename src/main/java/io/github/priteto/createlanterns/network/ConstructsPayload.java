package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The constructs, each with its id, owner, light colours and {@link Light} timing, plus the owners'
 * {@link Will}s.
 */
public record ConstructsPayload(List<Entry> constructs, List<Will> wills) implements CustomPacketPayload {
    /**
     * One construct: its id, owner, whether it is being designed, its colour and second colour
     * ({@link #ONE_LIGHT} for a single-light construct), the {@link Light} timing and a name.
     */
    public record Entry(UUID id, UUID owner, boolean designing, int color, int color2, Light light,
                        String name) {
        /** {@code color2} when there's only one light. */
        public static final int ONE_LIGHT = -1;

        /** An unnamed single-light entry. */
        public Entry(UUID id, UUID owner, boolean designing, int color, Light light) {
            this(id, owner, designing, color, ONE_LIGHT, light, "");
        }

        /** An unnamed entry. */
        public Entry(UUID id, UUID owner, boolean designing, int color, int color2, Light light) {
            this(id, owner, designing, color, color2, light, "");
        }

        /** The spectrum of the first light. */
        public Spectrum band() {
            return GLRegistries.byHardLight(color);
        }

        /** True when this entry has two lights, and not one. */
        public boolean twoLights() {
            // Any color2 of -1, that is with all bits set, counts as one light, so that value
            // can't be used as a real second colour.
            return color2 != ONE_LIGHT;
        }

        /**
         * The spectrum of the second light, or {@link #band()} on a {@link #ONE_LIGHT one-light} entry.
         */
        public Spectrum second() {
            return twoLights() ? GLRegistries.byHardLight(color2) : band();
        }

        /**
         * The spectrum at {@code x}: with two lights, the second one from {@code middleX} on, else the
         * first.
         */
        public Spectrum bandAt(int x, int middleX) {
            // An integer form of x + 0.5 >= middleX / 2, comparing the column's centre with the
            // middle. With middleX 7, x 3 gives 7 >= 7 and takes the second light, while x 2 gives
            // 5 and keeps the first.
            return twoLights() && 2 * x + 1 >= middleX ? second() : band();
        }

        /** {@link #bandAt}'s raw colour. */
        public int colorAt(int x, int middleX) {
            // Uses the same test as bandAt, so the raw colour and the spectrum always pick the
            // same light.
            return twoLights() && 2 * x + 1 >= middleX ? color2 : color;
        }

        /**
         * This entry reduced to the single light at {@code x}; itself when it has only one light.
         */
        public Entry at(int x, int middleX) {
            // color2 becomes ONE_LIGHT, so the result's twoLights() is false. Id, owner, timing
            // and name carry over unchanged.
            return twoLights() ? new Entry(id, owner, designing, colorAt(x, middleX), ONE_LIGHT, light, name) : this;
        }

        static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, Entry>
                STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
                (buf, e) -> {
                    // Fields are written in this order, and the decoder below reads them back in
                    // the same order.
                    UUIDUtil.STREAM_CODEC.encode(buf, e.id);
                    UUIDUtil.STREAM_CODEC.encode(buf, e.owner);
                    buf.writeBoolean(e.designing);
                    buf.writeInt(e.color);
                    buf.writeInt(e.color2);
                    Light.STREAM_CODEC.encode(buf, e.light);
                    // Names are bounded to 32 characters, both when encoding and when decoding.
                    net.minecraft.network.codec.ByteBufCodecs.stringUtf8(32)
                            .encode(buf, e.name);
                },
                buf -> new Entry(UUIDUtil.STREAM_CODEC.decode(buf),
                        UUIDUtil.STREAM_CODEC.decode(buf), buf.readBoolean(), buf.readInt(),
                        buf.readInt(), Light.STREAM_CODEC.decode(buf),
                        net.minecraft.network.codec.ByteBufCodecs.stringUtf8(32)
                                .decode(buf)));
    }

    /**
     * The light's forming and dissolving, in game ticks. A light is fully formed when
     * {@code formTicks <= 0}, and never dissolving while {@code dissolvingAt < 0}.
     */
    public record Light(long formedAt, int formTicks, long dissolvingAt, int dissolveTicks) {
        /** A finished, never-changing light: formed, not dissolving. */
        public static final Light STEADY = new Light(0, 0, -1, 0);

        /** How formed the light is at {@code tick}, 0 at the onset to 1 once {@link #formTicks} pass. */
        public float formed(double tick) {
            // A formTicks of 0 or less means formed at once, with no division. With formedAt 100
            // and formTicks 20, tick 110 gives 0.5.
            return formTicks <= 0 ? 1f : (float) Math.clamp((tick - formedAt) / formTicks, 0, 1);
        }

        /** How dissolved the light is at {@code tick}: 0 while whole, 1 once {@link #dissolveTicks} pass. */
        public float dissolved(double tick) {
            // Math.max keeps a zero dissolveTicks from dividing by zero: 0 at dissolvingAt, then 1
            // a tick later.
            return dissolvingAt < 0
                    ? 0f
                    : (float) Math.clamp((tick - dissolvingAt) / Math.max(1, dissolveTicks), 0, 1);
        }

        /** True while the light is still forming or is dissolving at {@code tick}. */
        public boolean changing(double tick) {
            // Any dissolvingAt of 0 or more counts as changing, even once the light is fully
            // dissolved.
            return formed(tick) < 1f || dissolvingAt >= 0;
        }

        /**
         * Var-length fields still round-trip negative values such as dissolvingAt -1, but at their
         * widest length.
         */
        static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, Light>
                STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
                net.minecraft.network.codec.ByteBufCodecs.VAR_LONG, Light::formedAt,
                net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Light::formTicks,
                net.minecraft.network.codec.ByteBufCodecs.VAR_LONG, Light::dissolvingAt,
                net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Light::dissolveTicks,
                Light::new);
    }

    /**
     * An owner's will: {@code steadiness} and {@code shudder} as unsigned bytes (0..255), the ticks
     * {@code at} and {@code shudderAt}, and its {@code kind}.
     */
    public record Will(UUID owner, byte steadiness, long at, long shudderAt, byte shudder, byte kind) {
        public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, Will> STREAM_CODEC
                = net.minecraft.network.codec.StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Will::owner,
                net.minecraft.network.codec.ByteBufCodecs.BYTE, Will::steadiness,
                net.minecraft.network.codec.ByteBufCodecs.VAR_LONG, Will::at,
                net.minecraft.network.codec.ByteBufCodecs.VAR_LONG, Will::shudderAt,
                net.minecraft.network.codec.ByteBufCodecs.BYTE, Will::shudder,
                net.minecraft.network.codec.ByteBufCodecs.BYTE, Will::kind,
                Will::new);

        /** A fully steady will with no shudder. */
        public static Will steady(UUID owner) {
            // A steadiness of (byte) 0xFF reads back as 1.0 through steadinessFraction.
            return new Will(owner, (byte) 0xFF, 0, -4611686018427387904L, (byte) 0, (byte) 0);
        }

        /** {@code steadiness} as a fraction (0..1). */
        public float steadinessFraction() {
            // The & 0xFF mask reads the byte as unsigned, so (byte) 0xFF gives 255 / 255 = 1.0
            // rather than a negative fraction.
            return (steadiness & 0xFF) / 255f;
        }

        /** {@code shudder} as a fraction (0..1). */
        public float shudderFraction() {
            return (shudder & 0xFF) / 255f;
        }
    }

    public static final Type<ConstructsPayload> TYPE
            = new Type<>(CreateLanterns.id("constructs"));
    /**
     * More than 4096 constructs or 1024 wills fails to encode or decode, so senders must keep
     * lists within these caps.
     */
    public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, ConstructsPayload>
            STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
            Entry.STREAM_CODEC.apply(
                    net.minecraft.network.codec.ByteBufCodecs.list(4096)),
            ConstructsPayload::constructs,
            Will.STREAM_CODEC.apply(
                    net.minecraft.network.codec.ByteBufCodecs.list(1024)),
            ConstructsPayload::wills,
            ConstructsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
