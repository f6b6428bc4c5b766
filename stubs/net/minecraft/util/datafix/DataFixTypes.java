// Stand-in for Minecraft's DataFixTypes: kinds of saved data that can be upgraded; with no upgrade rules, data comes back as given.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, HOTBAR, OPTIONS, STRUCTURE, STATS, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_FORCED_CHUNKS, ENTITY_CHUNK;

    static final DataFixer NO_RULES = null;

    /** The stand-in has none of the game's schema rules, so the tag is returned unchanged (as a copy). */
    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) { return tag.copy(); }

    public CompoundTag update(DataFixer fixer, CompoundTag tag, int from, int to) { return tag.copy(); }
}
