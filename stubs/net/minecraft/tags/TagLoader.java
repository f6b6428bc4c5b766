// Stand-in for Minecraft's TagLoader: reads the tag files of the data folders on the class path (data/<ns>/tags/<registry>/...) and binds them to the built-in registries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Works statically over the class path and binds into the built-in registries, unlike Minecraft's
 * TagLoader, an instance that reads one registry's tags through a resource manager.
 */
public final class TagLoader {
    private TagLoader() {}

    /** Every data folder on the class path, each as a path one can walk (a jar is opened as a file system). */
    public static List<Path> dataRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> found = TagLoader.class.getClassLoader().getResources("data");
            for (URL url : Collections.list(found)) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (java.nio.file.FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
                    roots.add(fs.getPath("data"));
                } else {
                    roots.add(Path.of(uri));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("data folders could not be listed", e);
        }
        return roots;
    }

    /** Each json file under data/<ns>/<folder>/, with its id (namespace and path without ".json"). */
    public static void eachFile(String folder, BiConsumer<ResourceLocation, JsonElement> action) {
        for (Path root : dataRoots()) {
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(folder);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                            String rel = dir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                    rel.substring(0, rel.length() - ".json".length()));
                            try (Reader reader = Files.newBufferedReader(file)) {
                                action.accept(id, JsonParser.parseReader(reader));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("data folder " + root + " could not be read", e);
            }
        }
    }

    /** The folder a registry's files sit in: its path for minecraft registries, else namespace/path. */
    public static String folderOf(ResourceLocation registry) {
        return registry.getNamespace().equals("minecraft") ? registry.getPath() : registry.getNamespace() + "/" + registry.getPath();
    }

    /** Reads and binds the tags of every built-in registry. */
    public static void loadAll() {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) load(registry);
    }

    private static <T> void load(Registry<T> registry) {
        Map<ResourceLocation, List<JsonElement>> entries = new LinkedHashMap<>();
        eachFile("tags/" + folderOf(registry.key().location()), (id, json) -> {
            JsonObject tag = json.getAsJsonObject();
            List<JsonElement> list = entries.computeIfAbsent(id, k -> new ArrayList<>());
            if (tag.has("replace") && tag.get("replace").getAsBoolean()) list.clear();
            if (tag.has("values")) tag.getAsJsonArray("values").forEach(list::add);
        });
        for (ResourceLocation id : entries.keySet()) {
            registry.bindTag(TagKey.create(registry.key(), id), resolve(registry, id, entries, new HashSet<>()));
        }
    }

    private static <T> Set<T> resolve(Registry<T> registry, ResourceLocation tag, Map<ResourceLocation, List<JsonElement>> entries, Set<ResourceLocation> seen) {
        Set<T> values = new LinkedHashSet<>();
        if (!seen.add(tag)) return values;
        for (JsonElement entry : entries.getOrDefault(tag, List.of())) {
            boolean required = !entry.isJsonObject() || !entry.getAsJsonObject().has("required") || entry.getAsJsonObject().get("required").getAsBoolean();
            String name = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            if (name.startsWith("#")) {
                ResourceLocation inner = ResourceLocation.parse(name.substring(1));
                // A #reference to a tag that has no file here and no bound tag in the registry
                // adds nothing, even when required, while Minecraft counts it as a missing
                // reference.
                if (entries.containsKey(inner)) values.addAll(resolve(registry, inner, entries, seen));
                else registry.getTag(TagKey.create(registry.key(), inner)).ifPresent(set -> set.forEach(h -> values.add(h.value())));
            } else if (registry.containsKey(ResourceLocation.parse(name))) {
                values.add(registry.get(ResourceLocation.parse(name)));
            } else if (required) {
                // A missing required id is logged and skipped with the tag still bound; Minecraft
                // instead refuses to load a tag that has any missing required reference.
                System.err.println("tag " + registry.key().location() + " #" + tag + " names " + name + ", which is not registered; left out");
            }
        }
        return values;
    }
}
