// Stand-in for NeoForge SPI's IModInfo: one mod's id, name and version.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    IModFileInfo getOwningFile();
}
