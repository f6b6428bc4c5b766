// Stand-in for Minecraft's BlockModel: parses a block-model JSON's parent, textures and elements with Gson.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Direction;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class BlockModel {
    private final List<BlockElement> elements;
    @Nullable
    private final String parentLocation;
    public final Map<String, String> textureMap;
    public String name = "";

    public BlockModel(@Nullable String parentLocation, List<BlockElement> elements, Map<String, String> textureMap) {
        this.parentLocation = parentLocation;
        this.elements = elements;
        this.textureMap = textureMap;
    }

    public static BlockModel fromString(String json) {
        return fromStream(new StringReader(json));
    }

    public static BlockModel fromStream(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        String parent = root.has("parent") ? root.get("parent").getAsString() : null;
        Map<String, String> textures = new LinkedHashMap<>();
        if (root.has("textures")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("textures").entrySet()) {
                textures.put(e.getKey(), e.getValue().getAsString());
            }
        }
        List<BlockElement> elements = new ArrayList<>();
        if (root.has("elements")) {
            for (JsonElement e : root.getAsJsonArray("elements")) elements.add(element(e.getAsJsonObject()));
        }
        return new BlockModel(parent, elements, textures);
    }

    private static Vector3f vec(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        if (a == null || a.size() != 3) throw new JsonParseException("Expected 3 " + key + " values");
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    private static BlockElement element(JsonObject o) {
        Vector3f from = vec(o, "from");
        Vector3f to = vec(o, "to");
        BlockElementRotation rotation = null;
        if (o.has("rotation")) {
            JsonObject r = o.getAsJsonObject("rotation");
            Vector3f origin = vec(r, "origin").mul(0.0625f);
            Direction.Axis axis = Direction.Axis.valueOf(r.get("axis").getAsString().toUpperCase(Locale.ROOT));
            // Any angle is kept, unlike Minecraft, which throws JsonParseException unless it is 0,
            // ±22.5 or ±45.
            float angle = r.get("angle").getAsFloat();
            boolean rescale = r.has("rescale") && r.get("rescale").getAsBoolean();
            rotation = new BlockElementRotation(origin, axis, angle, rescale);
        }
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        if (o.has("faces")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("faces").entrySet()) {
                Direction side = Direction.valueOf(e.getKey().toUpperCase(Locale.ROOT));
                JsonObject f = e.getValue().getAsJsonObject();
                Direction cull = f.has("cullface") ? Direction.valueOf(f.get("cullface").getAsString().toUpperCase(Locale.ROOT)) : null;
                int tint = f.has("tintindex") ? f.get("tintindex").getAsInt() : -1;
                // A face without a texture gets an empty string, where Minecraft throws
                // JsonParseException.
                String texture = f.has("texture") ? f.get("texture").getAsString() : "";
                float[] uvs = null;
                if (f.has("uv")) {
                    JsonArray a = f.getAsJsonArray("uv");
                    // Only the first four uv values are read, where Minecraft throws
                    // JsonParseException unless there are exactly four.
                    uvs = new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat()};
                }
                // Any rotation is kept; Minecraft allows only 0, 90, 180 or 270.
                int rot = f.has("rotation") ? f.get("rotation").getAsInt() : 0;
                faces.put(side, new BlockElementFace(cull, tint, texture, new BlockFaceUV(uvs, rot)));
            }
        }
        boolean shade = !o.has("shade") || o.get("shade").getAsBoolean();
        // An element with no faces is accepted, where Minecraft throws JsonParseException.
        return new BlockElement(from, to, faces, rotation, shade);
    }

    public List<BlockElement> getElements() {
        return elements;
    }

    @Nullable
    public String getParentLocation() {
        return parentLocation;
    }
}
