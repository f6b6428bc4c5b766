// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format (plain or gzip).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readNamed(input, accounter);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))), accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        write(tag, out);
        out.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    /** A tag with its type byte and no name, as the network form sends it. */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        return readPayload(type, input, accounter, 0);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    private static Tag readNamed(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        input.readUTF();
        return readPayload(type, input, accounter, 0);
    }

    private static Tag readPayload(byte type, DataInput input, NbtAccounter accounter, int depth) throws IOException {
        // The root payload is read at depth 0, and each list or compound level adds one. Depth is
        // checked against Tag.MAX_DEPTH and never goes through the accounter, so the maxDepth
        // given to NbtAccounter is ignored here. Minecraft's loaders call pushDepth and popDepth
        // instead.
        if (depth > Tag.MAX_DEPTH) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: accounter.accountBytes(9); return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT: accounter.accountBytes(10); return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT: accounter.accountBytes(12); return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(16); return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT: accounter.accountBytes(12); return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE: accounter.accountBytes(16); return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = input.readInt();
                accounter.accountBytes(24 + (long) n);
                byte[] bytes = new byte[n];
                input.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_STRING: {
                String s = input.readUTF();
                accounter.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int n = input.readInt();
                if (elementType == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                accounter.accountBytes(37 + 4L * n);
                List<Tag> list = new ArrayList<>(Math.min(n, 512));
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, input, accounter, depth + 1));
                return new ListTag(list, elementType);
            }
            case Tag.TAG_COMPOUND: {
                accounter.accountBytes(48);
                Map<String, Tag> map = new LinkedHashMap<>();
                byte t;
                while ((t = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    accounter.accountBytes(36 + 2L * key.length());
                    map.put(key, readPayload(t, input, accounter, depth + 1));
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = input.readInt();
                accounter.accountBytes(24 + 4L * n);
                int[] ints = new int[n];
                for (int i = 0; i < n; i++) ints[i] = input.readInt();
                return new IntArrayTag(ints);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = input.readInt();
                accounter.accountBytes(24 + 8L * n);
                long[] longs = new long[n];
                for (int i = 0; i < n; i++) longs[i] = input.readLong();
                return new LongArrayTag(longs);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
