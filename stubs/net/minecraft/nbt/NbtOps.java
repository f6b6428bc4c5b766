// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags (maps are compounds, int/long/byte lists become arrays).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    public Tag empty() { return EndTag.INSTANCE; }

    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input;
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_BYTE_ARRAY -> outOps.createByteList(ByteBuffer.wrap(((ByteArrayTag) input).getAsByteArray()));
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_LIST -> convertList(outOps, input);
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(IntStream.of(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(LongStream.of(((LongArrayTag) input).getAsLongArray()));
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    public Tag createNumeric(Number value) { return DoubleTag.valueOf(value.doubleValue()); }
    public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    public Tag createShort(short value) { return ShortTag.valueOf(value); }
    public Tag createInt(int value) { return IntTag.valueOf(value); }
    public Tag createLong(long value) { return LongTag.valueOf(value); }
    public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    public Tag createString(String value) { return StringTag.valueOf(value); }

    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        return mergeToList(list, List.of(value));
    }

    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        if (!(list instanceof CollectionTag<?>) && list != EndTag.INSTANCE) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        List<Tag> all = new ArrayList<>();
        if (list instanceof CollectionTag<?> c) all.addAll(c);
        all.addAll(values);
        return DataResult.success(createList(all.stream()));
    }

    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = map instanceof CompoundTag c ? c.shallowCopy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }

    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        CompoundTag out = map instanceof CompoundTag c ? c.shallowCopy() : new CompoundTag();
        List<Tag> badKeys = new ArrayList<>();
        values.forEach((k, v) -> {
            if (k instanceof StringTag) out.put(k.getAsString(), v);
            else badKeys.add(k);
        });
        if (!badKeys.isEmpty()) return DataResult.error(() -> "some keys are not strings: " + badKeys, out);
        return DataResult.success(out);
    }

    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            public Tag get(Tag key) { return c.get(key.getAsString()); }
            public Tag get(String key) { return c.get(key); }
            public Stream<Pair<Tag, Tag>> entries() { return c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))); }
            public String toString() { return "MapLike[" + c + "]"; }
        });
    }

    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Elements come back as stored, so a wrapper compound made by createList stays wrapped.
        // Minecraft's NbtOps unwraps single-key "" compounds when the list holds compounds.
        if (input instanceof CollectionTag<?> c) return DataResult.success(c.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list: " + input);
    }

    public Tag createList(Stream<Tag> input) {
        List<Tag> all = input.toList();
        if (all.isEmpty()) return new ListTag();
        byte first = all.get(0).getId();
        boolean same = all.stream().allMatch(t -> t.getId() == first);
        if (same && first == Tag.TAG_BYTE) {
            byte[] bytes = new byte[all.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = ((NumericTag) all.get(i)).getAsByte();
            return new ByteArrayTag(bytes);
        }
        if (same && first == Tag.TAG_INT) return new IntArrayTag(all.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
        if (same && first == Tag.TAG_LONG) return new LongArrayTag(all.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
        ListTag list = new ListTag();
        if (same) {
            list.addAll(all);
        } else {
            // Mixed element types: each is wrapped in a compound under an empty key, as the game does.
            for (Tag t : all) {
                // A compound that holds "" next to other keys is wrapped here too. Minecraft
                // passes such a compound through bare and wraps only one whose sole key is "", so
                // {"":1,a:2} differs between the two.
                if (t instanceof CompoundTag c && !c.contains("")) {
                    list.add(c);
                } else {
                    CompoundTag wrap = new CompoundTag();
                    wrap.put("", t);
                    list.add(wrap);
                }
            }
        }
        return list;
    }

    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        if (input instanceof ByteArrayTag t) return DataResult.success(ByteBuffer.wrap(t.getAsByteArray()));
        return DynamicOps.super.getByteBuffer(input);
    }

    public Tag createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        byte[] bytes = new byte[input.capacity()];
        copy.get(0, bytes, 0, bytes.length);
        return new ByteArrayTag(bytes);
    }

    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag t) return DataResult.success(IntStream.of(t.getAsIntArray()));
        return DynamicOps.super.getIntStream(input);
    }

    public Tag createIntList(IntStream input) { return new IntArrayTag(input.toArray()); }

    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag t) return DataResult.success(LongStream.of(t.getAsLongArray()));
        return DynamicOps.super.getLongStream(input);
    }

    public Tag createLongList(LongStream input) { return new LongArrayTag(input.toArray()); }

    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = c.shallowCopy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public String toString() { return "NBT"; }
}
