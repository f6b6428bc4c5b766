package io.github.priteto.createlanterns.config;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/** Writes the config settings, and their translation keys, under its own prefix. */
final class Spec {

    static final String KEYS = "createlanterns.configuration.";

    final ModConfigSpec.Builder builder;
    private final Deque<String> keys = new ArrayDeque<>();
    @Nullable
    private String nextKey;

    /**
     * Names the builder the settings are written into.
     *
     * @param builder the builder
     */
    Spec(ModConfigSpec.Builder builder) {
        this.builder = builder;
    }

    /**
     * Opens a section of the config.
     *
     * @param name its name
     * @param comment a description
     * @return itself
     */
    Spec push(String name, String... comment) {
        keys.addLast(name);

        if (comment.length > 0) {
            builder.comment(comment);
        }
        builder.translation(key()).push(name);
        return this;
    }

    /**
     * Opens a section of the config whose settings take their translation keys from another
     * section.
     *
     * @param name its name
     * @param shared the section whose keys its settings use
     * @param comment a description
     * @return itself
     */
    Spec pushShared(String name, String shared, String... comment) {
        String own = key() + "." + name;
        keys.addLast(shared);

        if (comment.length > 0) {
            builder.comment(comment);
        }
        builder.translation(own).push(name);
        return this;
    }

    /**
     * Closes the section opened last.
     *
     * @return itself
     */
    Spec pop() {
        keys.removeLast();
        builder.pop();
        return this;
    }

    /**
     * Gives the next setting the given translation key, under the prefix, in place of its own.
     *
     * @param key the key, after the prefix
     * @return itself
     */
    Spec key(String key) {
        nextKey = KEYS + key;
        return this;
    }

    /**
     * A setting that can only be true or false.
     *
     * @param name its name
     * @param value its default
     * @param comment a description
     * @return the setting
     */
    ModConfigSpec.BooleanValue flag(String name, boolean value, String... comment) {
        return named(name, comment).define(name, value);
    }

    /**
     * A setting that can only be a whole number between limits.
     *
     * @param name its name
     * @param value its default
     * @param min its smallest
     * @param max its largest
     * @param comment a description
     * @return the setting
     */
    ModConfigSpec.IntValue whole(String name, int value, int min, int max, String... comment) {
        return named(name, comment).defineInRange(name, value, min, max);
    }

    /**
     * A setting that can only be a number between limits.
     *
     * @param name its name
     * @param value its default
     * @param min its smallest
     * @param max its largest
     * @param comment a description
     * @return the setting
     */
    ModConfigSpec.DoubleValue number(String name, double value, double min, double max, String... comment) {
        return named(name, comment).defineInRange(name, value, min, max);
    }

    /**
     * A setting that can only be one of a set of words.
     *
     * @param name its name
     * @param value its default
     * @param comment a description
     * @param <T> the words
     * @return the setting
     */
    <T extends Enum<T>> ModConfigSpec.EnumValue<T> choice(String name, T value, String... comment) {
        return named(name, comment).defineEnum(name, value);
    }

    /**
     * A setting that can be any list of words.
     *
     * @param name its name
     * @param value its default
     * @param example what an added entry looks like
     * @param valid which entries are allowed
     * @param comment a description
     * @return the setting
     */
    ModConfigSpec.ConfigValue<List<? extends String>> ids(
            String name, List<String> value, String example, Predicate<Object> valid, String... comment) {
        return named(name, comment)
                .defineListAllowEmpty(List.of(name), () -> value, () -> example, valid);
    }

    /**
     * A setting that can be any list of whole numbers.
     *
     * @param name its name
     * @param value its default
     * @param min its smallest
     * @param max its largest
     * @param example what an added entry looks like
     * @param comment a description
     * @return the setting
     */
    ModConfigSpec.ConfigValue<List<? extends Number>> intList(
            String name, List<Integer> value, int min, int max, int example, String... comment) {
        return named(name, comment)
                .defineListAllowEmpty(
                        List.of(name),
                        () -> value,
                        () -> example,
                        entry -> entry instanceof Integer || entry instanceof Long
                                ? ((Number) entry).longValue() >= min
                                        && ((Number) entry).longValue() <= max
                                : false);
    }

    /**
     * Begins a setting's translation key and comment.
     *
     * @param name its name
     * @param comment a description
     * @return the builder, with its key
     */
    private ModConfigSpec.Builder named(String name, String... comment) {
        String key = nextKey != null ? nextKey : key() + "." + name;
        nextKey = null;

        if (comment.length > 0) {
            builder.comment(comment);
        }
        return builder.translation(key);
    }

    /**
     * The translation key of the section this writes into.
     *
     * @return the key
     */
    private String key() {
        return keys.isEmpty()
                ? KEYS.substring(0, KEYS.length() - 1)
                : KEYS + String.join(".", keys);
    }
}
