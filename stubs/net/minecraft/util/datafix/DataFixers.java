// Stand-in for Minecraft's DataFixers: the game's data fixer; the stand-in knows no upgrade rules.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public final class DataFixers {
    private DataFixers() {
    }

    public static DataFixer getDataFixer() { return DataFixTypes.NO_RULES; }
}
