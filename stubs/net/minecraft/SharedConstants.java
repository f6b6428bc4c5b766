// Stand-in for Minecraft's SharedConstants: the game version this stand-in reports (1.21.1).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    public static final int WORLD_VERSION = 3955;
    public static final String VERSION_STRING = "1.21.1";
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS_PER_MINUTE = 1200;
    public static final int TICKS_PER_GAME_DAY = 24000;
    public static boolean IS_RUNNING_IN_IDE = false;

    private static final WorldVersion CURRENT = new WorldVersion() {
        public DataVersion getDataVersion() { return new DataVersion(WORLD_VERSION, "main"); }

        public String getId() { return VERSION_STRING; }

        public String getName() { return VERSION_STRING; }

        public int getProtocolVersion() { return 767; }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
