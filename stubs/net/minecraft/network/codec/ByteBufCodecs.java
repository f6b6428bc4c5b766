// Stand-in for Minecraft's ByteBufCodecs: the stock buffer codecs (numbers, strings, NBT, collections, registry entries).
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.resources.ResourceKey;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of(ByteBuf::writeShort, ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    /**
     * No length check is made here. Minecraft's BYTE_ARRAY rejects a declared length larger than
     * the bytes left in the buffer before it allocates the array.
     */
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(
            (buf, bytes) -> { VarInt.write(buf, bytes.length); buf.writeBytes(bytes); },
            buf -> { byte[] bytes = new byte[VarInt.read(buf)]; buf.readBytes(bytes); return bytes; });
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of((buf, tag) -> FriendlyByteBuf.writeNbt(buf, tag), buf -> FriendlyByteBuf.readNbt(buf));
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(tag -> {
        if (tag instanceof CompoundTag compound) return compound;
        throw new DecoderException("Not a compound tag: " + tag);
    }, tag -> tag);
    /**
     * This is the same codec as COMPOUND_TAG in this stub. Minecraft's trusted variant reads
     * without the NBT size accounting that COMPOUND_TAG applies.
     */
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = COMPOUND_TAG;
    /**
     * Any tag that is not a compound decodes to empty here. Minecraft reads only the end tag as
     * empty and fails on other kinds of tag.
     */
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = TAG.map(
            tag -> tag instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty(),
            optional -> optional.<Tag>map(t -> t).orElse(EndTag.INSTANCE));
    StreamCodec<ByteBuf, Vector3f> VECTOR3F = StreamCodec.of((buf, v) -> FriendlyByteBuf.writeVector3f(buf, v), buf -> FriendlyByteBuf.readVector3f(buf));
    StreamCodec<ByteBuf, Quaternionf> QUATERNIONF = StreamCodec.of(
            (buf, q) -> { buf.writeFloat(q.x); buf.writeFloat(q.y); buf.writeFloat(q.z); buf.writeFloat(q.w); },
            buf -> new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of(
                (buf, bytes) -> {
                    if (bytes.length > maxSize) throw new EncoderException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
                    VarInt.write(buf, bytes.length);
                    buf.writeBytes(bytes);
                },
                buf -> {
                    int size = VarInt.read(buf);
                    if (size > maxSize) throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
                    byte[] bytes = new byte[size];
                    buf.readBytes(bytes);
                    return bytes;
                });
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return fromCodec(NbtOps.INSTANCE, codec);
    }

    /**
     * This is the same as fromCodec in this stub. Minecraft's trusted form drops the NBT size
     * limit that fromCodec applies when reading.
     */
    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        return fromCodec(codec);
    }

    static <T> StreamCodec<ByteBuf, T> fromCodec(DynamicOps<Tag> ops, Codec<T> codec) {
        return TAG.map(
                tag -> codec.parse(ops, tag).getOrThrow(message -> new DecoderException("Failed to decode: " + message + " " + tag)),
                value -> codec.encodeStart(ops, value).getOrThrow(message -> new EncoderException("Failed to encode: " + message + " " + value)));
    }

    /**
     * The codec works with plain NBT ops here and never uses the buffer's registry access.
     * Minecraft builds registry-aware ops from buf.registryAccess(), so registry references inside
     * the value can be encoded and decoded.
     */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return fromCodec(codec).cast();
    }

    /**
     * This is the same as fromCodecWithRegistries in this stub. Minecraft's trusted form reads
     * without the NBT size limit.
     */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistriesTrusted(Codec<T> codec) {
        return fromCodecWithRegistries(codec);
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return new StreamCodec<>() {
            public Optional<V> decode(B buf) {
                return buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty();
            }

            public void encode(B buf, Optional<V> value) {
                buf.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buf, v));
            }
        };
    }

    static int readCount(ByteBuf buf, int max) {
        int count = VarInt.read(buf);
        if (count > max) throw new DecoderException(count + " elements exceeded max size of: " + max);
        return count;
    }

    static void writeCount(ByteBuf buf, int count, int max) {
        if (count > max) throw new EncoderException(count + " elements exceeded max size of: " + max);
        VarInt.write(buf, count);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int max) {
        return new StreamCodec<>() {
            public C decode(B buf) {
                int count = readCount(buf, max);
                C out = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < count; i++) out.add(codec.decode(buf));
                return out;
            }

            public void encode(B buf, C values) {
                writeCount(buf, values.size(), max);
                for (V v : values) codec.encode(buf, v);
            }
        };
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(IntFunction<C> factory) {
        return codec -> collection(factory, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> collection(ArrayList::new, codec, max);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int max) {
        return new StreamCodec<>() {
            public M decode(B buf) {
                int count = readCount(buf, max);
                M out = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < count; i++) {
                    K k = keyCodec.decode(buf);
                    V v = valueCodec.decode(buf);
                    out.put(k, v);
                }
                return out;
            }

            public void encode(B buf, M values) {
                writeCount(buf, values.size(), max);
                values.forEach((k, v) -> {
                    keyCodec.encode(buf, k);
                    valueCodec.encode(buf, v);
                });
            }
        };
    }

    static <B extends ByteBuf, L, R> StreamCodec<B, Either<L, R>> either(StreamCodec<? super B, L> left, StreamCodec<? super B, R> right) {
        return new StreamCodec<>() {
            public Either<L, R> decode(B buf) {
                return buf.readBoolean() ? Either.left(left.decode(buf)) : Either.right(right.decode(buf));
            }

            public void encode(B buf, Either<L, R> value) {
                value.ifLeft(l -> {
                    buf.writeBoolean(true);
                    left.encode(buf, l);
                }).ifRight(r -> {
                    buf.writeBoolean(false);
                    right.encode(buf, r);
                });
            }
        };
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return new StreamCodec<>() {
            public T decode(ByteBuf buf) { return byId.apply(VarInt.read(buf)); }
            public void encode(ByteBuf buf, T value) { VarInt.write(buf, toId.applyAsInt(value)); }
        };
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(net.minecraft.core.IdMapper<T> ids) {
        return idMapper(ids::byId, ids::getId);
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return new StreamCodec<>() {
            public T decode(RegistryFriendlyByteBuf buf) {
                Registry<T> registry = buf.registryAccess().registryOrThrow(key);
                int id = VarInt.read(buf);
                T value = registry.byId(id);
                if (value == null) throw new DecoderException("No entry " + id + " in " + key);
                return value;
            }

            public void encode(RegistryFriendlyByteBuf buf, T value) {
                Registry<T> registry = buf.registryAccess().registryOrThrow(key);
                VarInt.write(buf, registry.getId(value));
            }
        };
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        return new StreamCodec<>() {
            public Holder<T> decode(RegistryFriendlyByteBuf buf) {
                Registry<T> registry = buf.registryAccess().registryOrThrow(key);
                int id = VarInt.read(buf);
                return registry.getHolder(id).<Holder<T>>map(h -> h).orElseThrow(() -> new DecoderException("No entry " + id + " in " + key));
            }

            public void encode(RegistryFriendlyByteBuf buf, Holder<T> holder) {
                Registry<T> registry = buf.registryAccess().registryOrThrow(key);
                VarInt.write(buf, registry.getId(holder.value()));
            }
        };
    }
}
