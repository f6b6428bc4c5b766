// Stand-in for FML's FMLEnvironment: the side this run plays, settable by the launcher.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.valueOf(System.getProperty("createlanterns.dist", "DEDICATED_SERVER"));
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
