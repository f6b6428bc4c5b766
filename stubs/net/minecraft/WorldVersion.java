// Stand-in for Minecraft's WorldVersion: the running game's version numbers.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();

    String getId();

    String getName();

    int getProtocolVersion();
}
