// Stand-in for Minecraft's KnownPack: a pack known by namespace, id and version.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
