// Stand-in for Minecraft's PathPackResources: a pack read from a folder on disk.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    private static IoSupplier<InputStream> open(Path file) { return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null; }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) { return open(root.resolve(String.join("/", path))); }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        return open(root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = base.resolve(path);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(f -> {
                String rel = base.relativize(f).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.tryBuild(namespace, rel);
                if (id != null) output.accept(id, () -> Files.newInputStream(f));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new HashSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).filter(ResourceLocation::isValidNamespace).forEach(out::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override
    public PackLocationInfo location() { return location; }

    @Override
    public void close() {
    }

    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) { this.content = content; }

        @Override
        public PackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, content); }

        /**
         * The metadata is ignored here, so overlay folders it lists are never applied; Minecraft's
         * openFull stacks those overlays over the primary pack.
         */
        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return openPrimary(location); }
    }
}
