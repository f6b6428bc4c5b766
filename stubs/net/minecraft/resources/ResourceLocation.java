// Stand-in for Minecraft's ResourceLocation: a validated namespace:path id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;
import net.minecraft.ResourceLocationException;
import net.minecraft.network.codec.StreamCodec;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString);
    /**
     * Strings of any length are written and read here, while Minecraft builds this codec on its
     * UTF-8 string codec, which refuses strings over 32767 characters.
     */
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> {
                byte[] b = id.toString().getBytes(StandardCharsets.UTF_8);
                writeVarInt(buf, b.length);
                buf.writeBytes(b);
            },
            buf -> {
                byte[] b = new byte[readVarInt(buf)];
                buf.readBytes(b);
                return parse(new String(b, StandardCharsets.UTF_8));
            });

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    private static ResourceLocation createUntrusted(String namespace, String path) {
        if (!isValidNamespace(namespace)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return createUntrusted(namespace, path); }

    public static ResourceLocation withDefaultNamespace(String path) { return createUntrusted(DEFAULT_NAMESPACE, path); }

    public static ResourceLocation parse(String id) { return bySeparator(id, NAMESPACE_SEPARATOR); }

    public static ResourceLocation bySeparator(String id, char sep) {
        int i = id.indexOf(sep);
        if (i < 0) return createUntrusted(DEFAULT_NAMESPACE, id);
        String ns = id.substring(0, i), path = id.substring(i + 1);
        return createUntrusted(ns.isEmpty() ? DEFAULT_NAMESPACE : ns, path);
    }

    public static ResourceLocation tryParse(String id) {
        if (id == null) return null;
        try {
            return parse(id);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public static ResourceLocation tryBySeparator(String id, char sep) {
        try {
            return bySeparator(id, sep);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    public static DataResult<ResourceLocation> read(String id) {
        try {
            return DataResult.success(parse(id));
        } catch (ResourceLocationException e) {
            return DataResult.error(() -> "Not a valid resource location: " + id + " " + e.getMessage());
        }
    }

    public static boolean isValidNamespace(String ns) {
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false;
        }
        return true;
    }

    public static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false;
        }
        return true;
    }

    public static boolean isAllowedInResourceLocation(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public ResourceLocation withPath(String path) { return createUntrusted(namespace, path); }

    public ResourceLocation withPath(UnaryOperator<String> f) { return withPath(f.apply(path)); }

    public ResourceLocation withPrefix(String prefix) { return withPath(prefix + path); }

    public ResourceLocation withSuffix(String suffix) { return withPath(path + suffix); }

    public String toLanguageKey() { return namespace + "." + path; }

    public String toLanguageKey(String prefix) { return prefix + "." + toLanguageKey(); }

    public String toLanguageKey(String prefix, String suffix) { return prefix + "." + toLanguageKey() + "." + suffix; }

    public String toShortLanguageKey() { return namespace.equals(DEFAULT_NAMESPACE) ? path : toLanguageKey(); }

    public String toDebugFileName() { return toString().replace('/', '_').replace(':', '_'); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() { return namespace + ":" + path; }

    private static void writeVarInt(ByteBuf buf, int v) {
        while ((v & -128) != 0) {
            buf.writeByte(v & 127 | 128);
            v >>>= 7;
        }
        buf.writeByte(v);
    }

    private static int readVarInt(ByteBuf buf) {
        int v = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            v |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return v;
    }
}
