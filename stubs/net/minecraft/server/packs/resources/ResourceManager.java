// Stand-in for Minecraft's ResourceManager: looks resources up across packs (last pack wins).
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    List<Resource> getResourceStack(ResourceLocation id);

    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Stream<PackResources> listPacks();

    /** A manager over the given packs, in order (later packs override earlier ones). */
    static ResourceManager of(PackType type, List<PackResources> packs) {
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation id) {
                // Later packs win as in Minecraft, but no pack filter sections are applied, so a
                // later pack's filter never hides an earlier pack's file here.
                for (int i = packs.size() - 1; i >= 0; i--) {
                    IoSupplier<java.io.InputStream> in = packs.get(i).getResource(type, id);
                    if (in != null) return Optional.of(new Resource(packs.get(i), in));
                }
                return Optional.empty();
            }

            @Override
            public Set<String> getNamespaces() {
                Set<String> out = new LinkedHashSet<>();
                for (PackResources p : packs) out.addAll(p.getNamespaces(type));
                return out;
            }

            @Override
            public List<Resource> getResourceStack(ResourceLocation id) {
                List<Resource> out = new ArrayList<>();
                for (PackResources p : packs) {
                    IoSupplier<java.io.InputStream> in = p.getResource(type, id);
                    if (in != null) out.add(new Resource(p, in));
                }
                return out;
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
                for (PackResources p : packs)
                    for (String ns : p.getNamespaces(type))
                        p.listResources(type, ns, path, (id, in) -> {
                            if (filter.test(id)) out.put(id, new Resource(p, in));
                        });
                return out;
            }

            @Override
            public Stream<PackResources> listPacks() { return packs.stream(); }
        };
    }

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> getResource(ResourceLocation id) { return Optional.empty(); }

        @Override
        public Set<String> getNamespaces() { return Set.of(); }

        @Override
        public List<Resource> getResourceStack(ResourceLocation id) { return List.of(); }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return Map.of(); }

        @Override
        public Stream<PackResources> listPacks() { return Stream.empty(); }
    }
}
