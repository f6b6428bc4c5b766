// Stand-in for FML's ModConfigs: looks up registered configs by file name.
package net.neoforged.fml.config;

import java.util.Map;

public final class ModConfigs {
    private ModConfigs() {
    }

    public static Map<String, ModConfig> getFileMap() {
        return ConfigTracker.INSTANCE.fileMap();
    }
}
