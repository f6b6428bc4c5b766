// Stand-in for FML's ModFileInfo: one mod file, its root folder and the mods it holds.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.List;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModFileInfo implements IModFileInfo, IModFile {
    private final Path root;
    private final List<IModInfo> mods;

    public ModFileInfo(Path root, List<IModInfo> mods) {
        this.root = root;
        this.mods = List.copyOf(mods);
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    @Override
    public IModFile getFile() {
        return this;
    }

    @Override
    public Path findResource(String... path) {
        Path found = root;
        for (String part : path) {
            found = found.resolve(part);
        }
        return found;
    }

    @Override
    public Path getFilePath() {
        return root;
    }

    @Override
    public IModFileInfo getModFileInfo() {
        return this;
    }
}
