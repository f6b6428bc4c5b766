// Stand-in for Minecraft's Component: chat text made of own contents, a style and sibling components.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import org.jetbrains.annotations.Nullable;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    /**
     * Copies every sibling recursively, where the game's copy puts the same sibling objects into a
     * new list.
     */
    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents());
        copy.setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    /**
     * Built straight from the styled pieces in stored order, where the game goes through the
     * current Language, which can reorder bidirectional text.
     */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((style, text) -> {
            parts.add(FormattedCharSequence.forward(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    default List<Component> toFlatList() {
        List<Component> out = new ArrayList<>();
        visit((style, text) -> {
            if (!text.isEmpty()) out.add(literal(text).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> own = getContents().visit(consumer);
        if (own.isPresent()) return own;
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> own = getContents().visit(consumer, style);
        if (own.isPresent()) return own;
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static Component nullToEmpty(@Nullable String text) {
        return text != null ? literal(text) : CommonComponents.EMPTY;
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    /**
     * Passes the arguments on unchanged, where the game's version first turns each one that is not
     * a component, number, boolean or string into its String.valueOf text.
     */
    static MutableComponent translatableEscape(String key, Object... args) {
        return translatable(key, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /** JSON form of components, as chat and text displays store them. */
    class Serializer {
        private Serializer() {
        }

        /**
         * The registries argument is ignored here, where the game serializes with registry-aware
         * ops.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return ComponentSerialization.toJson(component).toString();
        }

        public static JsonElement serialize(Component component, HolderLookup.Provider registries) {
            return ComponentSerialization.toJson(component);
        }

        @Nullable
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : ComponentSerialization.fromJson(JsonParser.parseString(json));
        }

        @Nullable
        public static MutableComponent fromJson(@Nullable JsonElement json, HolderLookup.Provider registries) {
            return json == null ? null : ComponentSerialization.fromJson(json);
        }

        @Nullable
        public static MutableComponent fromJsonLenient(String json, HolderLookup.Provider registries) {
            return fromJson(json, registries);
        }
    }
}
