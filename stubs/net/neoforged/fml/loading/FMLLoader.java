// Stand-in for FML's FMLLoader: answers the side and the list of loaded mod files.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() {
        return LoadingModList.get();
    }

    public static Dist getDist() {
        return FMLEnvironment.dist;
    }

    public static boolean isProduction() {
        return FMLEnvironment.production;
    }
}
