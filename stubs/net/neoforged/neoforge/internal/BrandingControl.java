// Stand-in for NeoForge's BrandingControl: the version lines shown on the title screen.
package net.neoforged.neoforge.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.SharedConstants;
import net.neoforged.fml.ModList;

public final class BrandingControl {
    private BrandingControl() {
    }

    private static List<String> lines(boolean includeMC) {
        List<String> lines = new ArrayList<>();
        if (includeMC) {
            lines.add("Minecraft " + SharedConstants.getCurrentVersion().getName());
        }
        // This stub adds the bare name, without the NeoForge version the real branding line
        // carries.
        lines.add("NeoForge");
        lines.add(ModList.get().size() + " mods loaded");
        return lines;
    }

    public static void forEachLine(boolean includeMC, boolean reverse, BiConsumer<Integer, String> lineConsumer) {
        List<String> lines = lines(includeMC);
        int size = lines.size();
        for (int i = 0; i < size; i++) {
            lineConsumer.accept(i, lines.get(reverse ? size - 1 - i : i));
        }
    }

    /**
     * Calls nothing in this stub.
     */
    public static void forEachAboveCopyrightLine(BiConsumer<Integer, String> lineConsumer) {
    }
}
