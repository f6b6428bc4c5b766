// Stand-in for Minecraft's MappedRegistry: the registry kept in insertion-ordered maps (id, key, value, holder, tags, data maps).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<DataMapType<T, ?>, Map<ResourceKey<T>, Object>> dataMaps = new HashMap<>();
    private final Lookup lookup = new Lookup();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * The lifecycle argument is ignored here; the game's MappedRegistry keeps it as the registry's
     * lifecycle.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Object lifecycle) { this(key); }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        // Only duplicate keys and duplicate values are rejected here; the game's MappedRegistry
        // also refuses a registration once the registry is frozen, and this stub has no freezing.
        if (byKey.containsKey(k)) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry " + key);
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        Holder.Reference<T> holder = new Holder.Reference<>(lookup, k, value);
        holder.registry = this;
        toId.put(value, byId.size());
        byId.add(holder);
        byLocation.put(k.location(), holder);
        byKey.put(k, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** Stand-in extension: registers under an id given as a location. */
    public Holder.Reference<T> register(ResourceLocation id, T value) { return register(ResourceKey.create(key, id), value); }

    @Override
    public boolean isEmpty() { return byKey.isEmpty(); }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }

    @Override
    public int getId(T value) { return toId.getOrDefault(value, -1); }

    @Override
    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override
    public T get(ResourceKey<T> k) {
        Holder.Reference<T> h = k == null ? null : byKey.get(k);
        return h == null ? null : h.value();
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byLocation.get(id);
        return h == null ? null : h.value();
    }

    @Override
    public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        // This builds a fresh, modifiable snapshot on each call, so later registrations don't show
        // in it; the game's registry returns an unmodifiable live view over its key map.
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        byKey.forEach((k, h) -> out.put(k, h.value()));
        return out.entrySet();
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() { return java.util.Collections.unmodifiableSet(byKey.keySet()); }

    @Override
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override
    public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }

    @Override
    public int size() { return byKey.size(); }

    @Override
    public Stream<T> stream() { return byId.stream().map(Holder.Reference::value); }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }

    @Override
    public Stream<Holder.Reference<T>> holders() { return byId.stream(); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(lookup, t)); }

    @Override
    public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }

    @Override
    public void bindTag(TagKey<T> tag, Collection<T> values) {
        HolderSet.Named<T> set = getOrCreateTag(tag);
        for (Holder<T> old : set) if (old instanceof Holder.Reference<T> r) r.removeTag(tag);
        List<Holder<T>> members = new ArrayList<>();
        for (T value : values) {
            Holder.Reference<T> h = byValue.get(value);
            if (h == null) throw new IllegalStateException("Tag " + tag + " names an unregistered value " + value);
            h.addTag(tag);
            members.add(h);
        }
        set.bind(members);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    @Override
    @SuppressWarnings("unchecked")
    public <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type) {
        return (Map<ResourceKey<T>, A>) (Map<ResourceKey<T>, ?>) dataMaps.getOrDefault(type, Map.of());
    }

    @Override
    public <A> void setData(DataMapType<T, A> type, ResourceKey<T> k, A value) {
        Map<ResourceKey<T>, Object> map = dataMaps.computeIfAbsent(type, t -> new LinkedHashMap<>());
        if (value == null) map.remove(k);
        else map.put(k, value);
    }

    @Override
    public String toString() { return "Registry[" + key.location() + " (" + size() + ")]"; }

    private final class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() { return key; }

        @Override
        public Stream<Holder.Reference<T>> listElements() { return holders(); }

        @Override
        public Stream<HolderSet.Named<T>> listTags() { return tags.values().stream(); }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }

        @Override
        public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return getTag(tag); }

        @Override
        public String toString() { return "Lookup[" + key.location() + "]"; }

        MappedRegistry<T> registry() { return MappedRegistry.this; }
    }
}
