// Stand-in for FML's ModInfo: one mod's id, display name and version, inside its file.
package net.neoforged.fml.loading.moddiscovery;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    /**
     * Null until setOwningFile is called, so getOwningFile gives null for a ModInfo built on its
     * own, unlike FML's ModInfo, which receives its owning file when it is constructed.
     */
    private IModFileInfo owningFile;

    public ModInfo(String modId, String displayName, String version) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = new DefaultArtifactVersion(version);
    }

    public void setOwningFile(IModFileInfo owningFile) {
        this.owningFile = owningFile;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return owningFile;
    }
}
