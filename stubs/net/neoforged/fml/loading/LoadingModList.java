// Stand-in for FML's LoadingModList: the mod files found at start, kept by id.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public ModFileInfo getModFileById(String modId) {
        return ModList.get().getModFileById(modId);
    }

    public List<ModFileInfo> getModFiles() {
        return new ArrayList<>(ModList.get().getModFiles());
    }
}
