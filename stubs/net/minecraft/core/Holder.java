// Stand-in for Minecraft's Holder: a reference to a value, either direct or a registry entry with its key and tags.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A Direct holder carries only a value, so its key and tag checks are false and getRegisteredName
 * gives "[unregistered]". A Reference starts unbound and receives its key, value and tags through
 * the bind methods. Its key() and value() throw IllegalStateException until the matching part is
 * bound, and is(...) by id or key throws as well while the key is unbound.
 */
public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    default boolean is(Predicate<ResourceKey<T>> test) { return unwrapKey().map(test::test).orElse(false); }

    default boolean is(TagKey<T> tag) { return false; }

    default boolean is(Holder<T> other) { return other == this || other != null && value() == other.value(); }

    default Stream<TagKey<T>> tags() { return Stream.empty(); }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default Kind kind() { return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT; }

    default boolean canSerializeIn(HolderOwner<T> owner) { return true; }

    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    default ResourceKey<T> getKey() { return unwrapKey().orElse(null); }

    default <A> A getData(net.neoforged.neoforge.registries.datamaps.DataMapType<T, A> type) { return null; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind {
        REFERENCE, DIRECT
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public String toString() { return "Direct{" + value + "}"; }
    }

    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = new HashSet<>();
        Registry<T> registry;

        protected Reference(HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) { return new Reference<>(owner, key, null); }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        @Override
        public boolean isBound() { return key != null && value != null; }

        @Override
        public boolean is(ResourceLocation id) { return key().location().equals(id); }

        @Override
        public boolean is(ResourceKey<T> k) { return key() == k; }

        @Override
        public boolean is(Predicate<ResourceKey<T>> test) { return test.test(key()); }

        @Override
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        @Override
        public Stream<TagKey<T>> tags() { return tags.stream(); }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }

        @Override
        public Kind kind() { return Kind.REFERENCE; }

        @Override
        public boolean canSerializeIn(HolderOwner<T> o) { return owner.canSerializeIn(o); }

        @Override
        public <A> A getData(net.neoforged.neoforge.registries.datamaps.DataMapType<T, A> type) {
            return registry != null ? registry.getData(type, key()) : null;
        }

        public HolderOwner<T> owner() { return owner; }

        public void bindKey(ResourceKey<T> key) { this.key = key; }

        public void bindValue(T value) { this.value = value; }

        public void bindTags(java.util.Collection<TagKey<T>> tags) { this.tags = new HashSet<>(tags); }

        void addTag(TagKey<T> tag) { tags.add(tag); }

        void removeTag(TagKey<T> tag) { tags.remove(tag); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
