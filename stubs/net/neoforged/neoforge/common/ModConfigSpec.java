// Stand-in for NeoForge's ModConfigSpec: a layout of typed settings with defaults, ranges and comments, read from and written to a toml config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;
import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec implements IConfigSpec {
    private final Config values;
    private final List<ConfigValue<?>> all;
    private CommentedConfig loaded;

    private final List<Pair<List<String>, String>> sectionComments;

    ModConfigSpec(Config values, List<ConfigValue<?>> all, List<Pair<List<String>, String>> sectionComments) {
        this.values = values;
        this.all = all;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : all) {
            value.spec = this;
        }
    }

    /** The tree of settings: sections are configs, leaves are ConfigValue objects. */
    public UnmodifiableConfig getValues() {
        return values.unmodifiable();
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    @Override
    public boolean isEmpty() {
        return all.isEmpty();
    }

    @Override
    public boolean correct(CommentedConfig config) {
        boolean changed = false;
        // Keys the spec does not define stay in the config here; NeoForge's correction removes
        // them.
        for (ConfigValue<?> value : all) {
            Object raw = config.get(value.path);
            // A number outside its range is reset to the default here; NeoForge clamps it to the
            // nearest bound instead.
            if (raw == null || !value.accepts(raw)) {
                config.set(value.path, value.storedDefault());
                changed = true;
            }
            String comment = value.fullComment();
            if (comment != null && !comment.equals(config.getComment(value.path))) {
                config.setComment(value.path, comment);
                changed = true;
            }
        }
        for (Pair<List<String>, String> section : sectionComments) {
            if (config.get(section.getLeft()) != null && !section.getRight().equals(config.getComment(section.getLeft()))) {
                config.setComment(section.getLeft(), section.getRight());
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        this.loaded = config;
        for (ConfigValue<?> value : all) {
            value.cached = null;
        }
    }

    public void save() {
        if (loaded instanceof FileConfig file) {
            file.save();
        }
    }

    public static class Builder {
        private final Config values = Config.inMemory();
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> current = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();
        private String translation;
        private boolean worldRestart;
        private boolean gameRestart;

        public Builder comment(String comment) {
            this.comment.add(comment);
            return this;
        }

        public Builder comment(String... comment) {
            this.comment.addAll(Arrays.asList(comment));
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder worldRestart() {
            this.worldRestart = true;
            return this;
        }

        public Builder gameRestart() {
            this.gameRestart = true;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            current.addAll(path);
            if (!comment.isEmpty()) {
                values.set(current, values.get(current) instanceof Config c ? c : Config.inMemory());
                sectionComments.add(Pair.of(List.copyOf(current), String.join("\n", comment)));
            }
            clearPending();
            return this;
        }

        private final List<Pair<List<String>, String>> sectionComments = new ArrayList<>();

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > current.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + current.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                current.removeLast();
            }
            return this;
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T made = consumer.apply(this);
            return Pair.of(made, build());
        }

        public ModConfigSpec build() {
            // Pending comments, translation or restart flags with no value after them are dropped
            // here; NeoForge's build throws if any are left unused.
            return new ModConfigSpec(values, List.copyOf(all), List.copyOf(sectionComments));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(split(path), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(full(path), () -> defaultValue, o -> type.isInstance(o)));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(full(split(path)), () -> defaultValue, validator));
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(new ConfigValue<>(full(split(path)), defaultSupplier, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(full(split(path)), () -> defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            range(min, max);
            return add(new IntValue(full(split(path)), () -> defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            range(min, max);
            return add(new LongValue(full(split(path)), () -> defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            range(min, max);
            return add(new DoubleValue(full(split(path)), () -> defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return defineEnum(split(path), defaultValue);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(List<String> path, V defaultValue) {
            comment.add("Allowed Values: " + String.join(", ",
                    Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList()));
            return add(new EnumValue<>(full(path), () -> defaultValue, defaultValue.getDeclaringClass()));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> defaultSupplier, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // The newElementSupplier argument is ignored in this stub, and in defineListAllowEmpty
            // below; NeoForge keeps it to create entries when a list is edited.
            return defineList(path, defaultSupplier, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator, true);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(path, defaultSupplier, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator, boolean allowEmpty) {
            return add(new ConfigValue<>(full(path), defaultSupplier, o -> o instanceof List<?> list
                    && (allowEmpty || !list.isEmpty()) && list.stream().allMatch(elementValidator)));
        }

        private void range(Comparable<?> min, Comparable<?> max) {
            comment.add("Range: " + min + " ~ " + max);
        }

        private List<String> full(List<String> path) {
            List<String> full = new ArrayList<>(current);
            full.addAll(path);
            return full;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.get(value.path) != null) {
                throw new IllegalArgumentException("Config value " + String.join(".", value.path) + " is defined twice");
            }
            value.comment = comment.isEmpty() ? null : String.join("\n", comment);
            value.translation = translation;
            value.worldRestart = worldRestart;
            value.gameRestart = gameRestart;
            values.set(value.path, value);
            all.add(value);
            clearPending();
            return value;
        }

        private void clearPending() {
            comment.clear();
            translation = null;
            worldRestart = false;
            gameRestart = false;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        ModConfigSpec spec;
        String comment;
        String translation;
        boolean worldRestart;
        boolean gameRestart;
        T cached;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public String getTranslationKey() {
            return translation;
        }

        public boolean needsWorldRestart() {
            return worldRestart;
        }

        @Override
        public T get() {
            // A value outside any built spec gets IllegalStateException here; NeoForge throws
            // NullPointerException saying the spec is not built yet.
            if (spec == null || spec.loaded == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            if (cached == null) {
                Object raw = spec.loaded.get(path);
                // A stored value that fails the validator is swapped for the default here;
                // NeoForge returns the stored value as is and leaves repair to correct.
                cached = raw == null || !accepts(raw) ? getDefault() : fromStored(raw);
            }
            return cached;
        }

        public T getRaw() {
            return get();
        }

        public void set(T value) {
            if (spec == null || spec.loaded == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            spec.loaded.set(path, toStored(value));
            cached = null;
        }

        public void save() {
            if (spec == null || spec.loaded == null) {
                throw new IllegalStateException("Cannot save config value before config is loaded.");
            }
            spec.save();
        }

        public void clearCache() {
            cached = null;
        }

        boolean accepts(Object raw) {
            return validator.test(raw);
        }

        @SuppressWarnings("unchecked")
        T fromStored(Object raw) {
            if (raw instanceof Collection<?> list) {
                return (T) new ArrayList<>(list);
            }
            return (T) raw;
        }

        Object toStored(T value) {
            return value;
        }

        Object storedDefault() {
            return toStored(getDefault());
        }

        String fullComment() {
            return comment;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier, o -> o instanceof Boolean);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return getAsBoolean();
        }

        public boolean isFalse() {
            return !getAsBoolean();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier, int min, int max) {
            super(path, defaultSupplier, o -> (o instanceof Integer || o instanceof Long)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max);
        }

        @Override
        Integer fromStored(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> implements LongSupplier {
        LongValue(List<String> path, Supplier<Long> defaultSupplier, long min, long max) {
            super(path, defaultSupplier, o -> (o instanceof Integer || o instanceof Long)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max);
        }

        @Override
        Long fromStored(Object raw) {
            return ((Number) raw).longValue();
        }

        @Override
        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier, double min, double max) {
            super(path, defaultSupplier, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double fromStored(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, Supplier<T> defaultSupplier, Class<T> type) {
            super(path, defaultSupplier, o -> o != null && find(type, o) != null);
            this.type = type;
        }

        @Override
        T fromStored(Object raw) {
            return find(type, raw);
        }

        @Override
        Object toStored(T value) {
            return value.name();
        }

        private static <T extends Enum<T>> T find(Class<T> type, Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            String name = raw.toString();
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) {
                    return constant;
                }
            }
            return null;
        }
    }
}
