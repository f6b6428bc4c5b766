// Stand-in for Minecraft's PackCompatibility: whether a pack's format suits this game version.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD, TOO_NEW, COMPATIBLE;

    public boolean isCompatible() { return this == COMPATIBLE; }
}
