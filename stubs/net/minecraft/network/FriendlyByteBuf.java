// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf wrapper with the game's extra read/write helpers (varints, strings, UUIDs, positions, NBT).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf getSource() {
        return source;
    }

    // ---- the game's helpers ----

    public static int readVarInt(ByteBuf buf) {
        return VarInt.read(buf);
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        VarInt.write(buf, value);
    }

    public int readVarInt() {
        return VarInt.read(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(source, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(source);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(source, value);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(source, maxLength);
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        Utf8String.write(source, text, maxLength);
        return this;
    }

    public static UUID readUUID(ByteBuf buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }

    public static void writeUUID(ByteBuf buf, UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return readUUID(source);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeUUID(source, id);
        return this;
    }

    public static BlockPos readBlockPos(ByteBuf buf) {
        return BlockPos.of(buf.readLong());
    }

    public static void writeBlockPos(ByteBuf buf, BlockPos pos) {
        buf.writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return readBlockPos(source);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeBlockPos(source, pos);
        return this;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public byte[] readByteArray() {
        return readByteArray(source.readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public int[] readVarIntArray() {
        // No limit is checked on the count here; the game's readVarIntArray throws a
        // DecoderException when the count exceeds the readable bytes.
        int[] values = new int[readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public long[] readLongArray() {
        // No limit is checked on the count here; the game's readLongArray throws a
        // DecoderException when the count exceeds the readable bytes divided by 8.
        long[] values = new long[readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = source.readLong();
        return values;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long v : values) source.writeLong(v);
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public static Vector3f readVector3f(ByteBuf buf) {
        return new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void writeVector3f(ByteBuf buf, Vector3f v) {
        buf.writeFloat(v.x());
        buf.writeFloat(v.y());
        buf.writeFloat(v.z());
    }

    public Vector3f readVector3f() {
        return readVector3f(source);
    }

    public void writeVector3f(Vector3f v) {
        writeVector3f(source, v);
    }

    public static net.minecraft.world.phys.Vec3 readVec3(ByteBuf buf) {
        return new net.minecraft.world.phys.Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void writeVec3(ByteBuf buf, net.minecraft.world.phys.Vec3 v) {
        buf.writeDouble(v.x());
        buf.writeDouble(v.y());
        buf.writeDouble(v.z());
    }

    public net.minecraft.world.phys.Vec3 readVec3() {
        return readVec3(source);
    }

    public void writeVec3(net.minecraft.world.phys.Vec3 v) {
        writeVec3(source, v);
    }

    @Nullable
    public static Tag readNbt(ByteBuf buf) {
        try {
            return NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.create(2097152L));
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    public static void writeNbt(ByteBuf buf, @Nullable Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? net.minecraft.nbt.EndTag.INSTANCE : tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
    }

    @Nullable
    public CompoundTag readNbt() {
        Tag tag = readNbt(source);
        if (tag == null || tag instanceof net.minecraft.nbt.EndTag) return null;
        if (tag instanceof CompoundTag compound) return compound;
        throw new DecoderException("Not a compound tag: " + tag);
    }

    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        writeNbt(source, tag);
        return this;
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        C out = factory.apply(size);
        for (int i = 0; i < size; i++) out.add(reader.decode(this));
        return out;
    }

    public <T> void writeCollection(Collection<T> values, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T v : values) writer.encode(this, v);
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readCollection(ArrayList::new, reader);
    }

    public <K, V, M extends Map<K, V>> M readMap(IntFunction<M> factory, StreamDecoder<? super FriendlyByteBuf, K> keys,
                                                 StreamDecoder<? super FriendlyByteBuf, V> values) {
        int size = readVarInt();
        M out = factory.apply(size);
        for (int i = 0; i < size; i++) out.put(keys.decode(this), values.decode(this));
        return out;
    }

    public <K, V> Map<K, V> readMap(StreamDecoder<? super FriendlyByteBuf, K> keys, StreamDecoder<? super FriendlyByteBuf, V> values) {
        return readMap(HashMap::new, keys, values);
    }

    public <K, V> void writeMap(Map<K, V> map, StreamEncoder<? super FriendlyByteBuf, K> keys, StreamEncoder<? super FriendlyByteBuf, V> values) {
        writeVarInt(map.size());
        map.forEach((k, v) -> {
            keys.encode(this, k);
            values.encode(this, v);
        });
    }

    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return source.readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty();
    }

    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        source.writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.encode(this, v));
    }

    @Nullable
    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return source.readBoolean() ? reader.decode(this) : null;
    }

    public <T> void writeNullable(@Nullable T value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        source.writeBoolean(value != null);
        if (value != null) writer.encode(this, value);
    }

    public <T> T readById(IntFunction<T> byId) {
        return byId.apply(readVarInt());
    }

    public <T> FriendlyByteBuf writeById(java.util.function.ToIntFunction<T> toId, T value) {
        return writeVarInt(toId.applyAsInt(value));
    }

    // ---- plain ByteBuf, passed on to the wrapped buffer ----

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public io.netty.buffer.ByteBuf capacity(int a0) {
        io.netty.buffer.ByteBuf r = source.capacity(a0);
        return r == source ? this : r;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) {
        io.netty.buffer.ByteBuf r = source.order(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf unwrap() {
        io.netty.buffer.ByteBuf r = source.unwrap();
        return r == source ? this : r;
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public io.netty.buffer.ByteBuf asReadOnly() {
        io.netty.buffer.ByteBuf r = source.asReadOnly();
        return r == source ? this : r;
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public io.netty.buffer.ByteBuf readerIndex(int a0) {
        io.netty.buffer.ByteBuf r = source.readerIndex(a0);
        return r == source ? this : r;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public io.netty.buffer.ByteBuf writerIndex(int a0) {
        io.netty.buffer.ByteBuf r = source.writerIndex(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setIndex(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setIndex(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    @Override
    public io.netty.buffer.ByteBuf clear() {
        io.netty.buffer.ByteBuf r = source.clear();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf markReaderIndex() {
        io.netty.buffer.ByteBuf r = source.markReaderIndex();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf resetReaderIndex() {
        io.netty.buffer.ByteBuf r = source.resetReaderIndex();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf markWriterIndex() {
        io.netty.buffer.ByteBuf r = source.markWriterIndex();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf resetWriterIndex() {
        io.netty.buffer.ByteBuf r = source.resetWriterIndex();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf discardReadBytes() {
        io.netty.buffer.ByteBuf r = source.discardReadBytes();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf discardSomeReadBytes() {
        io.netty.buffer.ByteBuf r = source.discardSomeReadBytes();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf ensureWritable(int a0) {
        io.netty.buffer.ByteBuf r = source.ensureWritable(a0);
        return r == source ? this : r;
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) {
        io.netty.buffer.ByteBuf r = source.setBoolean(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setByte(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setByte(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setShort(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setShort(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setShortLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setMedium(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setMedium(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setMediumLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setInt(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setInt(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setIntLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setLong(int a0, long a1) {
        io.netty.buffer.ByteBuf r = source.setLong(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) {
        io.netty.buffer.ByteBuf r = source.setLongLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setChar(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setChar(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setFloat(int a0, float a1) {
        io.netty.buffer.ByteBuf r = source.setFloat(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setDouble(int a0, double a1) {
        io.netty.buffer.ByteBuf r = source.setDouble(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public io.netty.buffer.ByteBuf setZero(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setZero(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(int a0) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readSlice(int a0) {
        io.netty.buffer.ByteBuf r = source.readSlice(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readRetainedSlice(int a0) {
        io.netty.buffer.ByteBuf r = source.readRetainedSlice(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] a0) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        io.netty.buffer.ByteBuf r = source.readBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf skipBytes(int a0) {
        io.netty.buffer.ByteBuf r = source.skipBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBoolean(boolean a0) {
        io.netty.buffer.ByteBuf r = source.writeBoolean(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeByte(int a0) {
        io.netty.buffer.ByteBuf r = source.writeByte(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeShort(int a0) {
        io.netty.buffer.ByteBuf r = source.writeShort(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeShortLE(int a0) {
        io.netty.buffer.ByteBuf r = source.writeShortLE(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeMedium(int a0) {
        io.netty.buffer.ByteBuf r = source.writeMedium(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeMediumLE(int a0) {
        io.netty.buffer.ByteBuf r = source.writeMediumLE(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeInt(int a0) {
        io.netty.buffer.ByteBuf r = source.writeInt(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeIntLE(int a0) {
        io.netty.buffer.ByteBuf r = source.writeIntLE(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeLong(long a0) {
        io.netty.buffer.ByteBuf r = source.writeLong(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeLongLE(long a0) {
        io.netty.buffer.ByteBuf r = source.writeLongLE(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeChar(int a0) {
        io.netty.buffer.ByteBuf r = source.writeChar(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeFloat(float a0) {
        io.netty.buffer.ByteBuf r = source.writeFloat(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeDouble(double a0) {
        io.netty.buffer.ByteBuf r = source.writeDouble(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf writeZero(int a0) {
        io.netty.buffer.ByteBuf r = source.writeZero(a0);
        return r == source ? this : r;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf copy() {
        io.netty.buffer.ByteBuf r = source.copy();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf copy(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.copy(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf slice() {
        io.netty.buffer.ByteBuf r = source.slice();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice() {
        io.netty.buffer.ByteBuf r = source.retainedSlice();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf slice(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.slice(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.retainedSlice(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf duplicate() {
        io.netty.buffer.ByteBuf r = source.duplicate();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retainedDuplicate() {
        io.netty.buffer.ByteBuf r = source.retainedDuplicate();
        return r == source ? this : r;
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    @Override
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public boolean equals(java.lang.Object a0) {
        return source.equals(a0);
    }

    @Override
    public int compareTo(io.netty.buffer.ByteBuf a0) {
        return source.compareTo(a0);
    }

    @Override
    public java.lang.String toString() {
        return source.toString();
    }

    @Override
    public io.netty.buffer.ByteBuf retain(int a0) {
        io.netty.buffer.ByteBuf r = source.retain(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retain() {
        io.netty.buffer.ByteBuf r = source.retain();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf touch() {
        io.netty.buffer.ByteBuf r = source.touch();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf touch(java.lang.Object a0) {
        io.netty.buffer.ByteBuf r = source.touch(a0);
        return r == source ? this : r;
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int a0) {
        return source.release(a0);
    }

}
