// Stand-in for Minecraft's Clearable: something whose contents can be cleared.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    static void tryClear(Object o) {
        if (o instanceof Clearable c) c.clearContent();
    }
}
