// Stand-in for Minecraft's PackResources: opens a pack's files.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Lacks the game's getMetadataSection, so pack metadata cannot be read through it.
 */
public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getRootResource(String... path);

    IoSupplier<InputStream> getResource(PackType type, ResourceLocation id);

    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    default String packId() { return location().id(); }

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput {
        void accept(ResourceLocation id, IoSupplier<InputStream> open);
    }
}
