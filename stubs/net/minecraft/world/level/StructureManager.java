// Stand-in for Minecraft's StructureManager: structure lookups for a level; no structures exist here.
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }
}
