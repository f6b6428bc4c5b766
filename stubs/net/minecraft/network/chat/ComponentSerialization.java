// Stand-in for Minecraft's ComponentSerialization: component codecs over a simple JSON form (text/translate/with/extra/style).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, JsonOps.INSTANCE.convertTo(ops, toJson(input)));
        }

        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(fromJson(ops.convertTo(JsonOps.INSTANCE, input)), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a component: " + input + " (" + e.getMessage() + ")");
            }
        }
    };
    /**
     * The same structured codec here, where the game's flat codec stores the component as one JSON
     * string.
     */
    public static final Codec<Component> FLAT_CODEC = CODEC;
    /**
     * Sends the component as a UTF-8 JSON string, where the game's trusted codecs send it as NBT.
     */
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC =
            ByteBufCodecs.STRING_UTF8.map(s -> fromJson(com.google.gson.JsonParser.parseString(s)), c -> toJson(c).toString());
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = TRUSTED_CONTEXT_FREE_STREAM_CODEC.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private ComponentSerialization() {
    }

    public static JsonElement toJson(Component component) {
        JsonObject json = new JsonObject();
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents t) {
            json.addProperty("translate", t.getKey());
            if (t.getFallback() != null) json.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs()) {
                    if (arg instanceof Component c) with.add(toJson(c));
                    else if (arg instanceof Number n) with.add(new JsonPrimitive(n));
                    else if (arg instanceof Boolean b) with.add(new JsonPrimitive(b));
                    else with.add(new JsonPrimitive(String.valueOf(arg)));
                }
                json.add("with", with);
            }
        } else if (contents instanceof PlainTextContents p) {
            json.addProperty("text", p.text());
        } else {
            // Content other than translatable or plain text becomes empty text here, where the
            // game's codec keeps it.
            json.addProperty("text", "");
        }
        // Only color, the five flags and insertion are written, where the game's codec also writes
        // click and hover events and font.
        Style style = component.getStyle();
        if (style.getColor() != null) json.addProperty("color", style.getColor().serialize());
        if (style.bold != null) json.addProperty("bold", style.bold);
        if (style.italic != null) json.addProperty("italic", style.italic);
        if (style.underlined != null) json.addProperty("underlined", style.underlined);
        if (style.strikethrough != null) json.addProperty("strikethrough", style.strikethrough);
        if (style.obfuscated != null) json.addProperty("obfuscated", style.obfuscated);
        if (style.insertion != null) json.addProperty("insertion", style.insertion);
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : component.getSiblings()) extra.add(toJson(sibling));
            json.add("extra", extra);
        }
        return json;
    }

    public static MutableComponent fromJson(JsonElement json) {
        if (json instanceof JsonPrimitive p) return Component.literal(p.getAsString());
        // Each element becomes a sibling of an empty root, so later ones don't take the first
        // one's style as in the game, and an empty array is accepted, which the game rejects.
        if (json instanceof JsonArray a) {
            MutableComponent out = Component.empty();
            for (JsonElement e : a) out.append(fromJson(e));
            return out;
        }
        if (!(json instanceof JsonObject o)) throw new IllegalArgumentException("Not a component: " + json);
        MutableComponent out;
        if (o.has("translate")) {
            Object[] args = TranslatableContents.NO_ARGS;
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement e = with.get(i);
                    args[i] = e instanceof JsonPrimitive p
                            ? (p.isNumber() ? p.getAsNumber() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString())
                            : fromJson(e);
                }
            }
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            out = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
        } else {
            out = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style style = Style.EMPTY;
        if (o.has("color")) style = style.withColor(TextColor.parseColor(o.get("color").getAsString()).result().orElse(null));
        if (o.has("bold")) style = style.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) style = style.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) style = style.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) style = style.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) style = style.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("insertion")) style = style.withInsertion(o.get("insertion").getAsString());
        out.setStyle(style);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) out.append(fromJson(e));
        return out;
    }
}
