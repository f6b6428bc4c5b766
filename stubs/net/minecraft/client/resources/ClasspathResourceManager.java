// Stand-in for the client's resource manager: the "assets" folders of every classpath root (folders and jars), read as resource packs.
package net.minecraft.client.resources;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClasspathResourceManager implements ResourceManager {
    private ResourceManager delegate;

    private synchronized ResourceManager delegate() {
        if (delegate == null) delegate = ResourceManager.of(PackType.CLIENT_RESOURCES, findPacks());
        return delegate;
    }

    private static List<PackResources> findPacks() {
        List<PackResources> packs = new ArrayList<>();
        try {
            Enumeration<URL> roots = ClasspathResourceManager.class.getClassLoader().getResources("assets");
            int n = 0;
            for (URL url : Collections.list(roots)) {
                Path assets = toPath(url);
                if (assets == null || !Files.isDirectory(assets)) continue;
                packs.add(new PathPackResources(new PackLocationInfo("classpath/" + n++, Component.literal(url.toString()),
                        PackSource.BUILT_IN, Optional.empty()), assets.getParent()));
            }
        } catch (IOException ignored) {
        }
        return packs;
    }

    private static Path toPath(URL url) {
        try {
            if ("file".equals(url.getProtocol())) return Paths.get(url.toURI());
            if ("jar".equals(url.getProtocol())) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(url.toURI(), Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(url.toURI());
                }
                return fs.getPath("/assets");
            }
        } catch (URISyntaxException | IOException ignored) {
        }
        return null;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        return delegate().getResource(id);
    }

    @Override
    public Set<String> getNamespaces() {
        return delegate().getNamespaces();
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation id) {
        return delegate().getResourceStack(id);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        return delegate().listResources(path, filter);
    }

    @Override
    public Stream<PackResources> listPacks() {
        return delegate().listPacks();
    }
}
